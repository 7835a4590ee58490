package com.calnovex.adhan;

import android.view.View;

/**
 * Each run flips currentTimeView between visible and invisible, using blinkOn as the
 * toggle. Without the view it does nothing.
 */
final class BlinkRunnable implements Runnable {

	final Audio63341 activity;

	BlinkRunnable(final Audio63341 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (this.activity.currentTimeView != null) {
			if (this.activity.blinkOn) {
				this.activity.currentTimeView.setVisibility(View.VISIBLE);
			} else {
				this.activity.currentTimeView.setVisibility(View.INVISIBLE);
			}
			this.activity.blinkOn = !this.activity.blinkOn;
		}
	}
}
