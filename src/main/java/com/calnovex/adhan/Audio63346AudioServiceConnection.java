/*
 * On binding, stores the service and marks it bound, refreshes the seek bar, and restarts the
 * position ticker if the player is already paused. It then reconciles the playlists, runs any
 * deferred first-track play and redraws the indicators.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63346 to AudioService and reconciles the activity's playlist with the one the
 * service holds.
 */
final class Audio63346AudioServiceConnection implements ServiceConnection {

	final Audio63346 activity;

	Audio63346AudioServiceConnection(final Audio63346 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		// The binder must be a ServiceBinder, or this cast throws ClassCastException.
		this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		this.activity.serviceBound = true;
		this.activity.updateSeekBar();
		// Shows the paused state when the player was already paused before binding.
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
			this.activity.startPositionTicker();
		}
		// With no activity playlist, both the reconciliation and the deferred play are skipped,
		// and only the indicators refresh.
		if (this.activity.playlist != null) {
			final Playlist loadedPlaylist = this.activity.audioService.getPlaylist();
			// A service holding no playlist, or an empty one, takes this activity's playlist. A
			// non-empty one of another source is left as the service has it.
			if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.prepare();
				// selectTrackOnConnect is a static field of Audio63346, read at connect time.
				this.activity.audioService.selectTrack(Audio63346.selectTrackOnConnect);
			} else if (this.activity.playlist.isSameSourceAs(loadedPlaylist)) {
				// The service's instance becomes ours, so both sides share one list.
				this.activity.playlist = loadedPlaylist;
				this.activity.audioService.prepare();
				this.activity.audioService.selectTrack(Audio63346.selectTrackOnConnect);
				final PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(loadedPlaylist);
				}
			}
			// A sync deferred until binding runs once here and is then cleared.
			if (this.activity.playlistNeedsSync) {
				// Runs even when the service kept a non-empty playlist from another source.
				this.activity.playTrack(0);
				this.activity.playlistNeedsSync = false;
			}
		}
		// Runs on every connection, with or without a playlist.
		this.activity.refreshIndicators();
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// Only the flag drops, and audioService keeps its last reference.
		this.activity.serviceBound = false;
	}
}
