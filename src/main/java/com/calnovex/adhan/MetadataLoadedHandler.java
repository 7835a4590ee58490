/*
 * Callback that copies loaded track metadata into the track-info fields of an Audio63355, then
 * swaps progress dialog 3 for dialog 2. The title and description always come from the item.
 * Artist, album and year come from the metadata only when it is non-null.
 */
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

    @Override
    public final void onTrackInfo(AudioMetadata metadata) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.getTitle();
        // Null metadata gives empty strings, not nulls, so no field keeps a previous track's
        // value.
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
        // The scroll reset makes the new dialog open at the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
