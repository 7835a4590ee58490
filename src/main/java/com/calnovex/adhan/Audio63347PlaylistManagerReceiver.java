/*
 * Applies playlist-manager results to Audio63347. LOADED and EXPANDED both take the result from
 * the manager's static current-playlist slot, stamp it with the activity's repeat and play-order
 * modes, and install it in the adapter and the indicators. The service gets the result only if it
 * held no playlist or held the one being replaced. LOADED also saves the playlist and refreshes
 * the seek bar. NOT_LOADED falls back to expansion, and an ERROR with ERROR_EXPANDING hides the
 * spinner.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
* Broadcast receiver to receive PlaylistManager-related broadcasts such as playlist 
* has been loaded, saved, etc.
*/
public class Audio63347PlaylistManagerReceiver extends BroadcastReceiver {

	final Audio63347 activity;
	
	public Audio63347PlaylistManagerReceiver(Audio63347 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean updatePlayer;
		final String action = intent.getAction();
		if("com.calnovex.adhan.Audio63347.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Computed before activity.playlist is replaced, so the check compares the service
			// with the old playlist. A true value also implies audioService was non-null at this
			// point.
			updatePlayer = (activity.audioService != null) && 
				((activity.audioService.getPlaylist() == null) || 
					(activity.audioService.getPlaylist().isSameSourceAs(activity.playlist)));
			// Both modes are read before activity.playlist is replaced, so the getters still see
			// the state from before the swap.
			RepeatMode currentMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			// The result comes from the manager's static slot, not from the intent. A null result
			// turns the whole LOADED broadcast into a no-op.
			Playlist newPlaylist = Audio63347_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				activity.playlist = newPlaylist;
				// The stored modes override whatever was loaded from the file.
				activity.playlist.setRepeatMode(currentMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.applyPlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateIndicators();
				// The loaded playlist is saved again straight away.
				activity.savePlaylist();
				if(updatePlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
				// The seek bar is refreshed whether or not the service was switched to the new
				// playlist.
				activity.updateSeekBar();
				// A paused service resumes the blinking time display.
				if((activity.audioService != null) && activity.isPlayingPlaylist()
						&& (activity.audioService.getPlayerState() == PlayerState.Paused)) {
					activity.startBlinking();
				}
			}
    	} else if("com.calnovex.adhan.Audio63347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Playlist could not be loaded, so expand it instead.
    		activity.expandPlaylist();
    	} else if("com.calnovex.adhan.Audio63347.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    		// Same snapshot as for LOADED, taken before the swap. Unlike LOADED, the expanded
    		// result is not saved from this receiver.
    		updatePlayer = (activity.audioService != null) && 
				((activity.audioService.getPlaylist() == null) || 
					(activity.audioService.getPlaylist().isSameSourceAs(activity.playlist)));
			RepeatMode currentMode = activity.getRepeatMode();
			PlayOrder playOrder = activity.getPlaylistMode();
			Playlist newPlaylist = Audio63347_PlaylistManager.getCurrentPlaylist();
			if(newPlaylist != null) {
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(currentMode);
				activity.playlist.setPlayOrder(playOrder);
				activity.applyPlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.updateIndicators();
				// The service is switched only under the same rule as for LOADED: it had no
				// playlist, or the one being replaced.
				if(updatePlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
			}
			// The spinner is hidden even when no playlist was produced.
			activity.hideRefreshProgress();
    	} else if("com.calnovex.adhan.Audio63347.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// Playlist was saved.
    	} else if("com.calnovex.adhan.Audio63347.PlaylistManager.broadcast.ERROR".equals(action)) {
			// A failed expansion stops the refresh progress indicator.
			String statusStr = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS");
			// A missing STATUS extra makes the error broadcast a no-op.
			if(statusStr != null) {
				// valueOf throws IllegalArgumentException for an unknown status name.
				PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
				switch(status) {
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
