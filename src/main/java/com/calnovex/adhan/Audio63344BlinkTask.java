/*
 * Blinks Audio63344's current-time view: each run shows or hides it according to blinkOn, then
 * flips the flag, so successive runs alternate; a null view is skipped.
 */
package com.calnovex.adhan;

import android.view.View;

final class Audio63344BlinkTask implements Runnable {
    final Audio63344 audio;
    Audio63344BlinkTask(Audio63344 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.timeCurrentView != null) {
            if (audio.blinkOn) {
                audio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(View.INVISIBLE);
            }

            audio.blinkOn = !audio.blinkOn;
        }
    }
}
