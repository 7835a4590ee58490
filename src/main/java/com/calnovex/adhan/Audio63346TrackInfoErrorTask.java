/*
 * Runnable that reports a failed track-info fetch for Audio63346. It holds only the activity,
 * which serves both as the owner of dialog 3 and as the context for the toast.
 */
package com.calnovex.adhan;

import android.widget.Toast;

/**
 * Closes dialog 3, then reports the failure in a long toast.
 */
final class Audio63346TrackInfoErrorTask implements Runnable {

	final Audio63346 activity;

	Audio63346TrackInfoErrorTask(final Audio63346 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
