/*
 * A Runnable that replaces dialog 3 with dialog 2 on an Audio63344 activity. It fills the
 * track-info fields straight from an AudioItem.
 */
package com.calnovex.adhan;

/**
 * Shows track info with only title and description; the looked-up fields are blanked.
 */
final class Audio63344ShowTrackInfoTask implements Runnable {
    final Audio63344 audio;
    final AudioItem item;

    Audio63344ShowTrackInfoTask(Audio63344 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);

        // trackInfoTask is dropped along with dialog 3, so the activity no longer points at this
        // task.
        audio.trackInfoTask = null;
        // Clears the pending item before the fields are set, whereas the callbacks clear it after
        // populating them.
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        // The flag is set before showDialog(2), so it is already true while that dialog is built.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
