/*
 * Fetches one remote audio file per queued intent over HTTP, checks the response code and content
 * type, streams the body to disk in 8 KB chunks, and reports each outcome as a broadcast keyed by
 * the source URI. A cancel request only adds the URI to the shared cancelled set, and the worker
 * thread checks that set between reads. The set is synchronized because onStartCommand runs on the
 * main thread while onHandleIntent runs on the worker.
 */
package com.calnovex.adhan;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * IntentService that downloads FROM_URI into TO_PATH, one request at a time on its worker thread,
 * and broadcasts DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A partial file is deleted. CANCEL
 * is acted on in onStartCommand, so that it reaches the download in progress.
 */
public class FileDownloader extends IntentService {

	public static final String ACTION_CANCEL = "com.calnovex.adhan.FileDownloader.action.CANCEL";

	public static final String BROADCAST_DOWNLOADING = "com.calnovex.adhan.FileDownloader.broadcast.DOWNLOADING";

	public static final String BROADCAST_DOWNLOADED = "com.calnovex.adhan.FileDownloader.broadcast.DOWNLOADED";

	public static final String BROADCAST_CANCELLED = "com.calnovex.adhan.FileDownloader.broadcast.CANCELLED";

	public static final String BROADCAST_ERROR = "com.calnovex.adhan.FileDownloader.broadcast.ERROR";

	public static final String EXTRA_ACCEPT_HEADER = "com.calnovex.adhan.extra.ACCEPT_HEADER";

	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.calnovex.adhan.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * A cancel for a URI whose download is still queued stays here until that download reads its
	 * first chunk, so the download stops at once.
	 */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// super.onStartCommand also queues a cancel intent to this worker; it was already handled,
		// so it is dropped here.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		File file = new File(toPath);

		Intent result = newBroadcast(BROADCAST_DOWNLOADING, fromUri);
		result.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		sendBroadcast(result);

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// Any code other than 200, such as 204 or 404, becomes an IOException so that it takes
			// the error path.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			// An HTML page in place of the track (an error or login page) is not cached.
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
			// The parameters are cut off before comparing, so "text/html; charset=UTF-8" matches
			// an entry of "text/html"; the comparison is case sensitive.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + type);
			}

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			boolean wasCancelled = false;
			try {
				byte[] buffer = new byte[8192];
				int count;
				// The chunk is read before the cancel check, so a chunk read together with a
				// cancel is not written; remove both tests and clears the flag in one step.
				while ((count = in.read(buffer)) != -1 && !(wasCancelled = cancelled.remove(fromUri))) {
					out.write(buffer, 0, count);
				}
			} finally {
				// Closing in finally releases the file even when a read fails, before the catch
				// below deletes it.
				out.close();
				in.close();
			}

			if (wasCancelled) {
				file.delete();
				sendBroadcast(newBroadcast(BROADCAST_CANCELLED, fromUri));
			} else {
				result = newBroadcast(BROADCAST_DOWNLOADED, fromUri);
				result.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
				// AUTOPLAY is passed on from the request, and is false when the request left it
				// out.
				result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
				sendBroadcast(result);
			}
		} catch (IOException e) {
			// The partial or empty file is removed, so an error does not leave a truncated track
			// at toPath.
			file.delete();
			result = newBroadcast(BROADCAST_ERROR, fromUri);
			result.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString());
			sendBroadcast(result);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// A cancel that came after the last read must not stop a later download of the same URI.
			cancelled.remove(fromUri);
		}
	}

	/**
	 * Every broadcast carries the default category and the source URI, which receivers use to find
	 * the entry.
	 */
	private static Intent newBroadcast(String action, String fromUri) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		return intent;
	}
}
