/*
 * Copies the service position into the seek bar and time label, then reposts every 1000 ms only
 * while the service reports playing. Once playback stops, the loop ends until something posts it
 * again.
 */
package com.calnovex.adhan;

final class ProgressRunnable implements Runnable {

	final Audio63341 activity;

	ProgressRunnable(final Audio63341 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (this.activity.audioService != null) {
			if (this.activity.seekBar != null) {
				final int positionMs = this.activity.audioService.getPosition();
				// A position of -1 means none is available. The bar still receives -1, and the
				// label shows 0:00.
				if (positionMs != -1) {
					this.activity.seekBar.setProgress(positionMs);
					this.activity.setCurrentTime(TimeFormat.format(positionMs));
				} else {
					this.activity.seekBar.setProgress(positionMs);
					this.activity.setCurrentTime("0:00");
				}
				if (this.activity.audioService.isPlaying()) {
					// This reposts the activity's progressRunnable field, not necessarily this
					// instance.
					this.activity.seekBar.postDelayed(this.activity.progressRunnable, 1000L);
				}
			}
		}
	}
}
