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
            Audio63344.clearPendingTrackItem(audio);
            Audio63344.clearTrackInfoTask(audio);
            audio.removeDialog(3);
        }
    }
}
