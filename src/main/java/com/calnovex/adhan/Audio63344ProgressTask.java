/*
 * Refreshes Audio63344's seek bar and current-time text from the audio service position. It
 * reposts progressRunnable one second later only while the service is playing, so the updates stop
 * once playback halts.
 */
package com.calnovex.adhan;

final class Audio63344ProgressTask implements Runnable {
    final Audio63344 audio;
    Audio63344ProgressTask(Audio63344 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        if (audio.audioService == null) {
            return;
        }

        if (audio.seekBar != null) {
            // Update progress
            int pos = audio.audioService.getPosition();
            // A position of -1 is still passed to the seek bar, but the time text shows 0:00
            // instead of a formatted -1.
            if (pos != -1) {
                audio.seekBar.setProgress(pos);
                audio.setCurrentTimeText(TimeFormat.format(pos));
            } else {
                audio.seekBar.setProgress(pos);
                audio.setCurrentTimeText("0:00");
            }

            if (audio.audioService.isPlaying()) {
                // Schedule next update
                audio.seekBar.postDelayed(audio.progressRunnable, 1000);
            }
        }
    }
}
