/*
 * Binds the activity to the audio cache service: on connect it stores the service, sets the bound
 * flag and queues loading the activity's cache file; on disconnect it clears the flag.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection implements ServiceConnection {
    final Audio63340 activity;

    CacheServiceConnection(Audio63340 activity) {
        this.activity = activity;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder holding an AudioCacheService, or the casts throw.
        this.activity.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        this.activity.cacheServiceBound = true;
        this.activity.audioCacheService.queueLoad("Audio63340_cache.dat");
    }

    public final void onServiceDisconnected(ComponentName name) {
        this.activity.cacheServiceBound = false;
        // Disconnecting also drops the pending load task.
        this.activity.pendingLoadTask = null;
    }
}
