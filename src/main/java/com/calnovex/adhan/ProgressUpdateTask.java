/*
 * Runnable that copies the playback position into the seek bar and current-time text, reposting
 * itself every 1000 ms while the service reports playing.
 */
package com.calnovex.adhan;

final class ProgressUpdateTask implements Runnable {
    final Audio63340 activity;

    ProgressUpdateTask(Audio63340 activity) {
        this.activity = activity;
    }

    public final void run() {
        if (this.activity.audioService != null) {
            int currentPosition;
            if (this.activity.seekBar != null) {
                currentPosition = this.activity.audioService.getPosition();
                // -1 marks no known position; the bar still gets -1 and the text shows 0:00.
                if (currentPosition != -1) {
                    this.activity.seekBar.setProgress(currentPosition);
                    this.activity.setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    this.activity.seekBar.setProgress(currentPosition);
                    this.activity.setCurrentTimeText("0:00");
                }
            } else {
                return;
            }
            // Once playback stops, or when there is no seek bar, the chain ends; progressUpdater
            // must be posted again to resume updates.
            if (this.activity.audioService.isPlaying()) {
                this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
            }
        }
    }
}
