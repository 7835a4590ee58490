/*
 * Installs playlists reported by the Audio63344 playlist manager into the activity and, when
 * allowed, into the bound audio service. LOADED and EXPANDED both work the same way: first decide
 * whether the service takes the new list, then read the stored modes, swap in the manager's
 * current playlist, reapply the modes and redraw. LOADED also saves, refreshes playback and
 * restores blinking for a paused player. NOT_LOADED requests an expansion, and ERROR only hides
 * the spinner for an expansion failure.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Playlist receiver */
public class Audio63344PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio63344 activity;

	public Audio63344PlaylistManagerReceiver(Audio63344 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Whether the service should be handed the new playlist afterwards
		boolean serviceTakesPlaylist = true;
		final String action = intent.getAction();

		if ("com.calnovex.adhan.Audio63344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// && binds tighter than ||, so the flag turns false only with no service, or with a
			// service holding a list from another source. Example: a bound service with a null
			// playlist makes the second clause false, so the flag stays true.
			if (activity.audioService == null
					|| activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSameSourceAs(activity.playlist))
			{
				serviceTakesPlaylist = false;
			}

			// Read from preferences before the swap, because the loaded playlist carries its own
			// modes.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();

			// A null playlist skips every installation step and leaves the activity unchanged.
			Playlist loadedPlaylist = Audio63344_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				activity.playlist = loadedPlaylist;

				// Repeat and shuffle modes are user preferences, so apply them to the playlist
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);

				Audio63344.syncServicePlaylist(activity, activity.playlist);
				activity.refreshListView(activity.getListView());
				Audio63344.updateModeIndicators(activity);

				// Saved again after loading, so the json file holds the applied modes.
				activity.savePlaylist();

				if (serviceTakesPlaylist)
				{
					// audioService is non-null here, because serviceTakesPlaylist is false whenever
					// it is null.
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}

				// Runs whether or not the service took the playlist.
				activity.refreshPlaybackUi();

				// A paused track resumes blinking, because the UI refresh above does not start it.
				if (activity.audioService != null && activity.isPlaylistPlaying() && activity.audioService.getPlayerState() == PlayerState.Paused)
				{
					Audio63344.startBlinking(activity);
				}
			}
		}
		else if ("com.calnovex.adhan.Audio63344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// No usable saved playlist, so build a new one
			activity.expandPlaylist();
		}
		else if ("com.calnovex.adhan.Audio63344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Same test as for LOADED, against the playlist about to be replaced.
			if (activity.audioService == null
					|| activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSameSourceAs(activity.playlist))
			{
				serviceTakesPlaylist = false;
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlayOrder shuffleMode = activity.getShuffleMode();

			Playlist expandedPlaylist = Audio63344_PlaylistManager.getCurrentPlaylist();
			if (expandedPlaylist != null)
			{
				activity.playlist = expandedPlaylist;

				// Repeat and shuffle modes are user preferences, so apply them to the playlist
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(shuffleMode);

				Audio63344.syncServicePlaylist(activity, activity.playlist);
				activity.refreshListView(activity.getListView());
				Audio63344.updateModeIndicators(activity);

				// Unlike LOADED, nothing is saved and the playback UI and blinking are left alone.
				if (serviceTakesPlaylist)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.prepare();
				}
			}

			// The spinner is hidden even when no expanded playlist is available.
			activity.hideRefreshProgress();
		}
		else if (!"com.calnovex.adhan.Audio63344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.calnovex.adhan.Audio63344.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// The condition lets only ERROR through. SAVED and unknown actions do nothing.
			String statusStr = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS");
			if (statusStr != null)
			{
				PlaylistStatus status;
				try
				{
					status = PlaylistStatus.valueOf(statusStr);
				}
				catch (IllegalArgumentException e)
				{
					return;
				}
				// Only ERROR_EXPANDING affects the UI by hiding the spinner. Unknown status names
				// are ignored.
				switch (status)
				{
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
