/*
 * Binds the activity to the audio cache service. On connect it stores the service, sets
 * cacheServiceConnected and queues a load of the activity's own cache file. On disconnect it
 * clears the flag and playlistTask.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63348CacheServiceConnection
implements ServiceConnection
{

	         Audio63348CacheServiceConnection(Audio63348 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    public final void onServiceConnected(ComponentName name, IBinder service)
	    {
	        activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
	        activity.cacheServiceConnected = true;
	        // Each connect queues the load again, so a reconnect reloads the same cache file.
	        activity.audioCacheService.queueLoad("Audio63348_cache.dat");
	    }

	    public final void onServiceDisconnected(ComponentName name)
	    {
	        // Clears cacheServiceConnected and playlistTask; audioCacheService keeps its reference.
	        activity.cacheServiceConnected = false;
	        activity.playlistTask = null;
	    }

	    private final Audio63348 activity;
	
}
