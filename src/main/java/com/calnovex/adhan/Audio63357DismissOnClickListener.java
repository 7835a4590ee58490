/*
 * Button listener that marks the track info dialog as no longer showing, the click counterpart of
 * the cancel listener.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Any dialog button clears showingTrackInfo; the button id is ignored.
 */
final class Audio63357DismissOnClickListener implements DialogInterface.OnClickListener {
    final Audio63357 audio;

    Audio63357DismissOnClickListener(Audio63357 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        audio.showingTrackInfo = false;
    }
}
