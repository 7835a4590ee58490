/*
 * Binds Audio63347 to its cache service. On connect it records the service and starts loading the
 * stored cache file. On disconnect it drops the connected flag and forgets the pending playlist
 * load task.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63347CacheServiceConnection
implements ServiceConnection
{

	         Audio63347CacheServiceConnection(Audio63347 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    /**
	     * Stores the cache service and immediately queues loading of "Audio63347_cache.dat".
	     */
	    public final void onServiceConnected(ComponentName name, IBinder service)
	    {
	        // The binder must be a ServiceBinder that wraps an AudioCacheService, otherwise this
	        // cast throws ClassCastException.
	        activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
	        activity.cacheServiceConnected = true;
	        activity.audioCacheService.queueLoad("Audio63347_cache.dat");
	    }

	    public final void onServiceDisconnected(ComponentName name)
	    {
	        // Clears the flag and the pending load task; audioCacheService keeps its reference.
	        activity.cacheServiceConnected = false;
	        activity.playlistLoadTask = null;
	    }

	    private final Audio63347 activity;
	
}
