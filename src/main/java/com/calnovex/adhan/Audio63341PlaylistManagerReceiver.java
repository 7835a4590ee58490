/*
 * Reacts to the playlist manager's broadcasts for an Audio63341 activity. On a loaded or expanded
 * list, it takes Audio63341_PlaylistManager's current playlist, applies the repeat and order modes
 * the activity reports, installs the list on the activity and its list view, and hands it to the
 * audio service when the adopt rule allows. A loaded list is also saved and the seek bar and
 * blinking are refreshed. NOT_LOADED falls back to expandPlaylist, and an expansion error hides
 * the refresh spinner.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Define a class that only receives updates and sets the
// state of the UI without affecting any other aspect of
// the activity or service
    
public class Audio63341PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63341 activity;
	
	public Audio63341PlaylistManagerReceiver(Audio63341 activity) {
		this.activity = activity;
	}

	/**
	 * Loaded and expanded lists both come from the manager's static holder and get the modes
	 * stored in the shared preferences. The service adopts them when it held no list or held one
	 * matching the old list.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();
		
		if ("com.calnovex.adhan.Audio63341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			
			{
				// adopt is decided before activity.playlist is replaced, so it compares the
				// service's list with the previous one.
				boolean adopt = false;
				if (activity.audioService != null)
					adopt = activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameSourceAs(activity.playlist);   

				// The modes are read before the playlist is swapped, so the new list keeps the
				// settings the old one had.
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playMode = activity.getPlaylistMode();
				
				Playlist playlist = Audio63341_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					
					// Set the play modes on the new Playlist
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playMode);
					
					Audio63341.adoptPlaylist(activity, activity.playlist);
					
					// Bring the Activity UI into sync
					activity.refreshList(activity.getListView());
					Audio63341.refreshModes(activity);
					
					// Persist the loaded list
					activity.savePlaylist();
					    		
					// Update the service
					if (adopt) {
						// adopt can be true only when audioService was non-null at the check
						// above.
						activity.audioService.setPlaylist(activity.playlist);
						// prepare is called on the list just installed by setPlaylist.
						activity.audioService.prepare();
					}
					
					// Update the display
					activity.updateSeekBar();
		    		// After a load, a paused player on this list blinks again, so the display
		    		// matches its paused state once the list is replaced.
		    		if (activity.audioService != null) {
		    			if (activity.isPlayingPlaylist() && activity.audioService.getPlayerState() == PlayerState.Paused)
		    				Audio63341.startBlinking(activity);
		    		}	
				}
			}
				
		} else if ("com.calnovex.adhan.Audio63341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			
			// No stored list could be used, so the list is built from the resources instead.
			this.activity.expandPlaylist();
			
		} else if ("com.calnovex.adhan.Audio63341.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			
			{
				// The same adopt rule as for a loaded list, again judged against the list about to
				// be replaced.
				boolean adopt = false;
				if (activity.audioService != null)
					adopt = activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSameSourceAs(activity.playlist); 
				
				RepeatMode repeatMode = activity.getRepeatMode();
				PlayOrder playMode = activity.getPlaylistMode();
				
				// Unlike the loaded branch, an expanded list is not saved, and the seek bar and
				// blinking are left alone.
				Playlist playlist = Audio63341_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					
					// Set the play modes on the new Playlist
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(repeatMode);
					activity.playlist.setPlayOrder(playMode);
				
					Audio63341.adoptPlaylist(activity, activity.playlist);
					
					activity.refreshList(activity.getListView());
					Audio63341.refreshModes(activity);
					
					// Update the service
					if (adopt) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.prepare();
					}
				}
				// The spinner is hidden even when the holder was empty.
				activity.hideRefreshProgress();
			}
				 
		} else if ("com.calnovex.adhan.Audio63341.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			
			// Nothing to update
			
		} else if ("com.calnovex.adhan.Audio63341.PlaylistManager.broadcast.ERROR".equals(action)) {
			
			{
				String text = null;
				String value =
					intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS");
				// A broadcast without a STATUS extra is ignored.
				if (value != null) {
					text = value;
				
					// valueOf throws IllegalArgumentException for an unknown status name. Only
					// ERROR_EXPANDING stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
					
						case ERROR_EXPANDING:
							activity.hideRefreshProgress();
							break;
							
						// Every other known status is accepted and changes nothing.
						default:
							break;
					}
				}
			}
		}
	}
}
