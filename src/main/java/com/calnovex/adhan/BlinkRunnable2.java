package com.calnovex.adhan;

import android.view.View;

/**
 * Each run toggles the time view once. It does not reschedule itself, so the caller must post it
 * repeatedly.
 */
final class BlinkRunnable2 implements Runnable {

  final Audio63349 player;

  BlinkRunnable2(Audio63349 activity) {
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
