package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Resets the showing-track-info flag when the dialog button is clicked.
 */
final class DismissOnClickListener implements DialogInterface.OnClickListener {
    final Audio63355 audio;

    DismissOnClickListener(Audio63355 audio) {
        this.audio = audio;
    }

    /**
     * Any button clears the flag, since which is ignored. Cancelling is handled by
     * DismissOnCancelListener.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
