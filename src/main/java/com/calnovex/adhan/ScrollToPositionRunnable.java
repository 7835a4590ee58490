package com.calnovex.adhan;

import android.widget.ScrollView;

/**
 * Scrolls the view to the saved track info scroll position.
 */
final class ScrollToPositionRunnable implements Runnable {
    final Audio63355 audio;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio63355 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    /**
     * Restores the saved vertical offset. The horizontal offset is always set to 0.
     */
    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
