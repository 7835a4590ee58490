/*
 * Mirrors the audio service's playback onto an Audio63342 activity: the play/pause buttons, the
 * time blink, the seek bar position, the elapsed-time text and the track title. onReceive matches
 * the action string and touches only the views tied to that broadcast. When the activity's
 * audioService is non-null, it reads the track name and player state from it.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Registered in onStart for the service's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts. Each one is ignored unless the service
 * holds this activity's playlist.
 */
public class Audio63342AudioServiceReceiver extends BroadcastReceiver {

	/** the activity to which this Audio63342AudioServiceReceiver is attached */
	final Audio63342 activity;

	/**
	 * initializes the Audio63342AudioServiceReceiver
	 * 
	 * @param activity
	 *            the Audio63342 activity to which this receiver is attached
	 */
	public Audio63342AudioServiceReceiver(Audio63342 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		final String action = receivedIntent.getAction();
		if (activity.isPlayingPlaylist()) {
			// Only the ERROR branch assigns and reads this.
			String errorMessage = null;
			if ("com.calnovex.adhan.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = receivedIntent.getStringExtra("com.calnovex.adhan.extra.STATE");
				// The STATE extra must name a PlayerState constant; valueOf throws otherwise.
				final PlayerState playerState = PlayerState.valueOf(stateString);
				switch (playerState) {
				// Stopped rewinds through resetPosition and then shows the play button.
				case Stopped:
					activity.resetPosition();
					activity.updatePlayPauseButtons(false);
					activity.stopTimeBlink();
					// Stopped clears the title unless it already shows the no-track text.
					if (activity.statusText != null) {
						if (!activity.statusText
								.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
					}
					break;
				// Playing leaves the seek bar and time to refreshPlaybackUi instead of setting
				// them here.
				case Playing:
					activity.refreshPlaybackUi();
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					// Paused starts the time blink; Playing, Preparing and Stopped stop it.
					activity.startTimeBlink();
					break;
				// Preparing shows the coming track's name and sets the bar and time label to 0 and
				// "0:00" before any position broadcast arrives.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService
								.getCurrentTrackName());
					}
					activity.updatePlayPauseButtons(true);
					activity.stopTimeBlink();
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;
				default:
					break;
				}
				// The list redraws after every state change so rows follow the service.
				BaseAdapter adapter = (BaseAdapter) activity
						.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calnovex.adhan.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, which rewinds the bar.
					int position = receivedIntent.getIntExtra("com.calnovex.adhan.extra.SEEK_POSITION", 0);
					// The bar and the label take the same value, so they stay in step.
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormat
							.format(position));
				}
			} else if ("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = receivedIntent
						.getStringExtra("com.calnovex.adhan.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. While the service is stopped, other
				// text is replaced by "" unless the title already shows the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = activity.getString(R.string.no_track);
				} else {
					if (activity.audioService != null) {
						PlayerState playerState = activity.audioService.getPlayerState();
						if (playerState == PlayerState.Stopped) {
							if (activity.statusText != null
									&& !activity.statusText.equals(activity
											.getString(R.string.no_track))) {
								nowPlayingText = "";
							}
						}
					}
				}
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.calnovex.adhan.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.calnovex.adhan.broadcast.ERROR".equals(action)) {
				errorMessage = receivedIntent
						.getStringExtra("com.calnovex.adhan.extra.ERROR_MESSAGE");
				// Without a message, the title stays as it was.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
