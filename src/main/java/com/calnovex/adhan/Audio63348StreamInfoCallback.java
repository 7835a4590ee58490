package com.calnovex.adhan;

/**
 * Builds stream track-info text from metadata and shows dialog 2 after removing dialog 3.
 */
final class Audio63348StreamInfoCallback
implements MetadataListener
{

	         Audio63348StreamInfoCallback(Audio63348 audio63348, AudioItem audioitem)
	{
	        super();
	        activity = audio63348;
	        item = audioitem;
	    }

	    @Override
	    public final void onMetadata(StreamMetadata streammetadata)
	    {
	        activity.removeDialog(3);
	        activity.metadataTask = null;
	        // Null, or the StreamMetadata.empty() instance compared by reference, falls back to
	        // the item title with empty stats text.
	        if(streammetadata != null && streammetadata != StreamMetadata.empty())
	        {
	            // Lines are joined with the platform separator. A non-empty song title follows a
	            // blank line, e.g. "Title\n\nSong" where the separator is "\n".
	            String s = System.getProperty("line.separator");
	            if(streammetadata.getStreamTitle().length() > 0)
	                activity.trackInfoTitle = item.getTitle() + s + s + streammetadata.getStreamTitle();
	            else
	                activity.trackInfoTitle = item.getTitle();
	            // Builds five lines: status (0 means offline), current with unique listeners,
	            // peak, max, and bitrate. There is no separator after the bitrate.
	            activity.trackInfoShoutcast = (new StringBuilder())
	                .append(streammetadata.getStatus() != 0 ? activity.getString(R.string.metadata_status_online)
	                    : activity.getString(R.string.metadata_status_offline)).append(s)
	                .append(activity.getString(R.string.metadata_current_listeners, new Object[] {
	                    Integer.valueOf(streammetadata.getCurrentListeners()), Integer.valueOf(streammetadata.getUniqueListeners())
	                })).append(s)
	                .append(activity.getString(R.string.metadata_peak_listeners, new Object[] {
	                    Integer.valueOf(streammetadata.getPeakListeners())
	                })).append(s)
	                .append(activity.getString(R.string.metadata_max_listeners, new Object[] {
	                    Integer.valueOf(streammetadata.getMaxListeners())
	                })).append(s)
	                .append(activity.getString(R.string.metadata_bitrate, new Object[] {
	                    Integer.valueOf(streammetadata.getBitrate())
	                })).toString();
	        } else
	        {
	            activity.trackInfoTitle = item.getTitle();
	            activity.trackInfoShoutcast = "";
	        }
	        // Artist, album and year are always blank for streams.
	        activity.trackInfoArtist = "";
	        activity.trackInfoAlbum = "";
	        activity.trackInfoYear = "";
	        activity.trackInfoDescription = item.getDescription();
	        activity.trackInfoScrollY = 0;
	        activity.showingTrackInfo = true;
	        activity.pendingTrackItem = null;
	        activity.showDialog(2);
	    }

	    private final Audio63348 activity;
	    private final AudioItem item;
	
}
