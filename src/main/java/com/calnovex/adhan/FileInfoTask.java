/*
 * Runs MediaMetadataRetriever against a path on a background thread and delivers the tags on the
 * UI thread, unless cancel() was called first.
 */
package com.calnovex.adhan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a track file, given by its path, and hands them to the listener;
 * AudioMetadata.empty() when the file can't be read. The tags are read as MetadataLoaderTask reads
 * an asset's.
 */
final class FileInfoTask extends AsyncTask<String, Void, AudioMetadata> implements CancellableTask {

	private TrackInfoListener listener;

	FileInfoTask(TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCancelled() {
		// Dropping the listener stops a late result from reaching a caller that cancelled.
		listener = null;
	}

	@Override
	protected AudioMetadata doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only paths[0] is read. A path the retriever can't open throws a RuntimeException,
			// which is caught below.
			retriever.setDataSource(paths[0]);
			return MetadataLoaderTask.readTags(retriever);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return AudioMetadata.empty();
		} finally {
			try {
				// The retriever is released on both the success and the failure path, so its
				// resources are freed.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(AudioMetadata metadata) {
		// Both are checked, since onCancelled clears the listener.
		if (!isCancelled() && listener != null) {
			listener.onTrackInfo(metadata);
		}
	}
}
