/*
 * Counterpart of ErrorToastRunnable for Audio63340: it removes PROGRESS_DIALOG, then shows a long
 * toast saying track info could not be fetched.
 */
package com.calnovex.adhan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio63340 activity;

	TrackInfoErrorRunnable(final Audio63340 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio63340.PROGRESS_DIALOG);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
