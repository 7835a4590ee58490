/*
 * Writes a cache map to app-private storage off the main thread and reports back by broadcast.
 * AudioCacheSaverReceiver matches that broadcast to the save AudioCacheService is waiting on.
 */
package com.calnovex.adhan;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * IntentService that writes the AUDIO_CACHE extra to the app-private file FILENAME on its worker
 * thread and broadcasts SAVED or ERROR with that file name.
 */
public class AudioCacheSaver extends IntentService {

	public static final String BROADCAST_SAVED = "com.calnovex.adhan.AudioCacheSaver.broadcast.SAVED";

	public static final String BROADCAST_ERROR = "com.calnovex.adhan.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra("com.calnovex.adhan.extra.AUDIO_CACHE");
		// Starts as ERROR, so a request without a map reports ERROR and only a finished write
		// reports SAVED.
		String action = BROADCAST_ERROR;
		if (cache != null) {
			try {
				// MODE_PRIVATE replaces the whole file, so afterwards it holds only the map just
				// sent.
				ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE));
				try {
					// Only the items map is written, the same object type that AudioCacheLoader
					// reads back.
					out.writeObject(cache.items);
				} finally {
					out.close();
				}
				action = BROADCAST_SAVED;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(broadcast);
	}
}
