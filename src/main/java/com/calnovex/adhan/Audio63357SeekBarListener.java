/*
 * Seek bar listener that sends the user's drags to Audio63357's audio service as seeks and shows
 * the dragged position in the time label.
 */
package com.calnovex.adhan;

import android.widget.SeekBar;

/**
 * Handles playback seeking and current time label updates for Audio63357.
 */
final class Audio63357SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63357 audio;

    Audio63357SeekBarListener(Audio63357 audio) {
        this.audio = audio;
    }

    /**
     * Only user drags act, so setProgress calls from the progress updater never seek. The time
     * label follows the drag even when no seek is made.
     */
    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            // When isPlaylistPlaying is false only the label moves; playback stays where it was.
            if (audio.isPlaylistPlaying()) {
                // progress goes to seekTo unchanged, the same value TimeFormat.format turns into
                // the label.
                audio.audioService.seekTo(progress);
            }
            audio.setCurrentTimeText(TimeFormat.format(progress));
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
