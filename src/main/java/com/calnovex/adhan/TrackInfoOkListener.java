/*
 * Works on Audio63344, not Audio63346, and only sets its showingTrackInfo field to false.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Any button clears showingTrackInfo; which one was pressed doesn't matter.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio63344 audio;
    TrackInfoOkListener(Audio63344 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        audio.showingTrackInfo = false;
    }
}
