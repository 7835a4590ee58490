/*
 * Cancel listener that resets the activity's showingTrackInfo flag when the track info dialog is
 * cancelled, matching the button path.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears showingTrackInfo.
 */
final class Audio63357DismissOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio63357 audio;

    Audio63357DismissOnCancelListener(Audio63357 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
