/*
 * Connection callbacks that give an Audio63355 its bound cache service, mark it bound and queue a
 * load of its cache file. On disconnect, the bound flag and playlistTask are both cleared.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds Audio63355 to AudioCacheService via ServiceBinder.
 */
final class CacheConnection implements ServiceConnection {
    final Audio63355 audio;

    CacheConnection(Audio63355 audio) {
        this.audio = audio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The cast assumes the binder is a ServiceBinder that returns an AudioCacheService; any
        // other binder throws ClassCastException.
        audio.audioCacheService = (AudioCacheService) ((ServiceBinder)service).getService();
        audio.cacheServiceBound = true;
        audio.audioCacheService.queueLoad("Audio63355_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // The flag is cleared before the pending task is released.
        audio.cacheServiceBound = false;
        audio.playlistTask = null;
    }
}
