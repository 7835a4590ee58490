/*
 * Links the activity to the playback service once bound and reconciles their playlists. On connect
 * it stores the service, marks it bound and refreshes controls, then either gives the activity's
 * playlist to an empty service or adopts the service's list when both share a source, before
 * updating mode indicators.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio63340 activity;

    PlaybackServiceConnection(Audio63340 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName className, IBinder binder) {
        this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.activity.serviceBound = true;
        this.activity.refreshPlaybackControls();
        if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
            Audio63340.startPositionTicker(this.activity);
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist serviceList = this.activity.audioService.getPlaylist();
            // A null or empty service list takes the activity's playlist, which is then prepared
            // and set to selectTrackOnConnect.
            if (serviceList == null || serviceList.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.prepare();
                this.activity.audioService.selectTrack(Audio63340.selectTrackOnConnect);
            } else if (this.activity.playlist.isSameSourceAs(serviceList)) {
                this.activity.playlist = serviceList;
                this.activity.audioService.prepare();
                this.activity.audioService.selectTrack(Audio63340.selectTrackOnConnect);
                PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(serviceList);
                }
            }
            // Checked after either branch or neither, and cleared after playing track 0, so the
            // sync happens once.
            if (this.activity.needsPlaybackSync) {
                this.activity.playTrack(0);
                this.activity.needsPlaybackSync = false;
            }
        }
        Audio63340.updateModeIndicators(this.activity);
    }

    public final void onServiceDisconnected(ComponentName className) {
        this.activity.serviceBound = false;
    }
}
