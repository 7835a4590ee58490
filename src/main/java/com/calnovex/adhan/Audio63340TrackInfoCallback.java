/*
 * Takes the file metadata fetched for one playlist item and copies artist, album and year into the
 * Audio63340 screen's track-info fields, along with the item's title and description. It then
 * removes the progress dialog and shows the track-info dialog.
 */
package com.calnovex.adhan;

final class Audio63340TrackInfoCallback implements TrackInfoListener {
    final Audio63340 activity;
    final AudioItem item;

    Audio63340TrackInfoCallback(Audio63340 activity, AudioItem playlistItem) {
        this.activity = activity;
        item = playlistItem;
    }

    @Override
    public final void onTrackInfo(AudioMetadata metadataInfo) {
        // The loading dialog is removed before dialog 2 is shown below.
        activity.removeDialog(Audio63340.PROGRESS_DIALOG);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.getTitle();
        // Null metadata leaves artist, album and year as empty strings.
        if (metadataInfo != null) {
            // The values are copied as returned. A null artist, album or year from metadataInfo
            // stays null and is not turned into an empty string.
            activity.trackInfoArtist = metadataInfo.getArtist();
            activity.trackInfoAlbum = metadataInfo.getAlbum();
            activity.trackInfoYear = metadataInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This path has no stream status, so the shoutcast text is cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(Audio63340.TRACK_INFO_DIALOG);
    }
}
