/*
 * Opens the track-info dialog on Audio63341 using only the item's title and description, and
 * blanks every other field. Unlike InfoCallback and MetadataCallback, it takes no lookup result.
 */
package com.calnovex.adhan;

final class ShowTrackDialogRunnable implements Runnable {

	final Audio63341 activity;
	final AudioItem item;

	ShowTrackDialogRunnable(final Audio63341 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio63341.WAITING_FOR_TRACK_INFO);
		this.activity.trackInfoTask = null;
		this.activity.pendingTrack = null;
		this.activity.trackInfoTitle = this.item.getTitle();
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.getDescription();
		// Resets the saved scroll offset to 0 for the new content.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio63341.TRACK_INFO_DIALOG);
	}
}
