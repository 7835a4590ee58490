/*
 * Click listener that only resets the activity's showingTrackInfo flag. It holds no other state
 * and does not dismiss the dialog itself.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo on any button click, whatever the value of which.
 */
final class Audio63341ClickDismissListener implements DialogInterface.OnClickListener {

	final Audio63341 activity;

	Audio63341ClickDismissListener(final Audio63341 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.activity.showingTrackInfo = false;
	}
}
