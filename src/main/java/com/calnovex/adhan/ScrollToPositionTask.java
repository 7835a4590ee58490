/*
 * Scrolls the given ScrollView to x 0 and to Audio63342's trackInfoScrollY, which is read when the
 * task runs rather than when it is built.
 */
package com.calnovex.adhan;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final Audio63342 audio;
    final ScrollView scrollView;
    ScrollToPositionTask(Audio63342 audio, ScrollView scrollView) {
        this.audio = audio;
        this.scrollView = scrollView;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, audio.trackInfoScrollY);
    }
}
