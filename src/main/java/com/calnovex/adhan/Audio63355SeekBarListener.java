/*
 * Seek bar listener that turns the user's drags into seeks on the activity's audio service and
 * keeps the shown time in step with the thumb.
 */
package com.calnovex.adhan;

import android.widget.SeekBar;

/**
 * Handles playback seeking and current time label updates.
 */
final class Audio63355SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63355 audio;

    Audio63355SeekBarListener(Audio63355 audio) {
        this.audio = audio;
    }

    /**
     * Only user drags act, so setProgress calls from the progress updater never seek. The time
     * label follows the drag even when no seek is made.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            // When isPlayingPlaylist is false the drag updates only the label; playback stays
            // where it was.
            if (audio.isPlayingPlaylist()) {
                // progress goes to seekTo unchanged, the same value TimeFormat.format turns into
                // the label.
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTime(TimeFormat.format(progress));
        }
    }

    /**
     * Touch start and stop need no handling, since each progress change already seeks.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
