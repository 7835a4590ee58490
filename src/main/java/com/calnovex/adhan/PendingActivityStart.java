/*
 * Wraps an activity and an intent in a Runnable, so the start can be handed to a handler or
 * executor and run later.
 */
package com.calnovex.adhan;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity start waiting to run: starts the intent from the given activity.
 */
final class PendingActivityStart implements Runnable {

	private final Activity activity;
	private final Intent intent;

	PendingActivityStart(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
