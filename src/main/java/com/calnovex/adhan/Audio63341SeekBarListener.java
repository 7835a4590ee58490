/*
 * Seek bar listener for Audio63341. It turns user drags into audioService.seekTo calls and keeps
 * the elapsed-time label in step with the thumb. Touch start and stop need no handling.
 */
package com.calnovex.adhan;

import android.widget.SeekBar;

final class Audio63341SeekBarListener implements SeekBar.OnSeekBarChangeListener {

	final Audio63341 activity;

	Audio63341SeekBarListener(final Audio63341 activity) {
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
		// Only user drags act here. Programmatic progress changes are ignored.
		if (fromUser && this.activity.audioService != null) {
			// The time label follows the drag for any playlist, but the seek happens only for this
			// one.
			if (this.activity.isPlayingPlaylist()) {
				this.activity.audioService.seekTo(progress);
			}
			// The label is formatted from the same progress value that the seek uses.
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
