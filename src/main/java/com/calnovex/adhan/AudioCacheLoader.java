/*
 * Reads a serialized cache map from app-private storage off the main thread and reports the result
 * by broadcast. AudioCacheLoaderReceiver picks the broadcast up and installs the map in
 * AudioCacheService. The file name comes from the request and goes back in the broadcast, so the
 * receiver can drop results for a file it no longer waits on.
 */
package com.calnovex.adhan;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * IntentService that reads the app-private file FILENAME on its worker thread and broadcasts LOADED
 * with the cache as the AUDIO_CACHE extra, or ERROR. A file not written yet loads as an empty cache,
 * so that the service saves to it from then on.
 */
public class AudioCacheLoader extends IntentService {

	public static final String BROADCAST_LOADED = "com.calnovex.adhan.AudioCacheLoader.broadcast.LOADED";

	public static final String BROADCAST_ERROR = "com.calnovex.adhan.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onHandleIntent(Intent intent) {
		// With no request there is no file name to report, so nothing is broadcast.
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = new AudioCacheMap();
		// Starts as LOADED and only a read or class error turns it into ERROR, so a missing file
		// still reports LOADED with the empty map.
		String action = BROADCAST_LOADED;
		try {
			ObjectInputStream in = new ObjectInputStream(openFileInput(fileName));
			try {
				cache.items = (HashMap<String, CacheItem>) in.readObject();
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// Nothing saved under this name yet: the empty cache
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			action = BROADCAST_ERROR;
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		// Attached on ERROR too, and then it holds the empty map.
		broadcast.putExtra("com.calnovex.adhan.extra.AUDIO_CACHE", cache);
		sendBroadcast(broadcast);
	}
}
