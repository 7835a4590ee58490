/*
 * Hands a queued start to the starting activity's UI thread, and prepare has nothing to set up.
 */
package com.calnovex.adhan;

import android.app.Activity;

/**
 * Runs the activity starts that ActivityLauncher queues, on the UI thread of the starting
 * activity.
 */
final class ActivityTransition {

	/**
	 * Called before a start is queued. No transition animation is kept between starts, so there
	 * is nothing to reset.
	 */
	static void prepare() {
	}

	static void start(Activity activity, PendingActivityStart pendingStart) {
		// runOnUiThread runs the start at once when called on the UI thread, and otherwise posts
		// it to that thread's queue.
		activity.runOnUiThread(pendingStart);
	}
}
