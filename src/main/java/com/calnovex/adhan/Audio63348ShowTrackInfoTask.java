package com.calnovex.adhan;

/**
 * Shows dialog 2 using only item's title and URL. Artist, album, year and shoutcast text are
 * always blanked here.
 */
final class Audio63348ShowTrackInfoTask
implements Runnable
{

	         Audio63348ShowTrackInfoTask(Audio63348 audio63348, AudioItem audioitem)
	{
	        super();
	        activity = audio63348;
	        item = audioitem;
	    }

	    public final void run()
	    {
	        activity.removeDialog(3);
	        Audio63348.access$4400(activity);
	        Audio63348.access$5100(activity);
	        activity.trackInfoTitle = item.getTitle();
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoUrl = item.getUrl();
	        Audio63348.access$4800(activity);
	        activity.showingTrackInfo = true;
	        activity.showDialog(2);
	    }

	    private final Audio63348 activity;
	    private final AudioItem item;
}
