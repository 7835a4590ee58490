/*
 * Callback that turns stream metadata into the track-info fields of an Audio63357, then replaces
 * its progress dialog with the track info dialog. With no metadata, only the item title is shown.
 * Otherwise the stream title is appended and a multi-line status block is built from resource
 * strings.
 */
package com.calnovex.adhan;

/**
 * Receives stream metadata in Audio63357 and shows the track info dialog.
 */
final class MetadataRefreshHandler implements MetadataListener {
    final Audio63357 audio;
    final AudioItem item;

    MetadataRefreshHandler(Audio63357 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audio.removeDialog(Audio63357.TRACK_INFO_PROGRESS_DIALOG_ID);
        audio.trackInfoTask = null;
        // The check compares by identity with StreamMetadata.empty(), so only that exact instance
        // counts as no data, the same as null.
        if (metadata == null || metadata == StreamMetadata.empty()) {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        } else {
            String lineSep = System.getProperty("line.separator");
            String track = metadata.getStreamTitle();
            // Example: item title Radio X with stream title Song gives Radio X, two line
            // separators, then Song. An empty stream title leaves only Radio X.
            if (track.length() > 0) {
                audio.trackInfoTitle = item.getTitle() + lineSep + lineSep + track;
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            // Any nonzero status reads as online; only 0 reads as offline.
            String status = metadata.getStatus() != 0
                ? audio.getString(R.string.metadata_status_online)
                : audio.getString(R.string.metadata_status_offline);

            // The five lines are status, current with unique listeners, peak, max and bitrate,
            // each joined by the platform line separator.
            audio.trackInfoShoutcast = status + lineSep +
                audio.getString(R.string.metadata_current_listeners,
                    metadata.getCurrentListeners(), metadata.getUniqueListeners()) + lineSep +
                audio.getString(R.string.metadata_peak_listeners,
                    metadata.getPeakListeners()) + lineSep +
                audio.getString(R.string.metadata_max_listeners,
                    metadata.getMaxListeners()) + lineSep +
                audio.getString(R.string.metadata_bitrate,
                    metadata.getBitrate());
        }
        // Streams carry no artist, album or year, so these are always blanked in both branches.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackInfoItem = null;
        audio.showDialog(Audio63357.TRACK_INFO_DIALOG_ID);
    }
}
