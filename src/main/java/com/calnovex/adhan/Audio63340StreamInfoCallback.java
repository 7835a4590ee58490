/*
 * Takes the stream metadata fetched for one playlist item, fills the Audio63340 screen's
 * track-info fields from it and shows the track-info dialog. It first removes the progress dialog
 * and clears trackInfoTask. It ends by marking the info as showing and clearing
 * pendingTrackInfoItem. Real metadata gives a title joined with the stream title, a five-line
 * status block and the item's description. Null or the empty sentinel gives only the title and
 * description.
 */
package com.calnovex.adhan;

final class Audio63340StreamInfoCallback implements MetadataListener {
    final Audio63340 activity;
    final AudioItem item;

    Audio63340StreamInfoCallback(Audio63340 activity, AudioItem playlistItem) {
        this.activity = activity;
        item = playlistItem;
    }

    @Override
    public final void onMetadata(StreamMetadata streamInfo) {
        String shoutcastStatus;
        // The platform line separator, "\n" on Android, joins the lines of the title and the
        // status text.
        CharSequence newLine = System.getProperty("line.separator");
        // Dialog 3 is removed before dialog 2 is shown on either path below.
        activity.removeDialog(Audio63340.PROGRESS_DIALOG);
        activity.trackInfoTask = null;
        if (streamInfo != null) {
            // The empty sentinel is compared by identity. Like null, it falls through to the
            // plain-title path at the end.
            if (streamInfo != StreamMetadata.empty()) {
                // The stream title is appended after a blank line only when it is non-empty.
                if (streamInfo.getStreamTitle().length() > 0) {
                    // For an item titled Radio and a stream title Song, the title reads Radio,
                    // then an empty line, then Song.
                    activity.trackInfoTitle = item.getTitle() + newLine + newLine + streamInfo.getStreamTitle();
                } else {
                    activity.trackInfoTitle = item.getTitle();
                }
                // Any non-zero status counts as online.
                if (streamInfo.getStatus() != 0) {
                    shoutcastStatus = activity.getString(R.string.metadata_status_online);
                } else {
                    shoutcastStatus = activity.getString(R.string.metadata_status_offline);
                }
                // Builds five lines: status, current and unique listeners, peak, max and bitrate.
                activity.trackInfoShoutcast = (shoutcastStatus + newLine + activity.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + newLine + activity.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + newLine + activity.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + newLine + activity.getString(R.string.metadata_bitrate, streamInfo.getBitrate()));
                // Stream info has no artist, album or year, so these are cleared rather than left
                // from an earlier item.
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
                activity.trackInfoDescription = item.getDescription();
                activity.trackInfoScrollY = 0;
                activity.showingTrackInfo = true;
                activity.pendingTrackInfoItem = null;
                // Every field is filled before showDialog, which builds or prepares the dialog
                // from them straight away.
                activity.showDialog(Audio63340.TRACK_INFO_DIALOG);
                // Returns so that the fallback below, which would overwrite these fields, does not
                // run.
                return;
            }
        }
        // No stream info: only the title and details are shown, and every other field is cleared.
        activity.trackInfoTitle = item.getTitle();
        // Cleared so that a status block from a stream shown earlier does not stay in the dialog.
        activity.trackInfoShoutcast = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackInfoItem = null;
        activity.showDialog(Audio63340.TRACK_INFO_DIALOG);
    }
}
