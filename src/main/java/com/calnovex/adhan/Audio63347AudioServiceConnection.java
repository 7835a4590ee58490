/*
 * Binds Audio63347 to its player service. On connect it stores the service, refreshes the seek bar
 * and the blink state, reconciles the service's playlist with the activity's, and then refreshes
 * the indicators. A pending first-track request, marked by needsPlaylistSync, runs only after that
 * reconciliation. On disconnect only the connected flag changes.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the player service, refreshes the UI and reconciles playlists between the
 * activity and the service.
 */
final class Audio63347AudioServiceConnection
implements ServiceConnection
{

	         Audio63347AudioServiceConnection(Audio63347 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    public final void onServiceConnected(ComponentName name, IBinder service)
	    {
	        // The binder must be a ServiceBinder whose service is an AudioService. Any other
	        // binder throws ClassCastException at this cast.
	        activity.audioService = (AudioService)((ServiceBinder)service).getService();
	        activity.serviceConnected = true;
	        activity.updateSeekBar();
	        // A paused player makes the time text blink.
	        if(activity.audioService.getPlayerState() == PlayerState.Paused)
	            activity.startBlinking();
	        // Reconciliation is skipped while the activity has no playlist, and the service keeps
	        // whatever it already holds.
	        if(activity.playlist != null && activity.audioService != null)
	        {
	            Playlist playlist = activity.audioService.getPlaylist();
	            // A non-empty service playlist is adopted only if it is the activity's source, and
	            // the adapter is then switched to it.
	            if(playlist != null && playlist.size() != 0)
	            {
	                // A service playlist from another source is left as it is. Neither the
	                // activity nor the service changes playlists in that case, so playback of a
	                // different list goes on untouched.
	                if(activity.playlist.isSameSourceAs(playlist))
	                {
	                    activity.playlist = playlist;
	                    activity.audioService.prepare();
	                    // The static selectTrackOnConnect value is passed through unchanged, in
	                    // both this branch and the else branch.
	                    activity.audioService.selectTrack(Audio63347.selectTrackOnConnect);
	                    PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
	                    if(adapter != null)
	                        adapter.setPlaylist(playlist);
	                }
	            } else
	            {
	                // A null or empty service playlist is replaced by the activity's own playlist,
	                // which the service then prepares.
	                activity.audioService.setPlaylist(activity.playlist);
	                activity.audioService.prepare();
	                activity.audioService.selectTrack(Audio63347.selectTrackOnConnect);
	            }
	            // The first track is played only after the playlists have been reconciled.
	            if(activity.needsPlaylistSync)
	            {
	                activity.playFirstTrack();
	                // The flag is cleared right after the call, so a later reconnect does not
	                // start the first track again.
	                activity.needsPlaylistSync = false;
	            }
	        }
	        // This runs even when the activity has no playlist.
	        activity.updateIndicators();
	    }

	    public final void onServiceDisconnected(ComponentName name)
	    {
	        // Only the flag is cleared; audioService keeps its last reference.
	        activity.serviceConnected = false;
	    }

	    private final Audio63347 activity;
}
