package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio63348CacheServiceConnection
implements ServiceConnection
{

	         Audio63348CacheServiceConnection(Audio63348 audio63348)
	{
	        super();
	        activity = audio63348;
	    }

	    /**
	     * Stores the cache service and immediately queues loading of "Audio63348_cache.dat".
	     */
	    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	    {
	        activity.audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).getService();
	        activity.cacheServiceConnected = true;
	        activity.audioCacheService.queueLoad("Audio63348_cache.dat");
	    }

	    public final void onServiceDisconnected(ComponentName componentname)
	    {
	        // Clears cacheServiceConnected and playlistTask; audioCacheService keeps its reference.
	        activity.cacheServiceConnected = false;
	        activity.playlistTask = null;
	    }

	    private final Audio63348 activity;
	
}
