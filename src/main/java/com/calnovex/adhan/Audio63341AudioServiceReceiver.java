/*
 * Turns the audio service's broadcasts into updates of an Audio63341 activity's seek bar,
 * elapsed-time label, play/pause buttons, blinking and track title. onReceive first checks
 * isPlayingPlaylist, then dispatches on the action string. State changes drive the buttons, the
 * blinking and a list redraw. Position updates drive the bar and the time. Text and error
 * broadcasts set the title. The receiver holds no state of its own beyond the activity passed to
 * its constructor.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Define a class that only receives updates and sets the
// state of the UI without affecting any other aspect of
// the activity or service

public class Audio63341AudioServiceReceiver extends BroadcastReceiver {
	/**
	 * Set once by the constructor. Every branch reads and writes this activity's fields directly.
	 */
	final Audio63341 activity;
	
	public Audio63341AudioServiceReceiver(Audio63341 activity) {
		this.activity = activity;
	}

	/**
	 * Every broadcast is ignored unless the service plays this activity's list, so another list's
	 * playback never moves this seek bar or title.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		// Don't pick up updates unless it is for the current list
		if (this.activity.isPlayingPlaylist()) {
			
			// Exactly one action branch runs per broadcast, and TRACK_CHANGED matches but changes
			// nothing.
			if ("com.calnovex.adhan.broadcast.STATE_CHANGED".equals(action)) {
				
				String stateText = intent.getStringExtra("com.calnovex.adhan.extra.STATE");
				// valueOf throws NullPointerException when the STATE extra is missing, and
				// IllegalArgumentException for a name that isn't a PlayerState.
				PlayerState state = PlayerState.valueOf(stateText);
				
				switch (state) {
					
					// Stopped rewinds the progress through resetProgress, shows the play button
					// and stops any blinking.
					case Stopped:
						// Reset the progress bar
						Audio63341.resetProgress(this.activity);
						this.activity.updatePlayPauseButtons(false);
						Audio63341.stopBlinking(this.activity);
						
						// Clear the track label unless it shows the no-track text
						if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
        					this.activity.setTrackTitle("");
						break;
						
					// Preparing shows the coming track's name when the service is non-null, and
					// zeroes the bar and time label before the first position broadcast arrives.
					case Preparing:
						if (this.activity.audioService != null)
        					this.activity.setTrackTitle(this.activity.audioService.getCurrentTrackName());
						this.activity.updatePlayPauseButtons(true);
						Audio63341.stopBlinking(this.activity);
						
						// Reset the progress bar
						if (this.activity.seekBar != null)
							this.activity.seekBar.setProgress(0);
						this.activity.setCurrentTime("0:00");
						break;
						     
					case Playing:
						// Update the progress display and stop the blinking
						this.activity.updateSeekBar();
						this.activity.updatePlayPauseButtons(true);
						Audio63341.stopBlinking(this.activity);
						break;
						
					// Paused is the only state that starts blinking. Stopped, Preparing and
					// Playing all stop it.
					case Paused:
						this.activity.updatePlayPauseButtons(false);
						Audio63341.startBlinking(this.activity);
						break;
						
					default:
						break;
				}
				
				// Let the activity refresh the UI
				BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
				// Rows are redrawn after every state change, whatever the new state is.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
			} else if ("com.calnovex.adhan.broadcast.POSITION_CHANGED".equals(action)) {
				
				// A seek bar dropped in onStop stays null here, so positions are ignored until
				// updateSeekBar or resetProgress looks it up again.
				if (activity.seekBar != null) {
					// A missing SEEK_POSITION extra reads as 0, which rewinds the bar to its
					// start.
					int seekPosition =
						intent.getIntExtra("com.calnovex.adhan.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(seekPosition);
					// The bar and the label take the same value, so they always show one position.
					String time = TimeFormat.format(seekPosition);
					activity.setCurrentTime(time);
				}
					
			} else if ("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String text =
        			intent.getStringExtra("com.calnovex.adhan.extra.NOW_PLAYING_TEXT");
        			
        		// Missing or empty text falls back to the no_track string.
        		if (text == null || text.length() == 0)
        			text = this.activity.getString(R.string.no_track);
        		// If a track has just finished, keep the label empty
        		else if (this.activity.audioService != null && this.activity.audioService.getPlayerState() == PlayerState.Stopped
        				&& this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
        			text = "";
        		
        		// The title is set on every text broadcast, so an empty string from the stopped
        		// case really clears it.
        		this.activity.setTrackTitle(text);
        		
			} else if ("com.calnovex.adhan.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update
			} else if ("com.calnovex.adhan.broadcast.ERROR".equals(action)) {
				
				// A broadcast without a message leaves the current title unchanged.
				String error =
					intent.getStringExtra("com.calnovex.adhan.extra.ERROR_MESSAGE");
				
				if (error != null)
					this.activity.setTrackTitle(error);
			}
		}
	}
}
