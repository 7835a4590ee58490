package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On bind, stores the player service, refreshes the UI and reconciles playlists between the
 * activity and the service.
 */
final class Audio63348PlayerServiceConnection
implements ServiceConnection
{

	         Audio63348PlayerServiceConnection(Audio63348 audio63348)
	{
	        super();
	        activity = audio63348;
	    }

	    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	    {
	        activity.audioService = (AudioService)((ServiceBinder)ibinder).getService();
	        activity.serviceConnected = true;
	        activity.updatePlaybackUi();
	        Audio63348 audio63348 = activity;
	        Audio63348.access$3900();
	        // A paused player additionally triggers access$6400.
	        if(activity.audioService.getState() == PlayerState.Paused)
	            Audio63348.access$6400(activity);
	        if(activity.playlist != null && activity.audioService != null)
	        {
	            Playlist playlist = activity.audioService.getPlaylist();
	            // A non-empty service playlist is adopted only if shouldReplaceWith accepts it,
	            // and the adapter is then switched to it.
	            if(playlist != null && playlist.size() != 0)
	            {
	                if(activity.playlist.shouldReplaceWith(playlist))
	                {
	                    activity.playlist = playlist;
	                    activity.audioService.reloadPlaylist();
	                    activity.audioService.setOwner(Audio63348.access$4600());
	                    Audio63348 ownerActivity = activity;
	                    Audio63348.access$4600();
	                    PlaylistAdapter playlistadapter = (PlaylistAdapter)activity.getListAdapter();
	                    if(playlistadapter != null)
	                        playlistadapter.setPlaylist(playlist);
	                }
	            } else
	            {
	                // A null or empty service playlist is replaced by the activity's own playlist,
	                // which the service then reloads.
	                activity.audioService.setPlaylist(activity.playlist);
	                activity.audioService.reloadPlaylist();
	                activity.audioService.setOwner(Audio63348.access$4600());
	            }
	            Audio63348 currentActivity = activity;
	            Audio63348.access$4600();
	            // The access$7200 then access$7300 steps run only after the playlists have been
	            // reconciled.
	            if(activity.needsPlaylistSync)
	            {
	                Audio63348.access$7200(activity);
	                Audio63348.access$7300(activity);
	            }
	        }
	        // This runs even when the activity has no playlist.
	        Audio63348.access$6700(activity);
	    }

	    public final void onServiceDisconnected(ComponentName componentname)
	    {
	        // Only the flag is cleared; audioService keeps its last reference.
	        activity.serviceConnected = false;
	    }

	    private final Audio63348 activity;
}
