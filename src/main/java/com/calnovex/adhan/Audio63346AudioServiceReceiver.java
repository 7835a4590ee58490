/*
 * Maps AudioService playback broadcasts onto the Audio63346 controls. Each player state sets the
 * play/pause buttons and the position ticker, and every state change redraws the rows. Position
 * broadcasts move the seek bar and time label, now-playing text sets the title, and error text
 * replaces it.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handles playback broadcasts from AudioService. Every broadcast is ignored unless the service is
 * playing this activity's playlist.
 */
public class Audio63346AudioServiceReceiver extends BroadcastReceiver {
	final Audio63346 activity;
	
	public Audio63346AudioServiceReceiver(Audio63346 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;
		String stateString;
		PlayerState playerState;
		BaseAdapter baseAdapter;
		String message;
		int seekPosition;
		
		action = intent.getAction();
		
		if (activity.isPlaylistActive()) {
			if ("com.calnovex.adhan.broadcast.STATE_CHANGED".equals(action)) {
				stateString = intent.getStringExtra("com.calnovex.adhan.extra.STATE");
				// valueOf throws on a missing or unknown state, so the STATE extra must be a
				// PlayerState name.
				playerState = PlayerState.valueOf(stateString);
				
				switch (playerState) {
					// Preparing takes the title from the service rather than the intent, then
					// zeros the seek bar and shows "0:00".
					case Preparing:
						if (activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getCurrentTrackName());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopPositionTicker();
						
						if (activity.seekBar != null) {
							activity.seekBar.setProgress(0);
						}
						
						activity.setCurrentTime("0:00");
						break;
			
					case Stopped:
						activity.resetPlaybackDisplay();
						activity.updatePlayPauseButtons(false);
						activity.stopPositionTicker();
	
						// On stop, the title is cleared unless it already shows the "no track"
						// placeholder.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
							activity.setTrackTitle("");
						}
						break;
					
					// Only Paused starts the ticker. Preparing, Stopped and Playing all stop it.
					case Playing:
						activity.updateSeekBar();
						activity.updatePlayPauseButtons(true);
						activity.stopPositionTicker();
						break;
					
					case Paused:
						activity.updatePlayPauseButtons(false);
						activity.startPositionTicker();
						break;
					
					default:
						break;
				}
				
				// Redraws the rows after any state change so that each row reflects the new player
				// state.
				baseAdapter = (BaseAdapter) activity.getListAdapter();
				
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			} else if ("com.calnovex.adhan.broadcast.POSITION_CHANGED".equals(action)) {
				if (activity.seekBar != null) {
					// An absent SEEK_POSITION defaults to 0, which moves the bar to the start.
					seekPosition = intent.getIntExtra("com.calnovex.adhan.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					activity.setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				message = intent.getStringExtra("com.calnovex.adhan.extra.NOW_PLAYING_TEXT");
				
				// An empty text shows the placeholder. While the player is stopped, a real title
				// is blanked unless the placeholder is already showing.
				if (message == null || message.length() == 0) {
					message = activity.getString(R.string.no_track);
				} else if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped) {
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						message = "";
					}
				}
				
				activity.setTrackTitle(message);
			} else if ("com.calnovex.adhan.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.calnovex.adhan.broadcast.ERROR".equals(action)) {
				// A missing ERROR_MESSAGE leaves the title unchanged.
				message = intent.getStringExtra("com.calnovex.adhan.extra.ERROR_MESSAGE");
				
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
