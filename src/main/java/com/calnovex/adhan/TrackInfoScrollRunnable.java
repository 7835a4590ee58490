/*
 * Scrolls the given ScrollView to trackInfoScrollY on Audio63344. The value is read when the
 * runnable runs, not when it is made.
 */
package com.calnovex.adhan;

import android.widget.ScrollView;

/**
 * Restores the saved vertical scroll; horizontal scroll always goes to 0.
 */
final class TrackInfoScrollRunnable implements Runnable {
    final Audio63344 audio;
    final ScrollView scrollView;
    TrackInfoScrollRunnable(Audio63344 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
