/*
 * Wires the activity to the player service once it is bound. It stores the service, refreshes the
 * playback controls and starts the ticker for a paused player. It then reconciles playlists: a
 * non-empty service playlist from the same source replaces the activity's own, while a null or
 * empty one is replaced by the activity's. A non-empty playlist from another source is left alone.
 * Track 0 is played if a sync is pending, and the indicators are updated last.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63348PlayerServiceConnection
implements ServiceConnection
{

	         Audio63348PlayerServiceConnection(Audio63348 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    public final void onServiceConnected(ComponentName name, IBinder service)
	    {
	        activity.audioService = (AudioService)((ServiceBinder)service).getService();
	        activity.serviceConnected = true;
	        // updatePlaybackUi runs before the playlists are reconciled, so it sees the service as
	        // it was on binding.
	        activity.updatePlaybackUi();
	        // A paused player additionally starts the ticker.
	        if(activity.audioService.getPlayerState() == PlayerState.Paused)
	            activity.startTicker();
	        if(activity.playlist != null && activity.audioService != null)
	        {
	            Playlist playlist = activity.audioService.getPlaylist();
	            // A non-empty service playlist is adopted only if isSameSourceAs accepts it,
	            // and the adapter is then switched to it.
	            if(playlist != null && playlist.size() != 0)
	            {
	                // When the sources differ, the service keeps its playlist and neither prepare
	                // nor selectTrack is called.
	                if(activity.playlist.isSameSourceAs(playlist))
	                {
	                    activity.playlist = playlist;
	                    activity.audioService.prepare();
	                    activity.audioService.selectTrack(Audio63348.selectTrackOnConnect);
	                    // The adapter is switched so the rows show the adopted instance that the
	                    // service plays from.
	                    PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
	                    if(adapter != null)
	                        adapter.setPlaylist(playlist);
	                }
	            } else
	            {
	                // Example: a freshly started service with an empty playlist receives the
	                // activity's playlist, is prepared, and then selects selectTrackOnConnect on
	                // it.
	                activity.audioService.setPlaylist(activity.playlist);
	                activity.audioService.prepare();
	                activity.audioService.selectTrack(Audio63348.selectTrackOnConnect);
	            }
	            // Track 0 is played and the sync flag cleared only after the playlists have been
	            // reconciled.
	            if(activity.needsPlaylistSync)
	            {
	                activity.playTrack(0);
	                activity.needsPlaylistSync = false;
	            }
	        }
	        activity.updateIndicators();
	    }

	    public final void onServiceDisconnected(ComponentName name)
	    {
	        // Only the flag is cleared; audioService keeps its reference.
	        activity.serviceConnected = false;
	    }

	    private final Audio63348 activity;
}
