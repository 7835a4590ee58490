/*
 * Resets showingTrackInfo on Audio63346 when the dialog is cancelled by back or an outside touch;
 * TrackInfoPositiveListener clears the same field on a button click.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Clears showingTrackInfo when the track info dialog is cancelled.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	final Audio63346 activity;

	TrackInfoCancelListener(final Audio63346 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}
}
