/*
 * Dialog cancel listener that stops the owner's running info task and clears the state tied to it,
 * so nothing of that request is left behind.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Cancels the pending metadata task when the progress dialog is cancelled.
 */
final class Audio63355CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio63355 audio;

    Audio63355CancelTaskListener(Audio63355 audio) {
        this.audio = audio;
    }

    /**
     * Does nothing when no task exists. cancel(true) may interrupt the running task; track info is
     * then reset and dialog 3 closed.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.infoTask != null) {
            audio.infoTask.cancel(true);
            audio.pendingTrackItem = null;
            // With infoTask null again, a repeated cancel finds no task and does nothing.
            audio.infoTask = null;
            audio.removeDialog(3);
        }
    }
}
