/*
 * Takes the cache service from the binder on connect, stores it on Audio63357 and at once queues
 * the load of that activity's cache data. On disconnect only the activity's flag and listTask are
 * reset.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63357 to AudioCacheService. cacheServiceBound tracks the binding, and this activity's own
 * cache file is queued on connect.
 */
final class Audio63357CacheConnection implements ServiceConnection {
    final Audio63357 audio;

    Audio63357CacheConnection(Audio63357 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or these casts fail.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder)service).getService();
        audio.cacheServiceBound = true;
        audio.audioCacheService.queueLoad("Audio63357_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        audio.cacheServiceBound = false;
        // audioCacheService itself stays set after a disconnect; only the bound flag and listTask
        // are cleared.
        audio.listTask = null;
    }
}
