package com.calnovex.adhan;

/**
 * Toggles the "current time" label visibility for a blink effect.
 */
final class VisibilityBlinker implements Runnable {
    final Audio63355 audio;

    VisibilityBlinker(Audio63355 audio) {
        this.audio = audio;
    }

    /**
     * Each run flips blinkOn, so repeated posts alternate the label between visible and
     * hidden. A null label leaves the flag unchanged.
     */
    @Override
    public final void run() {
        if (audio.timeCurrent != null) {
            if (audio.blinkOn) {
                audio.timeCurrent.setVisibility(android.view.View.VISIBLE);
            } else {
                audio.timeCurrent.setVisibility(android.view.View.INVISIBLE);
            }
            audio.blinkOn = !audio.blinkOn;
        }
    }
}
