/*
 * On cancel, interrupts the running infoTask, drops the pending info item and the task reference,
 * and removes dialog 3; with no task running it does nothing.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63342LoadCancelListener implements DialogInterface.OnCancelListener {
    final Audio63342 audio;
    Audio63342LoadCancelListener(Audio63342 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.infoTask != null) {
            audio.infoTask.cancel(true);
            audio.pendingInfoItem = null;
            audio.infoTask = null;
            audio.removeDialog(3);
        }
    }
}
