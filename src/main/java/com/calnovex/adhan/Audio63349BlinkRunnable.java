/*
 * Toggles the visibility of the player's current-time view on each run, with the activity's shared
 * blinkOn flag holding the phase. When that view is null, the run does nothing and the flag keeps
 * its value.
 */
package com.calnovex.adhan;

import android.view.View;

/**
 * Each run toggles the time view once. It does not reschedule itself, so the caller must post it
 * repeatedly.
 */
final class Audio63349BlinkRunnable implements Runnable {

  final Audio63349 player;

  Audio63349BlinkRunnable(Audio63349 activity) {
    player = activity;
  }

  @Override
  public final void run() {
    if (player.currentTimeView != null) {
      if (player.blinkOn) {
        player.currentTimeView.setVisibility(View.VISIBLE);
      } else {
        player.currentTimeView.setVisibility(View.INVISIBLE);
      }
      // The flag flips after use, so the next run shows the opposite state.
      player.blinkOn = !player.blinkOn;
    }
  }
}
