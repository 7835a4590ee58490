package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63342 to the cache service and keeps cacheServiceBound in step with the binding.
 */
final class Audio63342CacheConnection implements ServiceConnection {
    final Audio63342 audio;
    Audio63342CacheConnection(Audio63342 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The service is stored and flagged before the cache file load is queued.
        ServiceBinder binder = (ServiceBinder) service;
        audio.cacheService = (AudioCacheService) binder.getService();
        audio.cacheServiceBound = true;
        audio.cacheService.queueLoad("Audio63342_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Flag cleared before the pending task is released.
        audio.cacheServiceBound = false;
        audio.playlistTask = null;
    }
}
