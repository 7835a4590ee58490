/*
 * Runnable that applies the activity's saved vertical scroll offset to a given ScrollView, reading
 * trackInfoScrollY when it runs, not when it is built.
 */
package com.calnovex.adhan;

import android.widget.ScrollView;

/**
 * Scrolls the track info view of Audio63357 back to the saved trackInfoScrollY; x is always 0.
 */
final class Audio63357ScrollToPosition implements Runnable {
    final Audio63357 audio;
    final ScrollView scrollView;

    Audio63357ScrollToPosition(Audio63357 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
