/*
 * Turns the audio service's broadcasts into updates of the Audio63340 screen it was built with. A
 * broadcast is ignored unless the screen's playlist is the one playing. STATE_CHANGED then sets
 * the play/pause buttons, position ticker, seek bar, time text and title for the new state and
 * redraws the list. POSITION_CHANGED moves the seek bar and time text, NOW_PLAYING_TEXT_CHANGED
 * sets the title, and ERROR shows its message as the title. All work goes through the activity's
 * own methods and fields, and this class keeps no state of its own.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * The <code>Audio63340AudioServiceReceiver</code> class tracks status changes
 * for the audio service.
 */
public class Audio63340AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Set once in the constructor. onReceive dereferences it for every broadcast, so a null here
	 * throws on the first one.
	 */
	final Audio63340 activity;

	public Audio63340AudioServiceReceiver(Audio63340 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Only track the playback of this activity's playlist
		if (activity.isPlayingThisPlaylist()) {
			if ("com.calnovex.adhan.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.calnovex.adhan.extra.STATE");
				// valueOf throws if the STATE extra is missing or is not a PlayerState name.
				PlayerState state = PlayerState.valueOf(stateName);
				String trackName;
				switch (state) {
				case Paused:
					activity.updatePlayPauseButtons(false);
					// Paused is the only state that starts the ticker. Playing, Preparing and
					// Stopped stop it, and any other state leaves it as it was.
					Audio63340.startPositionTicker(activity);

					break;
				case Playing:
					activity.refreshPlaybackControls();
					activity.updatePlayPauseButtons(true);
					Audio63340.stopPositionTicker(activity);

					break;
				case Preparing:
					// With no audioService the title is left as it was, but the button, ticker,
					// seek bar and time resets below still run.
					if (activity.audioService != null) {
						trackName = activity.audioService.getCurrentTrackName();
						activity.setTrackTitle(trackName);
					}

					// The buttons already show the playing state while the track is still
					// preparing.
					activity.updatePlayPauseButtons(true);
					Audio63340.stopPositionTicker(activity);
					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}

					// The time text is reset even when there is no seek bar.
					activity.setCurrentTimeText("0:00");
					break;
				case Stopped:
					// The position is reset to 0:00, and the title is blanked unless it already
					// shows no_track.
					Audio63340.resetPosition(activity);
					activity.updatePlayPauseButtons(false);
					Audio63340.stopPositionTicker(activity);

					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}

					break;
				default:
					// no-op
					break;
				}

				// The list is redrawn after every state change so the rows show the current track
				// state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.calnovex.adhan.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// The extra is read only when a seek bar exists, so without one the time text
					// is not updated either. A missing extra counts as position 0.
					int position = intent.getIntExtra("com.calnovex.adhan.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String messageText = intent.getStringExtra("com.calnovex.adhan.extra.NOW_PLAYING_TEXT");

				// Empty text becomes no_track. While the player is stopped, new text blanks the
				// title unless no_track is already shown.
				if (messageText == null || messageText.length() == 0) {
					messageText = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
					messageText = "";
				}

				activity.setTrackTitle(messageText);
			} else if ("com.calnovex.adhan.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.calnovex.adhan.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.calnovex.adhan.extra.ERROR_MESSAGE");
				// A null message leaves the current title in place.
				if (errorMessage != null) {
					activity.setTrackTitle(errorMessage);
				}
			}
		}
	}
}
