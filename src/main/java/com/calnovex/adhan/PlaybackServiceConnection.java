package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
    final Audio63340 activity;

    PlaybackServiceConnection(Audio63340 mainActivity) {
        this.activity = mainActivity;
    }

    public final void onServiceConnected(ComponentName className, IBinder binder) {
        // Assumes the binder is a ServiceBinder; any other binder type throws ClassCastException.
        this.activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        this.activity.serviceBound = true;
        Audio63340 audio63340 = this.activity;
        audio63340.refreshPlaybackControls();
        Audio63340.access$3900();
        if (this.activity.audioService.getState() == PlayerState.Paused) {
            Audio63340.access$6400(this.activity);
        }
        if (this.activity.playlist != null && this.activity.audioService != null) {
            Playlist serviceList = this.activity.audioService.getPlaylist();
            // An empty service playlist takes the activity's playlist. A non-matching, non-empty
            // one leaves both lists as they are.
            if (serviceList == null || serviceList.size() == 0) {
                this.activity.audioService.setPlaylist(this.activity.playlist);
                this.activity.audioService.reloadQueue();
                this.activity.audioService.selectTrack(Audio63340.access$4600());
            } else if (this.activity.playlist.matches(serviceList)) {
                this.activity.playlist = serviceList;
                this.activity.audioService.reloadQueue();
                this.activity.audioService.selectTrack(Audio63340.access$4600());
                Audio63340.access$4600();
                PlaylistAdapter listAdapter = (PlaylistAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(serviceList);
                }
            }
            Audio63340.access$4600();
            if (this.activity.needsPlaybackSync) {
                Audio63340.access$7200(this.activity);
                Audio63340.access$7300(this.activity);
            }
        }
        Audio63340.access$6700(this.activity);
    }

    public final void onServiceDisconnected(ComponentName className) {
        // Only the flag is cleared; the audioService reference stays set.
        this.activity.serviceBound = false;
    }
}
