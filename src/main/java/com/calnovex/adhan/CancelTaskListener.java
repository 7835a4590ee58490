/*
 * On cancel of the attached dialog, cancels any trackInfoTask, clears the pending item and task
 * reference, and removes PROGRESS_DIALOG. With no task set, it does nothing.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {

	final Audio63340 activity;

	CancelTaskListener(final Audio63340 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (this.activity.trackInfoTask != null) {
			this.activity.trackInfoTask.cancel(true);
			this.activity.pendingTrackInfoItem = null;
			this.activity.trackInfoTask = null;
			this.activity.removeDialog(Audio63340.PROGRESS_DIALOG);
		}
	}
}
