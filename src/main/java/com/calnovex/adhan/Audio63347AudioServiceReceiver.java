/*
 * Updates Audio63347's player controls from audio-service broadcasts. State changes drive the play
 * and pause buttons, the blinking, the seek bar and the title. Position broadcasts move the seek
 * bar and the time text. Now-playing text and errors replace the title. Every action is gated on
 * isPlayingPlaylist, and the list rows are redrawn after each state change.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
* Broadcast receiver for audio service broadcasts such as state and position changes.
*/
public class Audio63347AudioServiceReceiver extends BroadcastReceiver {

	final Audio63347 activity;
	
	public Audio63347AudioServiceReceiver(Audio63347 activity)  {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action matches none of the branches, because each constant is the receiver of
		// equals.
		final String action = intent.getAction();
		// Every broadcast is ignored unless the service plays this activity's playlist, so another
		// playlist never changes these controls.
		if(activity.isPlayingPlaylist()) {
    		if("com.calnovex.adhan.broadcast.STATE_CHANGED".equals(action)) {
    			final String stateName = intent.getStringExtra("com.calnovex.adhan.extra.STATE");
				// valueOf throws NullPointerException if the STATE extra is missing, and
				// IllegalArgumentException for an unknown name.
				switch(PlayerState.valueOf(stateName)) {
					// Preparing shows the pause button and puts the bar and time back at 0 before
					// playback starts. The title is taken from the service only when it is bound.
					case Preparing:
						if(activity.audioService != null) {
							activity.setTrackTitle(activity.audioService.getCurrentTrackName());
						}
						activity.updatePlayPauseButtons(true);
						activity.stopBlinking();
	    				if(activity.seekBar != null) {
	    					activity.seekBar.setProgress(0);
	    				}
	    				activity.setCurrentTimeText("0:00");
						break;
					case Stopped:
						activity.resetSeekBar();
	    				activity.updatePlayPauseButtons(false);
	    				activity.stopBlinking();
	    				// Stopping clears the title unless it already shows the no_track
	    				// placeholder.
	    				if((activity.statusText != null) && !activity.statusText.equals(
	    						activity.getString(R.string.no_track))) {
	    					activity.setTrackTitle("");
	    				}
						break;
					case Playing:
						// Playing reads position and duration again through updateSeekBar, instead
						// of using any value carried by the broadcast.
						activity.updateSeekBar();
	    				activity.updatePlayPauseButtons(true);
	    				activity.stopBlinking();
						break;
					// Paused is the only state that starts the blinking. Preparing, Stopped and
					// Playing all stop it.
					case Paused:
	    				activity.updatePlayPauseButtons(false);
	    				activity.startBlinking();
						break;
					default:
						break;
				}
		
				// Rows are redrawn after every state change so each row shows the new state.
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
    		} else if("com.calnovex.adhan.broadcast.POSITION_CHANGED".equals(action)) {
				if(activity.seekBar != null) {
					// A missing SEEK_POSITION extra defaults to 0. The same value sets the bar and
					// the formatted time, so both always show the same position.
					final int pos = intent.getIntExtra("com.calnovex.adhan.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(pos);
					activity.setCurrentTimeText(TimeFormat.format(pos));
				}
    		} else if("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackTitle = intent.getStringExtra("com.calnovex.adhan.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, an existing real title is blanked
				// instead of replaced.
				if((trackTitle == null) || (trackTitle.length() == 0)) {
					trackTitle = activity.getString(R.string.no_track);
				} else if((activity.audioService != null) && (activity.audioService.getPlayerState() == PlayerState.Stopped)
						&& (activity.statusText != null) && !activity.statusText.equals(
							activity.getString(R.string.no_track))) {
					trackTitle = "";
				}
				activity.setTrackTitle(trackTitle);
    		} else if("com.calnovex.adhan.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update for a track change.
    		} else if("com.calnovex.adhan.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title untouched.
				final String errMsg = intent.getStringExtra("com.calnovex.adhan.extra.ERROR_MESSAGE");
				if(errMsg != null) {
					activity.setTrackTitle(errMsg);
				}
			}
		}
	}

}
