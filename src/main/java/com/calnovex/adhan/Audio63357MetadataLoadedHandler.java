/*
 * Track info listener that takes a metadata lookup's result and fills the activity's track info
 * from it, plus the item's own title and description.
 */
package com.calnovex.adhan;

/**
 * Fills track info from loaded metadata and swaps dialog 3 for dialog 2. Null metadata leaves
 * artist, album and year empty.
 */
final class Audio63357MetadataLoadedHandler implements TrackInfoListener {
    final Audio63357 audio;
    final AudioItem item;

    Audio63357MetadataLoadedHandler(Audio63357 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioMetadata metadata) {
        audio.removeDialog(Audio63357.TRACK_INFO_PROGRESS_DIALOG_ID);
        // The progress dialog and task are cleared first, whether or not metadata arrived.
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();
        if (metadata != null) {
            // The getter results are stored as returned; this code does not replace nulls from
            // them with empty strings.
            audio.trackInfoArtist = metadata.getArtist();
            audio.trackInfoAlbum = metadata.getAlbum();
            audio.trackInfoYear = metadata.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // trackInfoShoutcast stays empty for this result.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared just before showDialog, so the dialog opens with no request pending.
        audio.pendingTrackInfoItem = null;
        audio.showDialog(Audio63357.TRACK_INFO_DIALOG_ID);
    }
}
