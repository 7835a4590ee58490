package com.calnovex.adhan;

/**
 * Shows the track info dialog without any loaded metadata.
 */
final class MetadataLoadedFallback implements Runnable {
    final Audio63355 audio;
    final AudioItem item;

    MetadataLoadedFallback(Audio63355 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Same result as a load with null metadata, except that the pending item is cleared before the
     * fields are filled rather than after.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.getTitle();
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
