/*
 * Saved caches store states by constant name, so renaming a constant breaks reading older files.
 */
package com.calnovex.adhan;

/**
 * The state of one cache entry: its download, and the playback of the cached track.
 */
public enum CacheState {
	NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
}
