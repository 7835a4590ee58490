/*
 * Ties the seek bar to an Audio63344 screen's playback service. A user drag seeks only while that
 * screen's playlist is playing, and it moves the time label either way.
 */
package com.calnovex.adhan;

import android.widget.SeekBar;

/**
 * Acts only on user drags, so setProgress calls from the progress task are ignored.
 */
final class PlaybackSeekListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63344 audio;
    PlaybackSeekListener(Audio63344 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Nothing happens before audioService is set, not even the label update.
        if (fromUser && audio.audioService != null) {
            // Seeks only while this playlist is playing; otherwise just the time label follows the
            // drag.
            if (audio.isPlaylistPlaying()) {
                audio.audioService.seekTo(progress);
            }

            audio.setCurrentTimeText(TimeFormat.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) { }
}
