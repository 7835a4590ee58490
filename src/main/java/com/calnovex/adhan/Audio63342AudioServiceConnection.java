/*
 * ServiceConnection for Audio63342. On binding, it stores the audio service, refreshes the
 * playback display and then settles which playlist object both sides share. An empty service takes
 * the activity's list. A service already holding the same source keeps its own list, and the
 * activity and adapter switch to it. A list from another source is left as it is. The shuffle and
 * repeat indicators are refreshed last in every case.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the audio service and reconciles the activity's playlist with the one the
 * service holds.
 */
final class Audio63342AudioServiceConnection implements ServiceConnection {

	final Audio63342 activity;

	Audio63342AudioServiceConnection(final Audio63342 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		this.activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		this.activity.serviceBound = true;
		this.activity.refreshPlaybackUi();
		// Shows the paused state when the player was already paused before binding.
		if (this.activity.audioService.getPlayerState() == PlayerState.Paused) {
			this.activity.startTimeBlink();
		}
		if (this.activity.playlist != null && this.activity.audioService != null) {
			final Playlist loadedPlaylist = this.activity.audioService.getPlaylist();
			// A service holding no playlist, or an empty one, takes this activity's playlist.
			if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
				this.activity.audioService.setPlaylist(this.activity.playlist);
				this.activity.audioService.prepare();
				this.activity.audioService.selectTrack(Audio63342.selectTrackOnConnect);
			} else if (this.activity.playlist.isSameSourceAs(loadedPlaylist)) {
				this.activity.playlist = loadedPlaylist;
				this.activity.audioService.prepare();
				this.activity.audioService.selectTrack(Audio63342.selectTrackOnConnect);
				final PlaylistAdapter adapter = (PlaylistAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(loadedPlaylist);
				}
			}
			// A sync deferred until binding runs once here and is then cleared.
			if (this.activity.needsPlaylistSync) {
				// playTrack runs only after the playlist is settled above, and it starts from
				// index 0.
				this.activity.playTrack(0);
				this.activity.needsPlaylistSync = false;
			}
		}
		// The indicators refresh even when the activity has no playlist yet.
		this.activity.updateShuffleIndicator(this.activity.getShuffleMode());
		this.activity.updateRepeatIndicator(this.activity.getRepeatMode());
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		// Only the flag drops, and audioService keeps its last reference.
		this.activity.serviceBound = false;
	}
}
