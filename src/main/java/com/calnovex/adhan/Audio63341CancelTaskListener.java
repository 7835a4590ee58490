/*
 * Cancel listener for the Audio63341 WAITING_FOR_TRACK_INFO dialog. It stops the track info task,
 * allowing its thread to be interrupted, and clears the activity's pending track and task
 * references.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63341CancelTaskListener implements DialogInterface.OnCancelListener {

	final Audio63341 activity;

	Audio63341CancelTaskListener(final Audio63341 activity) {
		this.activity = activity;
	}

	/**
	 * Cancels trackInfoTask and closes dialog 3. With no task pending, cancelling does nothing.
	 */
	@Override
	public final void onCancel(final DialogInterface dialog) {
		if (this.activity.trackInfoTask != null) {
			this.activity.trackInfoTask.cancel(true);
			this.activity.pendingTrack = null;
			this.activity.trackInfoTask = null;
			this.activity.removeDialog(Audio63341.WAITING_FOR_TRACK_INFO);
		}
	}
}
