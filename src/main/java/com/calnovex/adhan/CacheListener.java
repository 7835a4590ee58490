/*
 * Set with setListener; AudioCacheMap calls it from setStatus, on the caller's thread.
 */
package com.calnovex.adhan;

/**
 * Told by an AudioCacheStore when an entry's state changes.
 */
public interface CacheListener {

	void onStatusChanged(String fromUri, CacheState status);
}
