package com.calnovex.adhan;

/**
 * Receives track metadata and shows the track info dialog.
 */
final class MetadataLoadedHandler implements TrackInfoListener {
    final Audio63355 audio;
    final AudioItem item;

    MetadataLoadedHandler(Audio63355 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is closed before dialog 2 is shown. Null metadata gives empty artist, album and
     * year rather than stale values, and the Shoutcast text is always cleared.
     */
    @Override
    public final void onMetadataLoaded(TrackInfo2 metadata) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.prepareTrackInfoDialog();
        audio.showingTrackInfo = true;
        audio.finishTrackInfoLoad();
        audio.showDialog(2);
    }
}
