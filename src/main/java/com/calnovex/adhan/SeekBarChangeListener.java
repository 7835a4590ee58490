/*
 * Seeks the audio service when the user drags the seek bar, and shows the dragged-to time as
 * elapsed text.
 */
package com.calnovex.adhan;

import android.widget.SeekBar;

final class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

  final Audio63349 player;

  SeekBarChangeListener(Audio63349 activity) {
    player = activity;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress,
      boolean fromUser) {
    // Ignores progress set by code, such as the ticker's updates, so those never turn into seeks.
    if (fromUser && player.audioService != null) {
      if (player.isPlayingPlaylist()) {
        player.audioService.seekTo(progress);
      }
      // The text follows the drag even when no seek happens.
      player.setCurrentTimeText(TimeFormat.format(progress));
    }
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar) {
  }
}
