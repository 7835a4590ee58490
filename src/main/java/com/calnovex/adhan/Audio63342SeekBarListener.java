/*
 * Applies user drags of the seek bar: the service seeks only while isPlayingPlaylist is true, but
 * the time text follows the thumb either way. Progress changes not made by the user are ignored,
 * and touch start and stop need no handling.
 */
package com.calnovex.adhan;

import android.widget.SeekBar;

final class Audio63342SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final Audio63342 audio;
    Audio63342SeekBarListener(Audio63342 audio) {
        this.audio = audio;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audio.audioService != null) {
            if (audio.isPlayingPlaylist()) {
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
