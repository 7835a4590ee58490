package com.calnovex.adhan;

import android.view.View;

/**
 * Each run flips timeCurrentView between visible and invisible, using ready as the toggle.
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
			this.activity.timeCurrentView.setVisibility(this.activity.ready ? View.VISIBLE : View.INVISIBLE);
			this.activity.ready = !this.activity.ready;
		}
	}
}
