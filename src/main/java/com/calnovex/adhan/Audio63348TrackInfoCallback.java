package com.calnovex.adhan;

/**
 * Fills track-info fields for item from a lookup result, then shows dialog 2 after removing dialog
 * 3.
 */
final class Audio63348TrackInfoCallback
implements TrackInfoListener
{

	         Audio63348TrackInfoCallback(Audio63348 audio63348, AudioItem audioitem)
	{
	        super();
	        activity = audio63348;
	        item = audioitem;
	    }

	    @Override
	    public final void onTrackInfo(AudioMetadata trackinfo2)
	    {
	        activity.removeDialog(3);
	        activity.metadataTask = null;
	        activity.trackInfoTitle = item.getTitle();
	        // A null result leaves artist, album and year empty. Title and description always
	        // come from item.
	        if(trackinfo2 != null)
	        {
	            activity.trackInfoArtist = trackinfo2.getArtist();
	            activity.trackInfoAlbum = trackinfo2.getAlbum();
	            activity.trackInfoYear = trackinfo2.getYear();
	        } else
	        {
	            activity.trackInfoArtist = "";
	            activity.trackInfoAlbum = "";
	            activity.trackInfoYear = "";
	        }
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.getDescription();
	        activity.trackInfoScrollY = 0;
	        // Set before showDialog(2). The ClearFlag listeners reset it to false.
	        activity.showingTrackInfo = true;
	        activity.pendingTrackItem = null;
	        activity.showDialog(2);
	    }

	    private final Audio63348 activity;
	    private final AudioItem item;
}
