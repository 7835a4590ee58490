/*
 * Restores the saved trackInfoScrollY in the given ScrollView, always at horizontal offset 0.
 */
package com.calnovex.adhan;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {

	final Audio63340 activity;
	final ScrollView view;

	ScrollRunnable(final Audio63340 activity, final ScrollView view) {
		this.activity = activity;
		this.view = view;
	}

	@Override
	public final void run() {
		this.view.scrollTo(0, this.activity.trackInfoScrollY);
	}
}
