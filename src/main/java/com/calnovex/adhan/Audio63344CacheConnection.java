package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63344 to the cache service and keeps cacheServiceBound in step with the binding.
 */
final class Audio63344CacheConnection implements ServiceConnection {
    final Audio63344 audio;
    Audio63344CacheConnection(Audio63344 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The service is stored and flagged before the cache file load is queued.
        ServiceBinder binder = (ServiceBinder) service;
        audio.audioCacheService = (AudioCacheService) binder.getService();
        audio.cacheServiceBound = true;
        audio.audioCacheService.queueLoad("Audio63344_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Flag cleared before the pending loader is released.
        audio.cacheServiceBound = false;
        audio.pendingLoader = null;
    }
}
