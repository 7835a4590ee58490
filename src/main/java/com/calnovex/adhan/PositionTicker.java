/*
 * Posts itself on a main-looper Handler. start() clears any pending post and schedules the first
 * run 500 ms later. Each run calls the task and then schedules the next, until stop() removes the
 * pending post.
 */
package com.calnovex.adhan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(), e.g. the blinking
 * of the current time.
 */
final class PositionTicker implements Runnable {

	static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;

	PositionTicker(Runnable task) {
		this.task = task;
	}

	/**
	 * Starts ticking, or restarts the interval if already started.
	 */
	void start() {
		handler.removeCallbacks(this);
		handler.postDelayed(this, INTERVAL_MILLIS);
	}

	void stop() {
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		task.run();
		handler.postDelayed(this, INTERVAL_MILLIS);
	}
}
