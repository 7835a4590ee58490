/*
 * Turns stream metadata for one AudioItem into Audio63344's track-info fields, then shows dialog 2
 * after removing dialog 3. Valid metadata adds the stream title to the item title and builds a
 * five-line status summary; otherwise only the item's title is used. Artist, album and year are
 * always blanked here, and the description comes from the item.
 */
package com.calnovex.adhan;

final class Audio63344MetadataCallback implements MetadataListener {
    final Audio63344 audio;
    final AudioItem item;
    Audio63344MetadataCallback(Audio63344 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        // Null and the StreamMetadata.empty() instance, compared by reference, both take the
        // plain-title branch.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getStreamTitle().length() > 0) {
                // For item title Jazz and stream title Song One, the title becomes Jazz, a blank
                // line, then Song One.
                audio.trackInfoTitle = item.getTitle() + newline + newline + metadata.getStreamTitle();
            } else {
                audio.trackInfoTitle = item.getTitle();
            }

            StringBuilder out = new StringBuilder();
            // Any nonzero status reads as online. The five lines are status, current and unique
            // listeners, peak, max and bitrate, joined by the line separator with none after the
            // last.
            out.append(metadata.getStatus() != 0 ? audio.getString(R.string.metadata_status_online) : audio.getString(R.string.metadata_status_offline));
            out.append(newline);
            out.append(audio.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()));
            out.append(newline);
            out.append(audio.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()));
            out.append(newline);
            out.append(audio.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()));
            out.append(newline);
            out.append(audio.getString(R.string.metadata_bitrate, metadata.getBitrate()));
            audio.trackInfoShoutcast = out.toString();
        } else {
            audio.trackInfoTitle = item.getTitle();
            audio.trackInfoShoutcast = "";
        }

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
