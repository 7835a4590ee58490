/*
 * Ties the cache service's lifecycle to the player activity. On connect it stores the service
 * taken from the binder, marks it connected and queues a cache load. On disconnect it clears the
 * flag and the playlist task.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Tracks whether the cache service is bound.
 */
final class Audio63349CacheServiceConnection implements ServiceConnection {

  final Audio63349 player;

  Audio63349CacheServiceConnection(Audio63349 activity) {
    player = activity;
  }

  @Override
  public final void onServiceConnected(ComponentName className,
      IBinder service) {
    // The binder must be a ServiceBinder whose getService returns an AudioCacheService, or these
    // casts throw.
    player.audioCacheService = (AudioCacheService)
        ((ServiceBinder) service).getService();
    player.cacheServiceConnected = true;
    // A load is queued right after binding, from this fixed file name.
    player.audioCacheService.queueLoad("Audio63349_cache.dat");
  }

  @Override
  public final void onServiceDisconnected(ComponentName className) {
    player.cacheServiceConnected = false;
    // cacheServiceConnected is cleared before playlistTask is.
    player.playlistTask = null;
  }
}
