/*
 * Copies the service's position into the seek bar and the current-time label. While the service is
 * still playing, it posts activity.seekUpdater on the seek bar again after one second.
 */
package com.calnovex.adhan;

/**
 * Updates the seek bar and time label. It reposts itself every 1000 ms only while playing, so
 * stopping or pausing ends the loop.
 */
final class SeekUpdateRunnable implements Runnable {

	final Audio63346 activity;

	SeekUpdateRunnable(final Audio63346 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Before the service is bound or the seek bar exists, nothing is updated and nothing is
		// reposted.
		if (this.activity.audioService != null && this.activity.seekBar != null) {
			final int positionMs = this.activity.audioService.getPosition();
			// A position of -1 shows 0:00 rather than a formatted time.
			this.activity.seekBar.setProgress(positionMs);
			this.activity.setCurrentTime(positionMs != -1 ? TimeFormat.format(positionMs) : "0:00");
			if (this.activity.audioService.isPlaying()) {
				this.activity.seekBar.postDelayed(this.activity.seekUpdater, 1000L);
			}
		}
	}
}
