package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Resets the showing-track-info flag when the dialog is cancelled.
 */
final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    final Audio63355 audio;

    DismissOnCancelListener(Audio63355 audio) {
        this.audio = audio;
    }

    /**
     * Cancelling by back or an outside touch does not fire onClick, so the flag is cleared here.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
