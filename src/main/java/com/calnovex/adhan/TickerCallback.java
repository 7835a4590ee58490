/*
 * Reads blinkOn before flipping it, so a run with blinkOn true shows the view and the next run
 * hides it. Both fields belong to Audio63346.
 */
package com.calnovex.adhan;

import android.view.View;

/**
 * Each run flips timeCurrentView between visible and invisible, using blinkOn as the toggle.
 * Without the view it does nothing.
 */
final class TickerCallback implements Runnable {

	final Audio63346 activity;

	TickerCallback(final Audio63346 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (this.activity.timeCurrentView != null) {
			this.activity.timeCurrentView.setVisibility(this.activity.blinkOn ? View.VISIBLE : View.INVISIBLE);
			this.activity.blinkOn = !this.activity.blinkOn;
		}
	}
}
