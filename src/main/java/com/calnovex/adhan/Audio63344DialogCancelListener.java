/*
 * Cancel listener that clears Audio63344's showingTrackInfo flag when the dialog it is attached to
 * is cancelled.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63344DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio63344 audio;
    Audio63344DialogCancelListener(Audio63344 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        audio.showingTrackInfo = false;
    }
}
