/*
 * Runnable that shows the track info dialog without a metadata result, filling every trackInfo
 * field so nothing from an earlier item remains.
 */
package com.calnovex.adhan;

/**
 * Shows dialog 2 with only title and description, after closing dialog 3 and ending the load.
 */
final class Audio63357MetadataLoadedFallback implements Runnable {
    final Audio63357 audio;
    final AudioItem item;

    Audio63357MetadataLoadedFallback(Audio63357 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio63357.TRACK_INFO_PROGRESS_DIALOG_ID);
        audio.trackInfoTask = null;
        audio.pendingTrackInfoItem = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        // Reset so Audio63357ScrollToPosition opens the text at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Called last, after every field is set, since the dialog reads them.
        audio.showDialog(Audio63357.TRACK_INFO_DIALOG_ID);
    }
}
