/*
 * Turns stream metadata for an item into the track-info dialog. It closes the getting-info dialog,
 * clears metadataTask, builds the title and a status block from the metadata, blanks artist, album
 * and year, and shows the track-info dialog scrolled to the top.
 */
package com.calnovex.adhan;

final class Audio63348StreamInfoCallback
implements MetadataListener
{

	         Audio63348StreamInfoCallback(Audio63348 activity, AudioItem item)
	{
	        super();
	        this.activity = activity;
	        this.item = item;
	    }

	    @Override
	    public final void onMetadata(StreamMetadata metadata)
	    {
	        activity.removeDialog(Audio63348.DIALOG_GETTING_TRACK_INFO);
	        activity.metadataTask = null;
	        // Both null and the shared empty instance, compared by reference, get the plain item
	        // title and no status text.
	        if(metadata != null && metadata != StreamMetadata.empty())
	        {
	            String newline = System.getProperty("line.separator");
	            // Example: item title Radio and stream title Song give Radio, two line separators,
	            // then Song, leaving a blank line between them. An empty stream title keeps just
	            // the item title.
	            if(metadata.getStreamTitle().length() > 0)
	                activity.trackInfoTitle = item.getTitle() + newline + newline + metadata.getStreamTitle();
	            else
	                activity.trackInfoTitle = item.getTitle();
	            // Five lines joined by the platform line separator: online for a non-zero status
	            // and offline otherwise, then current and unique listeners, peak, maximum and
	            // bitrate, each formatted by its string resource.
	            activity.trackInfoShoutcast = (new StringBuilder())
	                .append(metadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
	                    : activity.getString(R.string.metadata_status_offline)).append(newline)
	                .append(activity.getString(R.string.metadata_current_listeners,
	                    metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(newline)
	                .append(activity.getString(R.string.metadata_peak_listeners,
	                    metadata.getPeakListeners())).append(newline)
	                .append(activity.getString(R.string.metadata_max_listeners,
	                    metadata.getMaxListeners())).append(newline)
	                .append(activity.getString(R.string.metadata_bitrate,
	                    metadata.getBitrate())).toString();
	        } else
	        {
	            activity.trackInfoTitle = item.getTitle();
	            activity.trackInfoShoutcast = "";
	        }
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoDescription = item.getDescription();
	        activity.trackInfoScrollY = 0;
	        activity.showingTrackInfo = true;
	        // pendingTrackItem is cleared only once every field is filled, just before the dialog
	        // is shown.
	        activity.pendingTrackItem = null;
	        activity.showDialog(Audio63348.DIALOG_TRACK_INFO);
	    }

	    private final Audio63348 activity;
	    private final AudioItem item;
	
}
