/*
 * AsyncTask for a single path: only paths[0] is used, and the boolean result goes straight to the
 * callback on the UI thread.
 */
package com.calnovex.adhan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the UI thread and tells its callback whether the file is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		File file = new File(paths[0]);
		// A file that was already missing counts as deleted, so its entry is still reset.
		return file.delete() || !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onFileDeleted(deleted);
	}
}
