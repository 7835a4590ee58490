/*
 * LOADED and EXPANDED follow one pattern. Each decides whether the service takes the new list,
 * reads the stored repeat and play-order modes, swaps in the manager's current playlist, reapplies
 * the modes, syncs and redraws. LOADED also saves, refreshes the seek bar and restarts the ticker
 * for a paused player, while EXPANDED hides the spinner whether or not a playlist arrived.
 * NOT_LOADED asks for an expansion, SAVED does nothing, and ERROR hides the spinner only for an
 * expansion failure.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes results from the playlist manager and puts the loaded or expanded playlist into the
 * activity and the service.
 */
public class Audio63346PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio63346 activity;
	
	public Audio63346PlaylistManagerReceiver(Audio63346 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;
		Playlist tmpPlaylist;
		boolean syncPlayer;
		String stateString;
		
		action = intent.getAction();
		
		if ("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// Worked out before activity.playlist is replaced, because it compares the service's
			// playlist with the old one.
			syncPlayer = activity.audioService != null
				&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSameSourceAs(activity.playlist));
			
			// Both modes are read before the swap, so they come from stored settings rather than
			// from the incoming playlist.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();
			tmpPlaylist = Audio63346_PlaylistManager.getCurrentPlaylist();
			
			// A null playlist skips every step below and leaves the activity unchanged.
			if (tmpPlaylist != null) {
				activity.playlist = tmpPlaylist;
				// The stored repeat and shuffle modes override whatever the loaded playlist
				// carried.
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				
				activity.syncPlaylistToService(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
				activity.refreshIndicators();
				// Saved after the modes are reapplied, so the stored copy carries them.
				activity.savePlaylist();
				
				// syncPlayer is true only with a non-null audioService, so these calls always have
				// a service.
				if (syncPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
				
				activity.updateSeekBar();
				
				if (activity.audioService != null && activity.isPlaylistActive()) {
					if (activity.audioService.getPlayerState() == PlayerState.Paused) {
						activity.startPositionTicker();
					}
				}
			}
		} else if ("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// No usable saved playlist, so it is built again from the resource arrays.
			activity.expandPlaylist();
		} else if ("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
		} else if ("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			// Same decision as for LOADED, taken before the swap.
			syncPlayer = activity.audioService != null
				&& (activity.audioService.getPlaylist() == null
					|| activity.audioService.getPlaylist().isSameSourceAs(activity.playlist));
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder playlistMode = activity.getPlaylistMode();

			tmpPlaylist = Audio63346_PlaylistManager.getCurrentPlaylist();
			
			if (tmpPlaylist != null) {
				activity.playlist = tmpPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playlistMode);
				
				activity.syncPlaylistToService(activity.playlist);
				
				activity.updateListAdapter(activity.getListView());
				activity.refreshIndicators();
				
				// Unlike LOADED, nothing is saved and neither the seek bar nor the ticker is
				// refreshed.
				if (syncPlayer) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
			}
			
			// Stop the loading wheel and make the refresh button visible.
			
			activity.hideRefreshProgress();
		} else if ("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.ERROR".equals(action)) {
			stateString = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS");
			
			// A missing STATUS extra does nothing.
			if (stateString != null) {
				// valueOf throws on an unknown status name. Only ERROR_EXPANDING has any effect.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(stateString);
				
				switch (playlistStatus) {
					case ERROR_EXPANDING:
						// Stop the loading wheel and make the refresh button visible
						// so the user can try to expand the playlist again.
						
						activity.hideRefreshProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
