/*
 * Lets a cancelled progress dialog stop the track-info lookup that is still running.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

/**
 * Cancels trackInfoTask with interruption, resets track info and closes dialog 3. Does nothing when no
 * task exists.
 */
final class Audio63357CancelTaskListener implements DialogInterface.OnCancelListener {
    final Audio63357 audio;

    Audio63357CancelTaskListener(Audio63357 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (audio.trackInfoTask != null) {
            // Passing true lets the running task's thread be interrupted, not only skipped before
            // it starts.
            audio.trackInfoTask.cancel(true);
            audio.pendingTrackInfoItem = null;
            audio.trackInfoTask = null;
            audio.removeDialog(Audio63357.TRACK_INFO_PROGRESS_DIALOG_ID);
        }
    }
}
