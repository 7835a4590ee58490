/*
 * Click listener that clears Audio63342's showingTrackInfo flag whichever dialog button was
 * pressed.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63342DialogClickListener implements DialogInterface.OnClickListener {
    final Audio63342 audio;
    Audio63342DialogClickListener(Audio63342 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
