/*
 * Handles the playlist manager's broadcasts for the activity, branching on the intent action. A
 * loaded or expanded playlist is taken from Audio63355_PlaylistManager.getCurrentPlaylist, given
 * the stored repeat and shuffle modes, and passed to the service and the list view. A not-loaded
 * result starts expansion, whose own broadcast later arrives in the expanded branch. Errors are
 * read from a status extra, and only an expansion error hides the refresh progress. Every branch
 * reads and writes the held activity's fields directly.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives notifications from the service responsible for loading and expanding
 * this activity's list of audio tracks.
 */
public class Audio63355PlaylistManagerReceiver extends BroadcastReceiver
{
    /**
     * The activity whose playlist, service and views every branch updates; fixed for the
     * receiver's lifetime.
     */
    final Audio63355 activity;

    public Audio63355PlaylistManagerReceiver(Audio63355 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A null action matches none of the branches, since equals is called on the constant
        // strings, so such an intent is ignored.
        String action = intent.getAction();
        String statusStr;

        if ("com.calnovex.adhan.Audio63355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            Playlist playlistToUse;
            boolean syncPlayer;
            RepeatMode repeatMode;
            PlayOrder playOrder;

            // Worked out before activity.playlist is replaced, so it compares against the old
            // playlist. It is true when the service has no playlist or a related one.
            syncPlayer = (activity.audioService != null &&
                            (activity.audioService.getPlaylist() == null ||
                            activity.audioService.getPlaylist().isSameSourceAs(activity.playlist)));
            // Stored repeat and shuffle preferences override whatever the loaded playlist carries.
            repeatMode = activity.getRepeatMode();
            playOrder = activity.getShuffleMode();
            // Null means the manager holds no current playlist; the whole update is then skipped
            // and the old playlist stays.
            playlistToUse = Audio63355_PlaylistManager.getCurrentPlaylist();

            if (playlistToUse != null)
            {
                activity.playlist = playlistToUse;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                // Keep both the activity's and the service's playlist in sync.
                activity.syncServicePlaylist(activity.playlist);

                // Views are refreshed only after activity.playlist is replaced, so they show the
                // newly loaded list.
                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());
                // Written back to the file right after loading.
                activity.savePlaylist();

                // In that case the service is given the playlist and reloaded again after
                // syncServicePlaylist.
                if (syncPlayer)
                {
                    // syncPlayer can only be true when audioService was non-null at the check,
                    // which this call relies on.
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }

                activity.updateSeekBar();

                // When the service is paused on this playlist, the current time starts blinking.
                if (activity.audioService != null &&
                    activity.isPlayingPlaylist() && 
                    activity.audioService.getPlayerState() == PlayerState.Paused)
                {
                    if (activity.blinkTicker != null)
                    {
                        activity.blinkTicker.start();
                    }
                }
            }
        }
        else if ("com.calnovex.adhan.Audio63355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            // With no saved playlist, it is rebuilt by expansion from the resource arrays.
            activity.expandPlaylist();
        }
        else if ("com.calnovex.adhan.Audio63355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            Playlist playlistToUse;
            boolean syncPlayer;
            RepeatMode repeatMode;
            PlayOrder playOrder;

            // Same order as the loaded branch: the service comparison runs against the old
            // playlist before it is replaced.
            syncPlayer = (activity.audioService != null &&
                            (activity.audioService.getPlaylist() == null ||
                            activity.audioService.getPlaylist().isSameSourceAs(activity.playlist)));
            repeatMode = activity.getRepeatMode();
            playOrder = activity.getShuffleMode();
            playlistToUse = Audio63355_PlaylistManager.getCurrentPlaylist();

            if (playlistToUse != null)
            {
                // Unlike the loaded branch, the expanded playlist is not saved, and the seek bar
                // and blink ticker are not touched.
                activity.playlist = playlistToUse;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);

                // Keep both the activity's and the service's playlist in sync.
                activity.syncServicePlaylist(activity.playlist);

                activity.updateListAdapter(activity.getListView());
                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (syncPlayer)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.prepare();
                }
            }

            // Progress is hidden even when no playlist came back.
            activity.hideRefreshProgress();
        }
        else if ("com.calnovex.adhan.Audio63355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if ("com.calnovex.adhan.Audio63355.PlaylistManager.broadcast.ERROR".equals(action))
        {
            // Find out exactly what caused the error.
            statusStr = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS");

            // A missing status extra leaves the error unhandled, so no progress is hidden.
            if (statusStr != null)
            {
                PlaylistStatus status;

                // valueOf throws for a status name that is not a PlaylistStatus. Only
                // ERROR_EXPANDING changes anything here.
                status = PlaylistStatus.valueOf(statusStr);

                switch (status)
                {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        // Nothing to do for other errors.
                        break;
                }
            }
        }
    }
}
