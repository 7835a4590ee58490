/*
 * Connection callbacks that store the bound cache service on the Audio63341 activity and set
 * cacheServiceBound. On disconnect, the flag drops and the activity's listHolder is cleared.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the cache service and queues a load of cache state from Audio63341_cache.dat.
 */
final class Audio63341CacheServiceConnection implements ServiceConnection {

	final Audio63341 activity;

	Audio63341CacheServiceConnection(final Audio63341 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		this.activity.cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		this.activity.cacheServiceBound = true;
		// queueLoad goes through the field assigned two lines above, so the assignment must come
		// first.
		this.activity.cacheService.queueLoad("Audio63341_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		this.activity.cacheServiceBound = false;
		this.activity.listHolder = null;
	}
}
