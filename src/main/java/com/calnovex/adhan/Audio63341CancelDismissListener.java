/*
 * Works alongside Audio63341ClickDismissListener, so that cancelling the dialog and clicking any
 * of its buttons reset the same showingTrackInfo flag.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the attached dialog is cancelled.
 */
final class Audio63341CancelDismissListener implements DialogInterface.OnCancelListener {

	final Audio63341 activity;

	Audio63341CancelDismissListener(final Audio63341 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
