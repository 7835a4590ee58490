/*
 * Sets showingTrackInfo on Audio63346 to false on any click, whatever the which argument. It pairs
 * with TrackInfoCancelListener, which does the same on cancel.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track info dialog's button is clicked.
 */
final class TrackInfoPositiveListener implements DialogInterface.OnClickListener {

	final Audio63346 activity;

	TrackInfoPositiveListener(final Audio63346 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		this.activity.showingTrackInfo = false;
	}
}
