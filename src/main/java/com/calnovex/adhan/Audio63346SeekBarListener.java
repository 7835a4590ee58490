/*
 * Seeks the bound audio service when the user drags the Audio63346 seek bar and keeps the time
 * label in step. Touch start and stop do nothing.
 */
package com.calnovex.adhan;

import android.widget.SeekBar;

final class Audio63346SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final Audio63346 activity;

	Audio63346SeekBarListener(final Audio63346 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		// Only user drags act here. The time label follows the drag for any playlist, but the seek
		// happens only for this one.
		if (fromUser && this.activity.audioService != null) {
			if (this.activity.isPlaylistActive()) {
				// progress goes to seekTo unchanged, in the same units as the bar's value.
				this.activity.audioService.seekTo(progress);
			}
			this.activity.setCurrentTime(TimeFormat.format(progress));
		}
	}

	@Override
	public final void onStartTrackingTouch(final SeekBar seekBar) {
	}

	@Override
	public final void onStopTrackingTouch(final SeekBar seekBar) {
	}
}
