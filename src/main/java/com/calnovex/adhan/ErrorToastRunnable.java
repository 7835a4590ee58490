/*
 * Removes the WAITING_FOR_TRACK_INFO dialog, then shows a long toast reporting that track info
 * could not be fetched.
 */
package com.calnovex.adhan;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {

	final Audio63341 activity;

	ErrorToastRunnable(final Audio63341 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio63341.WAITING_FOR_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
