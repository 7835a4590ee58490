package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the playback service to the player and reconciles the two playlists.
 */
final class PlayerServiceConnection implements ServiceConnection {

  final Audio63349 player;

  PlayerServiceConnection(Audio63349 activity) {
    player = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName className, IBinder service)
  {
    // The binder is cast to ServiceBinder, so any other binder type throws ClassCastException.
    player.audioService = (AudioService)((ServiceBinder) service).getService();
    player.serviceConnected = true;
    player.updatePlaybackUi();
    // A service that is already paused has its ticker started at once.
    if (player.audioService.getPlayerState() ==
        PlayerState.Paused) {
      player.startTicker();
    }
    if (player.playlist != null &&
        player.audioService != null) {
      Playlist current = player.audioService.getPlaylist();
      // When the playlists differ and are not equivalent, neither side is changed.
      if (current == null || current.size() == 0) {
        // the service has no playlist yet, so hand it the activity's one
        player.audioService.setPlaylist(player.playlist);
        player.audioService.prepare();
        player.audioService.selectTrack(
            Audio63349.selectTrackOnConnect);
      } else if (player.playlist.isSameSourceAs(current)) {
        // use the service's playlist
        player.playlist = current;
        player.audioService.prepare();
        player.audioService.selectTrack(
            Audio63349.selectTrackOnConnect);
        // The adapter is pointed at the same instance, so the list follows the service's playlist.
        PlaylistAdapter adapter =
            (PlaylistAdapter)player.getListAdapter();
        if (adapter != null) {
          adapter.setPlaylist(current);
        }
      }
      // Track 0 is played and then the sync flag is cleared, in that order.
      if (player.needsPlaylistSync) {
        player.playTrack(0);
        player.needsPlaylistSync = false;
      }
    }
    // Controls are refreshed last, so they reflect the playlist chosen above.
    player.updateIndicators();
  }

  @Override
  public final void onServiceDisconnected(ComponentName className) {
    // Only the flag is cleared; audioService keeps its last reference.
    player.serviceConnected = false;
  }
}
