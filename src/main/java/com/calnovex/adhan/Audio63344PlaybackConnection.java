package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the player service, refreshes the UI and reconciles the activity's playlist with
 * the service's.
 */
final class Audio63344PlaybackConnection implements ServiceConnection {
    final Audio63344 audio;
    Audio63344PlaybackConnection(Audio63344 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        audio.audioService = (AudioService) binder.getService();
        audio.serviceBound = true;
        audio.refreshPlaybackUi();
        // A paused player's time starts blinking as soon as the binding is made.
        if (audio.audioService.getPlayerState() == PlayerState.Paused) {
            Audio63344.startBlinking(audio);
        }

        // If the service already holds this screen's playlist, adopt its copy and reload the service
        if (audio.playlist != null && audio.audioService != null) {
            Playlist playlist = audio.audioService.getPlaylist();
            // An empty service playlist takes the activity's. A non-empty one of the same source
            // replaces the activity's, so the service's copy wins; another screen's is left alone.
            if (playlist == null || playlist.size() == 0) {
                // No service playlist yet so set and load it
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.prepare();
                audio.audioService.selectTrack(Audio63344.enabledByDefault);
            } else if (audio.playlist.isSameSourceAs(playlist)) {
                // Service has this playlist so take its copy and load it
                audio.playlist = playlist;
                audio.audioService.prepare();
                audio.audioService.selectTrack(Audio63344.enabledByDefault);
                // The adapter must be a PlaylistAdapter; it is updated so the list shows the
                // adopted playlist.
                PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Pending auto-select resumes only after the playlist is settled.
            if (audio.autoSelectPending) {
                audio.playTrack(0);
                audio.autoSelectPending = false;
            }
        }

        // Runs even when there is no playlist.
        Audio63344.updateModeIndicators(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; the audioService reference stays set.
        audio.serviceBound = false;
    }
}
