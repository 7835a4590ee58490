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
        Audio63344.dismissProgress();
        // A paused player resumes as soon as the binding is made.
        if (audio.audioService.getState() == PlayerState.Paused) {
            Audio63344.resumePausedPlayback(audio);
        }

        // If the service already holds a different playlist, adopt it and reload the service
        if (audio.playlist != null && audio.audioService != null) {
            Playlist playlist = audio.audioService.getPlaylist();
            // An empty service playlist takes the activity's. A different non-empty one replaces
            // the activity's, so the service's playlist wins.
            if (playlist == null || playlist.size() == 0) {
                // No service playlist yet so set and load it
                audio.audioService.setPlaylist(audio.playlist);
                audio.audioService.reload();
                audio.audioService.applyPlaylistState(Audio63344.syncPlaybackState());
            } else if (audio.playlist.differsFrom(playlist)) {
                // Service has different playlist so replace and load it
                audio.playlist = playlist;
                audio.audioService.reload();
                audio.audioService.applyPlaylistState(Audio63344.syncPlaybackState());
                Audio63344.syncPlaybackState();
                // The adapter must be a PlaylistAdapter; it is updated so the list shows the
                // adopted playlist.
                PlaylistAdapter adapter = (PlaylistAdapter) audio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Runs on every bind that has a playlist, even when nothing changed.
            Audio63344.syncPlaybackState();
            // Pending auto-select resumes only after the playlist is settled.
            if (audio.autoSelectPending) {
                Audio63344.loadSavedPlaylist(audio);
                Audio63344.resumeAutoSelect(audio);
            }
        }

        // Runs even when there is no playlist.
        Audio63344.finishServiceSetup(audio);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; the audioService reference stays set.
        audio.serviceBound = false;
    }
}
