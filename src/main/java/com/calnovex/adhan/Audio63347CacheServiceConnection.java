package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63347CacheServiceConnection
implements ServiceConnection
{

	         Audio63347CacheServiceConnection(Audio63347 audio63347)
	{
	        super();
	        activity = audio63347;
	    }

	    /**
	     * Stores the cache service and immediately queues loading of "Audio63347_cache.dat".
	     */
	    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	    {
	        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
	        activity.cacheServiceConnected = true;
	        activity.audioCacheService.queueLoad("Audio63347_cache.dat");
	    }

	    public final void onServiceDisconnected(ComponentName componentname)
	    {
	        // Clears the flag and the pending load task; audioCacheService keeps its reference.
	        activity.cacheServiceConnected = false;
	        activity.playlistLoadTask = null;
	    }

	    private final Audio63347 activity;
	
}
