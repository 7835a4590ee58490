package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Cancelling the track info dialog clears showingTrackInfo.
 */
final class DismissOnCancelListenerV2 implements DialogInterface.OnCancelListener {
    final Audio63357 audio;

    DismissOnCancelListenerV2(Audio63357 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface arg0) {
        audio.showingTrackInfo = false;
    }
}
