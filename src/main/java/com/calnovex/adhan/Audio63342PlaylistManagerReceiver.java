/*
 * Takes the playlist manager's results for an Audio63342 activity and installs the manager's
 * current playlist. Installing means reapplying the stored repeat and shuffle modes, syncing, and
 * redrawing the list and mode indicators. Before the swap it decides whether the bound audio
 * service should also take the new playlist. That test compares the service's list with the one
 * about to be replaced. NOT_LOADED asks the activity to expand, and EXPANDED then runs nearly the
 * same install, without the save and playback refresh.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * LOADED and EXPANDED install the manager's playlist. NOT_LOADED starts an expansion. SAVED is
 * ignored. ERROR hides the spinner only for ERROR_EXPANDING.
 */
public class Audio63342PlaylistManagerReceiver extends BroadcastReceiver {

	/** the activity to which the Audio63342PlaylistManagerReceiver is attached */
	final Audio63342 activity;

	/**
	 * initializes the Audio63342PlaylistManagerReceiver
	 * 
	 * @param activity
	 *            the Audio63342 activity to which this receiver is attached
	 */
	public Audio63342PlaylistManagerReceiver(Audio63342 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * receives broadcasts from the playlist manager
	 * 
	 * @param context
	 *            the Context in which the receiver is running
	 * @param receivedIntent
	 *            the Intent received by the receiver
	 */
	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		// Each test calls equals on the literal, so a null action matches none of them. It gets
		// past the negated SAVED test and then falls through both inner tests with no effect.
		final String action = receivedIntent.getAction();
		if ("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action)) {
			// Computed against the old playlist, before activity.playlist is replaced. It is also
			// true when the service has no playlist. It can be true only with a non-null
			// audioService, which the later setPlaylist call relies on.
			boolean serviceTakesPlaylist = false;
			if (activity.audioService != null) {
				// A service holding no playlist always takes the new one. Otherwise it takes it
				// only when its list shares a source with the activity's current one, so a service
				// playing some other list keeps it.
				if (activity.audioService.getPlaylist() == null) {
					serviceTakesPlaylist = true;
				} else {
					serviceTakesPlaylist = activity.audioService
							.getPlaylist().isSameSourceAs(
									activity.playlist);
				}
			}
			// The stored repeat and shuffle modes override those of the loaded playlist.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getShuffleMode();
			// A null result from the manager skips every step below and leaves the activity's
			// playlist, list and indicators as they were.
			final Playlist savedPlaylist = Audio63342_PlaylistManager
					.getCurrentPlaylist();
			if (savedPlaylist != null) {
				activity.playlist = savedPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);
				// The sync runs before the list is redrawn. The indicators are then drawn from the
				// stored modes, the same values just applied to the playlist.
				activity.syncServicePlaylist(activity.playlist);
				activity.refreshList(activity.getListView());
				activity.updateShuffleIndicator(activity.getShuffleMode());
				activity.updateRepeatIndicator(activity.getRepeatMode());
				// A loaded playlist is saved back right after it is installed.
				activity.savePlaylist();
				if (serviceTakesPlaylist) {
					activity.audioService
							.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
				activity.refreshPlaybackUi();
				if (activity.audioService != null) {
					// The blink starts only when isPlayingPlaylist holds and the player reports
					// Paused. Any other state leaves startTimeBlink uncalled.
					if (activity.isPlayingPlaylist()) {
						PlayerState playerState = activity.audioService
								.getPlayerState();
						if (playerState == PlayerState.Paused) {
							activity.startTimeBlink();
						}
					}
				}
			}
		} else if ("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action)) {
			activity.expandPlaylist();
		} else if (!"com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action)) {
			// PLAYLIST_SAVED skips this whole block. Every other action, including an unknown one,
			// is tested here against EXPANDED and then ERROR.
			if ("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Same decision as in the LOADED branch, made again before activity.playlist is
				// replaced.
				boolean serviceTakesPlaylist = false;
				if (activity.audioService != null) {
					if (activity.audioService.getPlaylist() == null) {
						serviceTakesPlaylist = true;
					} else {
						serviceTakesPlaylist = activity.audioService
								.getPlaylist().isSameSourceAs(
										activity.playlist);
					}
				}
				final RepeatMode repeatMode = activity.getRepeatMode();
				final PlayOrder shuffleMode = activity
						.getShuffleMode();
				final Playlist savedPlaylist = Audio63342_PlaylistManager
						.getCurrentPlaylist();
				if (savedPlaylist != null) {
					activity.playlist = savedPlaylist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(shuffleMode);
					activity.syncServicePlaylist(activity.playlist);
					activity.refreshList(activity.getListView());
					activity.updateShuffleIndicator(activity
							.getShuffleMode());
					activity.updateRepeatIndicator(activity
							.getRepeatMode());
					// Unlike LOADED, this path neither saves the playlist nor refreshes playback
					// or the blink.
					if (serviceTakesPlaylist) {
						activity.audioService
								.setPlaylist(activity.playlist);
						activity.audioService.prepare();
					}
				}
				// The spinner is hidden even when no playlist came back.
				activity.hideRefreshProgress();
			} else if ("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The extra key has the PlaylistManager prefix without the Audio63342 segment that
				// the action names carry.
				String errorStatusString = receivedIntent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS");
				// A missing STATUS extra leaves the activity untouched.
				if (errorStatusString != null) {
					// valueOf throws for a status that is not a PlaylistStatus name.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorStatusString);
					// Every status other than ERROR_EXPANDING falls to default and does nothing.
					switch (errorStatus) {
					case ERROR_EXPANDING:
						activity.hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
}
