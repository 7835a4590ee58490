/*
 * Ends a failed track-info lookup on the Audio63357 screen. It removes the progress dialog and
 * tells the user with a long toast, leaving the shown track info untouched.
 */
package com.calnovex.adhan;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast; track info stays as it was.
 */
final class Audio63357ShowTrackInfoErrorRunnable implements Runnable {
    final Audio63357 audio;

    Audio63357ShowTrackInfoErrorRunnable(Audio63357 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio63357.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
