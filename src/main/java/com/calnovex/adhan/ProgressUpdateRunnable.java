/*
 * Refreshes the player's seek bar and elapsed-time text from the audio service position, and
 * reposts itself every second while playback continues.
 */
package com.calnovex.adhan;

final class ProgressUpdateRunnable implements Runnable {

  final Audio63349 player;

  ProgressUpdateRunnable(Audio63349 activity) {
    player = activity;
  }

  @Override
  public final void run() {
    if (player.audioService != null) {
      if (player.seekBar != null) {
        int pos = player.audioService.getPosition();
        // A position of -1 is still passed to the bar, but the text shows "0:00".
        if (pos != -1) {
          player.seekBar.setProgress(pos);
          player.setCurrentTimeText(TimeFormat.format(pos));
        } else {
          player.seekBar.setProgress(pos);
          player.setCurrentTimeText("0:00");
        }
        // Once playback stops, the loop ends until something posts this runnable again.
        if (player.audioService.isPlaying()) {
          player.seekBar.postDelayed(player.progressUpdater, 1000);
        }
      } else {
        // Without a seek bar nothing is reposted.
      }
    }
  }
}
