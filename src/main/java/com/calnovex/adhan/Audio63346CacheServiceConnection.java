/*
 * Stores the bound AudioCacheService, flags it bound and queues a load of the cache file. On
 * disconnect it clears the bound flag and the pending task but keeps the service reference.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the cache service and queues a load of cache state from Audio63346_cache.dat.
 */
final class Audio63346CacheServiceConnection implements ServiceConnection {

	final Audio63346 activity;

	Audio63346CacheServiceConnection(final Audio63346 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(final ComponentName name, final IBinder service) {
		this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
		this.activity.audioCacheBound = true;
		// Queued on every connection, so each rebind queues another load.
		this.activity.audioCacheService.queueLoad("Audio63346_cache.dat");
	}

	@Override
	public final void onServiceDisconnected(final ComponentName name) {
		this.activity.audioCacheBound = false;
		this.activity.pendingTask = null;
	}
}
