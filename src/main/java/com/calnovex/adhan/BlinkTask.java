package com.calnovex.adhan;

import android.view.View;

final class BlinkTask implements Runnable {
    final Audio63340 activity;

    BlinkTask(Audio63340 activity) {
        this.activity = activity;
    }

    /**
     * Each run flips visibility, so posting this repeatedly makes the time view blink.
     * blinkOn holds the state the next run applies.
     */
    public final void run() {
        if (this.activity.currentTimeView != null) {
            if (this.activity.blinkOn) {
                this.activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            this.activity.blinkOn = !this.activity.blinkOn;
        }
    }
}
