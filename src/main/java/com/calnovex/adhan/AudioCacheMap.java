/*
 * Holds cache entries in a HashMap keyed by source URI. An entry is created on its first write,
 * and a read of an unknown URI gets a fresh empty entry. Status writes tell the listener only on a
 * real change. resolvePath picks a download path in the cache directory that no existing file and
 * no other entry uses.
 */
package com.calnovex.adhan;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;

/**
 * The audio cache as a map from URI to CacheItem. It travels to the saver and back from the loader
 * as a Parcelable; the listener stays behind.
 */
public final class AudioCacheMap implements AudioCacheStore, Parcelable {

	/**
	 * The shared empty cache, told apart by identity.
	 */
	public static final AudioCacheMap NULLCACHE = new AudioCacheMap();

	/**
	 * Package-private so the loader and saver can read and replace it directly; replacing it keeps
	 * the current listener.
	 */
	HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	private CacheListener listener;

	/**
	 * Every setter goes through this, so writing to an unknown URI adds it.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The fallback is not stored, so changes made to it are lost; write through the setters
		// instead.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.calnovex.adhan/cache").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		entry(fromUri).progress = progress;
	}

	@Override
	public void setProgressStatus(String fromUri, int progress, CacheState status) {
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheState status) {
		CacheItem item = entry(fromUri);
		// Comparing first means setting the same state again makes no callback.
		if (item.state != status) {
			item.state = status;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public void setPlayable(String fromUri, boolean playable) {
		entry(fromUri).playable = playable;
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		return getItem(fromUri).isPlayable();
	}

	@Override
	public CacheState getStatus(String fromUri) {
		return getItem(fromUri).getState();
	}

	@Override
	public String getPath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public String getFileName(String fromUri) {
		return new File(getPath(fromUri)).getName();
	}

	@Override
	public String resolvePath(String fromUri) {
		// A URI whose last segment is fajr.mp3 gives fajr.mp3; a URI with no last segment falls
		// back to audio.
		String name = Uri.parse(fromUri).getLastPathSegment();
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		String path = new File(getCacheDirPath(), name).getPath();
		// If fajr.mp3 is on disk or held by an entry, this tries 1_fajr.mp3, then 2_fajr.mp3, and
		// so on; the prefix always builds on the bare name.
		for (int i = 1; new File(path).exists() || isPathTaken(path); i++) {
			path = new File(getCacheDirPath(), i + "_" + name).getPath();
		}
		return path;
	}

	private boolean isPathTaken(String path) {
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setFilePath(String fromUri, String filePath) {
		entry(fromUri).path = filePath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the map is written, so the listener is not carried along.
		out.writeSerializable(items);
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		@SuppressWarnings("unchecked")
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			map.items = (HashMap<String, CacheItem>) in.readSerializable();
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
