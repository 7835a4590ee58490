package com.calnovex.adhan;

import android.widget.Toast;

/**
 * Shows an error when the track info could not be loaded.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
    final Audio63355 audio;

    ShowTrackInfoErrorRunnable(Audio63355 audio) {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and shows a long toast; the track info fields are left untouched.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
