/*
 * Reads trackInfoScrollY when it runs, not when it is built, so it applies whatever offset the
 * activity holds at that moment.
 */
package com.calnovex.adhan;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll offset. The horizontal offset is always reset to zero.
 */
final class Audio63341ScrollRunnable implements Runnable {

	final Audio63341 activity;
	final ScrollView view;

	Audio63341ScrollRunnable(final Audio63341 activity, final ScrollView view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void run() {
		this.view.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
