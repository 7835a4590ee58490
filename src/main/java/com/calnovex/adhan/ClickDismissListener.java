/*
 * Clears showingTrackInfo on any button click of the attached dialog; the which argument is
 * ignored.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class ClickDismissListener implements DialogInterface.OnClickListener {

	final Audio63340 activity;

	ClickDismissListener(final Audio63340 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.activity.showingTrackInfo = false;
	}
}
