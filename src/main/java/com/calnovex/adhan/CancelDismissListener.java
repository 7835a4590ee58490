/*
 * Clears showingTrackInfo when the dialog this listener is attached to is cancelled.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class CancelDismissListener implements DialogInterface.OnCancelListener {

	final Audio63340 activity;

	CancelDismissListener(final Audio63340 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
