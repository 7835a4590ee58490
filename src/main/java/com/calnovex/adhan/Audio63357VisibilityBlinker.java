/*
 * Runnable that toggles the Audio63357 screen's current-time label between visible and invisible,
 * so running it repeatedly makes the label blink. blinkOn is shared with the screen and holds the
 * state the next run applies.
 */
package com.calnovex.adhan;

/**
 * Blinks the current-time label: each run shows or hides it and flips blinkOn. Skipped while
 * the label is null.
 */
final class Audio63357VisibilityBlinker implements Runnable {
    final Audio63357 audio;

    Audio63357VisibilityBlinker(Audio63357 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.timeCurrentView != null) {
            if (audio.blinkOn) {
                audio.timeCurrentView.setVisibility(android.view.View.VISIBLE);
            } else {
                audio.timeCurrentView.setVisibility(android.view.View.INVISIBLE);
            }
            // Flipped only when the label exists, so a run while it is null leaves the next state
            // unchanged.
            audio.blinkOn = !audio.blinkOn;
        }
    }
}
