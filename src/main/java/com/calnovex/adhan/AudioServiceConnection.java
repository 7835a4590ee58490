/*
 * Binds the Audio63341 activity to AudioService: on connect it stores the service, marks it
 * connected, syncs the seek bar and blink state, reconciles playlists, may start track 0, and
 * refreshes modes. On disconnect it only clears the connected flag and keeps the service
 * reference.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {

	final Audio63341 activity;

	AudioServiceConnection(final Audio63341 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		this.activity.serviceConnected = true;
		this.activity.updateSeekBar();
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
			Audio63341.startBlinking(this.activity);
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			final Playlist loadedPlaylist = this.activity.audioService.getPlaylist();
			// An empty service playlist takes the activity's playlist. One from the same source
			// replaces both the activity's copy and the list adapter's. A playlist from a
			// different source is left untouched.
			if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.prepare();
				this.activity.audioService.selectTrack(Audio63341.selectTrackOnConnect);
			} else if (this.activity.playlist.isSameSourceAs(loadedPlaylist)) {
				this.activity.playlist = loadedPlaylist;
				this.activity.audioService.prepare();
				this.activity.audioService.selectTrack(Audio63341.selectTrackOnConnect);
				final PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(loadedPlaylist);
				}
			}
			// Track 0 is played at most once per pending request, because the flag is cleared
			// right after.
			if (this.activity.pendingInitialSync) {
				this.activity.playTrack(0);
				this.activity.pendingInitialSync = false;
			}
		}
		Audio63341.refreshModes(this.activity);
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		this.activity.serviceConnected = false;
	}
}
