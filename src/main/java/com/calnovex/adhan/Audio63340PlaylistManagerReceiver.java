/*
 * Handles Audio63340_PlaylistManager's broadcasts for one Audio63340 screen. A loaded or expanded
 * playlist is read back through the manager's static getCurrentPlaylist and given the screen's
 * current repeat and shuffle modes. It is then merged with the player's state and shown, and it
 * goes to the audio service when the service held no playlist or one from the same source. A
 * not-loaded result calls expandPlaylist. The EXPANDED broadcast, and an ERROR carrying
 * ERROR_EXPANDING, both hide the expanding progress.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The <code>Audio63340PlaylistManagerReceiver</code> class receives play list
 * manager progress/status broadcasts.
 */
public class Audio63340PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63340 activity;

	public Audio63340PlaylistManagerReceiver(Audio63340 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Must be worked out before the playlist is replaced. True when the service has no
			// playlist, or holds one from the same source as the old list.
			boolean wasPlayingCurrentPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || (activity.audioService.getPlaylist().isSameSourceAs(activity.playlist)));

			// Note the current repeat and shuffle modes, since these
			// should carry over from the current playlist mode
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();

			// Get the new playlist
			Playlist newPlaylist = Audio63340_PlaylistManager.getCurrentPlaylist();
			// When the manager holds no playlist, neither the screen nor the service changes, and
			// the ticker is not restarted.
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				// The modes read above, before the swap, go onto the new playlist, so the screen's
				// repeat and shuffle settings survive a reload.
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				// Merge the play status of this playlist with the
				// player
				Audio63340.mergePlaybackState(activity, activity.playlist);

				activity.updateListView(activity.getListView());
				Audio63340.updateModeIndicators(activity);
				// Only the load path saves here. The expand request already asks the manager to
				// save after expanding.
				activity.savePlaylist();

				if (wasPlayingCurrentPlaylist) {
					// The service gets the new playlist object and prepares again. A service
					// playing a playlist from another source fails the test above and keeps
					// playing undisturbed.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}

				activity.refreshPlaybackControls();

				// A paused track blinks its current time again after the controls refresh.
				if (activity.audioService != null && activity.isPlayingThisPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused) {
					Audio63340.startPositionTicker(activity);
				}
			}
		} else if ("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expand the playlist
			activity.expandPlaylist();
		} else if ("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Worked out before the expanded playlist replaces the old one, with the same test as
			// on load.
			boolean wasPlayingCurrentPlaylist = activity.audioService != null && (activity.audioService.getPlaylist() == null || (activity.audioService.getPlaylist().isSameSourceAs(activity.playlist)));

			// Note the current repeat and shuffle modes, since these
			// should carry over from the current playlist mode
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getShuffleMode();

			// Get the new playlist
			Playlist newPlaylist = Audio63340_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				// Merge the play status of this playlist with the
				// player
				Audio63340.mergePlaybackState(activity, activity.playlist);

				activity.updateListView(activity.getListView());
				Audio63340.updateModeIndicators(activity);

				// Unlike the load path, an expansion neither refreshes the playback controls nor
				// restarts the ticker.
				if (wasPlayingCurrentPlaylist) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
			}

			// Hidden even when no playlist arrived.
			activity.hideExpandingProgress();
		} else if ("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Nothing for now
		} else if ("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.ERROR".equals(action)) {
			// An ERROR without a status extra is ignored.
			String statusName = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS");
			if (statusName != null) {
				// valueOf throws for unknown status names. Only ERROR_EXPANDING is acted on.
				PlaylistStatus status = PlaylistStatus.valueOf(statusName);
				switch (status) {
				case ERROR_EXPANDING:
					activity.hideExpandingProgress();
					break;
				// Any other status, such as ERROR_LOADING, ERROR_SAVING or a cancel, leaves the
				// screen as it is.
				default:
					break;
				}
			}
		}
	}
}
