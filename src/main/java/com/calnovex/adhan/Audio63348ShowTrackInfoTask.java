/*
 * Closes the getting-info dialog and opens the track-info dialog for an item. metadataTask and
 * pendingTrackItem are cleared first, so a later cancel of the getting-info dialog finds nothing
 * to stop. The scroll offset is reset to the top and showingTrackInfo is set before the dialog is
 * shown.
 */
package com.calnovex.adhan;

/**
 * Shows dialog 2 using only item's title and description. Artist, album, year and shoutcast text
 * are always blanked here.
 */
final class Audio63348ShowTrackInfoTask
implements Runnable
{

	         Audio63348ShowTrackInfoTask(Audio63348 activity, AudioItem item)
	{
	        super();
	        this.activity = activity;
	        this.item = item;
	    }

	    public final void run()
	    {
	        activity.removeDialog(Audio63348.DIALOG_GETTING_TRACK_INFO);
	        activity.metadataTask = null;
	        activity.pendingTrackItem = null;
	        activity.trackInfoTitle = item.getTitle();
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.getDescription();
	        activity.trackInfoScrollY = 0;
	        activity.showingTrackInfo = true;
	        activity.showDialog(Audio63348.DIALOG_TRACK_INFO);
	    }

	    private final Audio63348 activity;
	    private final AudioItem item;
}
