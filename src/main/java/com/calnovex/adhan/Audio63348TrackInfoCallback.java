/*
 * Receives fetched track info for an item, closes the getting-info dialog, fills the activity's
 * track-info fields and shows the track-info dialog scrolled to the top.
 */
package com.calnovex.adhan;

final class Audio63348TrackInfoCallback
implements TrackInfoListener
{

	         Audio63348TrackInfoCallback(Audio63348 activity, AudioItem item)
	{
	        super();
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onTrackInfo(AudioMetadata info)
	    {
	        activity.removeDialog(Audio63348.DIALOG_GETTING_TRACK_INFO);
	        // Clearing metadataTask means a cancel of the getting-info dialog after this point
	        // does nothing.
	        activity.metadataTask = null;
	        activity.trackInfoTitle = item.getTitle();
	        // A null result leaves artist, album and year empty. Title and description always
	        // come from item.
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
	        // Set before showDialog. The ClearFlag listeners reset it to false.
	        activity.showingTrackInfo = true;
	        // pendingTrackItem is cleared only after every field is filled, just before the dialog
	        // is shown.
	        activity.pendingTrackItem = null;
	        activity.showDialog(Audio63348.DIALOG_TRACK_INFO);
	    }

	    private final Audio63348 activity;
	    private final AudioItem item;
}
