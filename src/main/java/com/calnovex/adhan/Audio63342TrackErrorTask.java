/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.calnovex.adhan;

import android.widget.Toast;

final class Audio63342TrackErrorTask implements Runnable {
    final Audio63342 audio;
    Audio63342TrackErrorTask(Audio63342 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
