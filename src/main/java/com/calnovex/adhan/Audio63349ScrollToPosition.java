/*
 * Restores the track-info scroll view to the vertical offset in the player's trackInfoScrollY,
 * read when the runnable runs rather than when it is created.
 */
package com.calnovex.adhan;

import android.widget.ScrollView;

/**
 * Scrolls back to the saved trackInfoScrollY; x is always 0.
 */
final class Audio63349ScrollToPosition implements Runnable {

  final Audio63349 player;
  final ScrollView scrollView;

  Audio63349ScrollToPosition(Audio63349 playerActivity,
                       ScrollView scrollView) {
    this.player = playerActivity;
    this.scrollView = scrollView;
  }

  @Override
  public final void run() {
    scrollView.scrollTo(0, player.trackInfoScrollY);
  }
}
