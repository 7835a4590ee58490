/*
 * Connection callback that attaches the playback service to an Audio63355. It refreshes the seek
 * bar and reconciles the activity's playlist with the service's. It can then start a pending track
 * and refreshes the shuffle and repeat indicators. Disconnect clears only the connected flag.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63355 to AudioService via ServiceBinder.
 */
final class PlaybackConnection implements ServiceConnection {
    final Audio63355 audio;

    PlaybackConnection(Audio63355 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        audio.audioService = (AudioService) ((ServiceBinder)service).getService();
        audio.serviceConnected = true;
        audio.updateSeekBar();

        // blinkTicker is started only when the service is found paused; other states leave it
        // alone.
        if (audio.audioService.getPlayerState() == PlayerState.Paused) {
            audio.blinkTicker.start();
        }

        // If the service has no tracks, it takes the activity's playlist. If its playlist has the
        // same source, the activity adopts the service's object, so both share one list. A
        // different source gets no prepare or selectTrack.
        if (audio.playlist != null && audio.audioService != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.prepare();
                audio.audioService.selectTrack(Audio63355.selectTrackOnConnect);
            } else if (audio.playlist.isSameSourceAs(servicePlaylist)) {
                audio.playlist = servicePlaylist;
                audio.audioService.prepare();
                audio.audioService.selectTrack(Audio63355.selectTrackOnConnect);

                PlaylistAdapter adapter = (PlaylistAdapter)audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }

            // This runs after the playlist choice, so track 0 refers to the reconciled list. The
            // flag is cleared so the start happens once.
            if (audio.pendingSync) {
                audio.playTrack(0);
                audio.pendingSync = false;
            }
        }

        // The indicators refresh on every connect, even when the activity has no playlist.
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // audioService keeps its old reference; only the flag shows the loss.
        audio.serviceConnected = false;
    }
}
