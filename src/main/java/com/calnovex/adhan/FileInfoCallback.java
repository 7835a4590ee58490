/*
 * Runs when the tag read for an asset or file finishes. It clears the pending task and the item
 * being loaded, copies the item's title and description and the tags read into the activity's
 * track-info fields, and opens the dialog scrolled to the top.
 */
package com.calnovex.adhan;

/**
 * Fills title, artist, album and year from the tags of an asset or a file, then shows dialog 2.
 */
final class FileInfoCallback implements TrackInfoListener {

	final Audio63346 activity;
	final AudioItem item;

	FileInfoCallback(final Audio63346 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final AudioMetadata info) {
		// Dialog 3 is taken down first, so it is not left open behind dialog 2.
		this.activity.removeDialog(3);
		this.activity.trackInfoTask = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		// A null result still opens the dialog, with artist, album and year blank.
		if (info == null) {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		} else {
			this.activity.trackInfoArtist = info.getArtist();
			this.activity.trackInfoAlbum = info.getAlbum();
			this.activity.trackInfoYear = info.getYear();
		}
		// Stream details are always blank on this path.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.gettingTrackInfoItem = null;
		this.activity.showDialog(2);
	}
}
