package com.calnovex.adhan;

/**
 * Updates the seek bar and current-time label, reposting itself while playing.
 */
final class ProgressUpdater implements Runnable {
    final Audio63355 audio;

    ProgressUpdater(Audio63355 audio) {
        this.audio = audio;
    }

    /**
     * A position of -1 still goes to the seek bar but shows as 0:00. Reposts itself every second
     * only while playing; with no seek bar it does nothing.
     */
    @Override
    public final void run() {
        if (audio.audioService == null) {
            return;
        }
        if (audio.seekBar != null) {
            int currentPosition = audio.audioService.getPosition();
            if (currentPosition != -1) {
                audio.seekBar.setProgress(currentPosition);
                audio.setCurrentTime(TimeFormat.format(currentPosition));
            } else {
                audio.seekBar.setProgress(currentPosition);
                audio.setCurrentTime("0:00");
            }

            if (audio.audioService.isPlaying()) {
                audio.seekBar.postDelayed(audio.positionUpdater, 1000L);
            }
        }
    }
}
