/*
 * Turns playback broadcasts from the audio service into Audio63344 UI updates: play/pause buttons,
 * time blinking, seek bar, time label and track title. Each player state maps to a fixed set of
 * calls, and every state change ends by redrawing the list rows. Position, now-playing text and
 * error broadcasts each update one part of the display.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

// Receive notifications from the music service
public class Audio63344AudioServiceReceiver extends BroadcastReceiver
{
	final Audio63344 activity;

	public Audio63344AudioServiceReceiver(final Audio63344 activity)
	{
		this.activity = activity;
	}

	/**
	 * Null or unknown state names give null, and onReceive ignores those broadcasts.
	 */
	private static PlayerState parsePlayerState(String name)
	{
		if (name == null)
		{
			return null;
		}
		try
		{
			// valueOf matches constant names exactly, including case, so "playing" gives null
			// rather than Playing.
			return PlayerState.valueOf(name);
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		// Broadcasts are ignored unless the service is playing this activity's playlist.
		if (activity.isPlaylistPlaying())
		{
			// TRACK_CHANGED and unknown actions fall past every branch below and change nothing.
			if ("com.calnovex.adhan.broadcast.STATE_CHANGED".equals(action))
			{
				final String newStateStr = intent.getStringExtra("com.calnovex.adhan.extra.STATE");
				final PlayerState newState = parsePlayerState(newStateStr);
				if (newState == null)
				{
					return;
				}
				switch (newState)
				{
				// Preparing takes the title from the service rather than the intent, then zeros
				// the seek bar and shows "0:00".
				case Preparing:
					if (activity.audioService != null)
					{
						activity.setTrackTitle(activity.audioService.getCurrentTrackName());
					}
					activity.updatePlayPauseButtons(true);
					Audio63344.stopBlinking(activity);
					if (activity.seekBar != null)
					{
						activity.seekBar.setProgress(0);
					}
					activity.setCurrentTimeText("0:00");
					break;
				// Only Paused starts the blink. Preparing, Stopped and Playing all stop it, and
				// Stopped and Paused both pass false to updatePlayPauseButtons.
				case Stopped:
					Audio63344.resetProgress(activity);
					activity.updatePlayPauseButtons(false);
					Audio63344.stopBlinking(activity);
					// The title is blanked on stop unless it is already the no_track placeholder.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					{
						activity.setTrackTitle("");
					}
					break;
				case Playing:
					activity.refreshPlaybackUi();
					activity.updatePlayPauseButtons(true);
					Audio63344.stopBlinking(activity);
					break;
				case Paused:
					activity.updatePlayPauseButtons(false);
					Audio63344.startBlinking(activity);
					break;
				default:
					break;
				}

				// The list is redrawn after every state change so row indicators follow the
				// player.
				BaseAdapter listAdapter = (BaseAdapter) activity.getListAdapter();
				// The adapter must be a BaseAdapter subclass, or this cast throws
				// ClassCastException when one is set.
				if (listAdapter != null)
				{
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.calnovex.adhan.broadcast.POSITION_CHANGED".equals(action))
			{
				// Without a seek bar the time label update is skipped as well.
				if (activity.seekBar != null)
				{
					// The position is in milliseconds, the same unit as the seek bar's maximum.
					final int position = intent.getIntExtra("com.calnovex.adhan.extra.SEEK_POSITION", 0);

					// Update the time label next to the seekbar
					activity.seekBar.setProgress(position);
					activity.setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String playerText = intent.getStringExtra("com.calnovex.adhan.extra.NOW_PLAYING_TEXT");
				// A null or empty text always shows no_track, even while the player is stopped.
				if (playerText == null || playerText.length() == 0)
				{
					playerText = activity.getString(R.string.no_track);
				}
				else
				{
					// While stopped, incoming text replaces a stale title with "" instead of
					// showing it.
					if (activity.audioService != null && activity.audioService.getPlayerState() == PlayerState.Stopped)
					{
						// Example: stopped with "Track A" showing, any new text becomes "".
						// Stopped with no_track showing, or with statusText null, the new text is
						// shown as sent.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
						{
							playerText = "";
						}
					}
				}
				activity.setTrackTitle(playerText);
			}
			else if (!"com.calnovex.adhan.broadcast.TRACK_CHANGED".equals(action)
					&& "com.calnovex.adhan.broadcast.ERROR".equals(action))
			{
				// A missing ERROR_MESSAGE leaves the title unchanged.
				String errorStr = intent.getStringExtra("com.calnovex.adhan.extra.ERROR_MESSAGE");
				if (errorStr != null)
				{
					activity.setTrackTitle(errorStr);
				}
			}
		}
	}
}
