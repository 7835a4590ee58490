/*
 * Completes a stream-metadata lookup for one AudioItem. It closes the waiting dialog and clears
 * the task. It builds the title and a multi-line statistics text from StreamMetadata, blanks the
 * tag fields, and then opens the track-info dialog.
 */
package com.calnovex.adhan;

final class MetadataCallback implements MetadataListener {

	final Audio63341 activity;
	final AudioItem item;

	MetadataCallback(final Audio63341 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		this.activity.removeDialog(Audio63341.WAITING_FOR_TRACK_INFO);
		this.activity.trackInfoTask = null;
		// Null, or the StreamMetadata.empty() value compared by identity, falls back to the bare
		// item title with no statistics.
		if (metadata == null || metadata == StreamMetadata.empty()) {
			this.activity.trackInfoTitle = this.item.getTitle();
			this.activity.trackInfoShoutcast = "";
		} else {
			final String newline = System.getProperty("line.separator");
			// For example, title "X" with stream title "Y" gives "X", two line separators, then
			// "Y". An empty stream title leaves just "X".
			if (metadata.getStreamTitle().length() > 0) {
				this.activity.trackInfoTitle = this.item.getTitle() + newline + newline + metadata.getStreamTitle();
			} else {
				this.activity.trackInfoTitle = this.item.getTitle();
			}
			// Five lines are joined with the system line separator. A nonzero status reads as
			// online. The remaining lines give current and unique listeners, peak, maximum and
			// bitrate, each built from a formatted string resource.
			this.activity.trackInfoShoutcast =
					(metadata.getStatus() != 0 ? this.activity.getString(R.string.metadata_status_online) : this.activity.getString(R.string.metadata_status_offline)) + newline +
					this.activity.getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners()) + newline +
					this.activity.getString(R.string.metadata_peak_listeners, metadata.getPeakListeners()) + newline +
					this.activity.getString(R.string.metadata_max_listeners, metadata.getMaxListeners()) + newline +
					this.activity.getString(R.string.metadata_bitrate, metadata.getBitrate());
		}
		// This path fills no tags, so artist, album and year are cleared.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrack = null;
		this.activity.showDialog(Audio63341.TRACK_INFO_DIALOG);
	}
}
