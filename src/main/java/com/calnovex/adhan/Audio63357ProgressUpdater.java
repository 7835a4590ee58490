/*
 * Runnable that refreshes the seek bar from the service's position and reposts through the seek
 * bar while playback runs, so it keeps ticking until playback stops.
 */
package com.calnovex.adhan;

/**
 * Updates the seek bar and time label, showing -1 as 0:00. Reposts every second only while
 * playing; does nothing when there is no seek bar.
 */
final class Audio63357ProgressUpdater implements Runnable {
    final Audio63357 audio;

    Audio63357ProgressUpdater(Audio63357 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Without a service nothing is updated or reposted, which ends the cycle.
        if (audio.audioService == null) {
            return;
        }
        if (audio.seekBar != null) {
            int currentPosition = audio.audioService.getPosition();
            if (currentPosition != -1) {
                audio.seekBar.setProgress(currentPosition);
                audio.setCurrentTimeText(TimeFormat.format(currentPosition));
            } else {
                // -1 is still passed to setProgress; only the label is replaced.
                audio.seekBar.setProgress(currentPosition);
                audio.setCurrentTimeText("0:00");
            }

            if (audio.audioService.isPlaying()) {
                // Reposts audio.progressRunnable rather than this object, so the cycle goes on
                // through whatever that field holds.
                audio.seekBar.postDelayed(audio.progressRunnable, 1000L);
            }
        }
    }
}
