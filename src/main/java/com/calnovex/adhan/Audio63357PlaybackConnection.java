/*
 * Connects Audio63357 to the playback service and reconciles their playlists on each bind. On
 * connect it stores the service, refreshes the seek bar and starts the time blink when paused. It
 * then either gives the service the activity's playlist or adopts the service's own when both come
 * from the same source. A pending needsPlaylistSync request starts track 0 afterwards, and the
 * mode indicators are refreshed last, even with no playlist.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63357 to AudioService with the same reconciliation as PlaybackConnection, using
 * serviceBound and needsPlaylistSync.
 */
final class Audio63357PlaybackConnection implements ServiceConnection {
    final Audio63357 audio;

    Audio63357PlaybackConnection(Audio63357 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        audio.audioService = (AudioService) ((ServiceBinder)service).getService();
        audio.serviceBound = true;
        audio.updateSeekBar();

        // A paused service state is pushed to the activity right after binding.
        if (audio.audioService.getPlayerState() == PlayerState.Paused) {
            audio.startTimeBlink();
        }

        // audioService was just assigned, so in practice only a null playlist skips
        // reconciliation.
        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            // An absent or empty service playlist takes ours; a non-empty one that differs is
            // kept.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.prepare();
                // selectTrackOnConnect is a static of Audio63357, shared by every instance.
                audio.audioService.selectTrack(Audio63357.selectTrackOnConnect);
            } else if (audio.playlist.isSameSourceAs(servicePlaylist)) {
                // On a match both sides share the service's instance, and the adapter follows it.
                audio.playlist = servicePlaylist;
                audio.audioService.prepare();
                audio.audioService.selectTrack(Audio63357.selectTrackOnConnect);

                PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // Runs even when the service kept a different playlist; the flag is cleared after
            // playTrack, so the request fires once.
            if (audio.needsPlaylistSync) {
                audio.playTrack(0);
                audio.needsPlaylistSync = false;
            }
        }

        audio.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // audioService is not cleared here; only serviceBound marks the lost connection.
        audio.serviceBound = false;
    }
}
