/*
 * Handles the cancel of dialog 3, the dialog StreamInfoCallback also removes when stats arrive.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {

	final Audio63346 activity;

	ProgressCancelListener(final Audio63346 activity) {
		this.activity = activity;
	}

	/**
	 * Cancels trackInfoTask and closes dialog 3. With no task pending, cancelling does nothing.
	 */
	@Override
	public final void onCancel(final DialogInterface dialog) {
		// cancel(true) may interrupt the running task. The two fields are then cleared so the
		// screen no longer holds the task or the item it was fetching for.
		if (this.activity.trackInfoTask != null) {
			this.activity.trackInfoTask.cancel(true);
			this.activity.gettingTrackInfoItem = null;
			this.activity.trackInfoTask = null;
			this.activity.removeDialog(3);
		}
	}
}
