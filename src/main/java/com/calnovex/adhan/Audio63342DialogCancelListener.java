/*
 * Cancel listener that clears Audio63342's showingTrackInfo flag when the dialog it is attached to
 * is cancelled.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63342DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio63342 audio;
    Audio63342DialogCancelListener(Audio63342 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
