/*
 * The Audio63344 counterpart of ProgressCancelListener. cancel(true) may interrupt the task; then
 * pendingTrackItem and trackInfoTask are cleared and dialog 3 is removed, in that order.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Stops the running info task and clears the track info. Does nothing if no task exists.
 */
final class TrackInfoProgressCancelListener implements DialogInterface.OnCancelListener {
    final Audio63344 audio;
    TrackInfoProgressCancelListener(Audio63344 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.trackInfoTask != null) {
            audio.trackInfoTask.cancel(true);
            audio.pendingTrackItem = null;
            audio.trackInfoTask = null;
            audio.removeDialog(3);
        }
    }
}
