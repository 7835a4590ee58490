/*
 * Serializable record that AudioCacheMap stores and changes through its package-private fields.
 * The loader and saver read and write it along with the rest of the map.
 */
package com.calnovex.adhan;

import java.io.Serializable;

/**
 * One cache entry, kept under the URI it is downloaded from: the path of its file, its state, the
 * saved play position and whether the cached copy can be played.
 */
public final class CacheItem implements Serializable {

	/**
	 * Fixed, so saved caches keep reading after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	String path = "";
	CacheState state = CacheState.NONE;
	int progress;
	boolean playable;

	/**
	 * A new entry with no file, in state NONE.
	 */
	public static CacheItem empty() {
		// A new object on each call, so changing it affects nothing else.
		return new CacheItem();
	}

	public CacheState getState() {
		return state;
	}

	/**
	 * True while the downloaded copy is there to be played. Set when the download completes,
	 * cleared when the copy is deleted.
	 */
	public boolean isPlayable() {
		return playable;
	}
}
