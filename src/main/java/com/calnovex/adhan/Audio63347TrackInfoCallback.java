/*
 * Receives fetched track info for an item, closes the getting-info dialog, fills the activity's
 * track-info fields and shows the track-info dialog scrolled to the top with showingTrackInfo set.
 */
package com.calnovex.adhan;

final class Audio63347TrackInfoCallback
implements TrackInfoListener
{

	         Audio63347TrackInfoCallback(Audio63347 activity, AudioItem item)
	{
	        super();
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(AudioMetadata info)
	    {
	        activity.removeDialog(3);
	        // Clearing trackInfoTask means a cancel of the getting-info dialog after this point
	        // does nothing.
	        activity.trackInfoTask = null;
	        activity.trackInfoTitle = item.getTitle();
	        // A null result leaves artist, album and year empty, while the title and description
	        // still come from the item.
	        if(info != null)
	        {
	            activity.trackInfoArtist = info.getArtist();
	            activity.trackInfoAlbum = info.getAlbum();
	            activity.trackInfoYear = info.getYear();
	        } else
	        {
	            activity.trackInfoArtist = "";
	            activity.trackInfoAlbum = "";
	            activity.trackInfoYear = "";
	        }
	        activity.trackInfoShoutcast = "";
	        activity.trackInfoDescription = item.getDescription();
	        activity.trackInfoScrollY = 0;
	        activity.showingTrackInfo = true;
	        // pendingTrack is cleared only once every field is filled, just before the dialog is
	        // shown.
	        activity.pendingTrack = null;
	        activity.showDialog(2);
	    }

	    private final Audio63347 activity;
	    private final AudioItem item;
}
