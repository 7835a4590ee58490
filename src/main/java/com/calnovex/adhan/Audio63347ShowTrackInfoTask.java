/*
 * Closes the getting-info dialog and shows the track-info dialog with only the item's title and
 * description, blanking artist, album, year and shoutcast text and resetting the scroll to the
 * top. trackInfoTask and pendingTrack are cleared first, so a later cancel finds no task to stop.
 */
package com.calnovex.adhan;

final class Audio63347ShowTrackInfoTask
implements Runnable
{

	         Audio63347ShowTrackInfoTask(Audio63347 activity, AudioItem item)
	{
	        super();
	        this.activity = activity;
	        this.item = item;
	    }

	    public final void run()
	    {
	        activity.removeDialog(3);
	        activity.trackInfoTask = null;
	        activity.pendingTrack = null;
	        activity.trackInfoTitle = item.getTitle();
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.getDescription();
	        activity.trackInfoScrollY = 0;
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
	    }

	    private final Audio63347 activity;
	    private final AudioItem item;
}
