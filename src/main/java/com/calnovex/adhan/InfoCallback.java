/*
 * Completes a track-info lookup for one AudioItem. It closes the waiting dialog, drops the task
 * reference and pending track, and takes title and description from the item itself.
 */
package com.calnovex.adhan;

/**
 * Fills title, artist, album and year from a fetched AudioMetadata, then shows dialog 2.
 */
final class InfoCallback implements TrackInfoListener {

	final Audio63341 activity;
	final AudioItem item;

	InfoCallback(final Audio63341 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final AudioMetadata trackInfo) {
		this.activity.removeDialog(Audio63341.WAITING_FOR_TRACK_INFO);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		// A null result still opens the dialog, with empty strings rather than nulls for artist,
		// album and year.
		if (trackInfo == null) {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		} else {
			this.activity.trackInfoArtist = trackInfo.getArtist();
			this.activity.trackInfoAlbum = trackInfo.getAlbum();
			this.activity.trackInfoYear = trackInfo.getYear();
		}
		// Stream statistics are only filled by MetadataCallback, so they are blanked here.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.pendingTrack = null;
		this.activity.showDialog(Audio63341.TRACK_INFO_DIALOG);
	}
}
