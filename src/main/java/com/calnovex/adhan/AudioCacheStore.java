/*
 * The interface that callers of the cache work through. AudioCacheMap implements it over a
 * HashMap, and that map is also what the loader and saver move to and from storage.
 */
package com.calnovex.adhan;

/**
 * The audio cache: entries kept under the URI they are downloaded from. Setters create the entry
 * when it is not there yet.
 */
public interface AudioCacheStore {

	/** The entry, or an empty one if there is none. */
	CacheItem getItem(String fromUri);

	/** The directory that downloads go into. */
	String getCacheDirPath();

	/**
	 * In AudioCacheMap, each call replaces the previous listener.
	 */
	void setListener(CacheListener listener);

	/** Sets the saved play position. */
	void setProgress(String fromUri, int progress);

	/**
	 * Sets the position first and then the state, so the listener already sees the new position
	 * when it is called.
	 */
	void setProgressStatus(String fromUri, int progress, CacheState status);

	/**
	 * The listener is called only when the state actually changes.
	 */
	void setStatus(String fromUri, CacheState status);

	void setPlayable(String fromUri, boolean playable);

	/**
	 * Unlike getItem, this tells whether an entry exists at all.
	 */
	boolean contains(String fromUri);

	/** True if the entry's copy has been downloaded and not deleted since. */
	boolean isCached(String fromUri);

	CacheState getStatus(String fromUri);

	/** The path of the entry's file, or "". */
	String getPath(String fromUri);

	/** The name of the entry's file, or "". */
	String getFileName(String fromUri);

	/** A path in the cache directory, named after the URI, that no file uses yet. */
	String resolvePath(String fromUri);

	void setFilePath(String fromUri, String filePath);
}
