/*
 * Handles a failed track-info lookup by removing the getting-info dialog and showing a long toast.
 * metadataTask and pendingTrackItem are left as they are.
 */
package com.calnovex.adhan;

import android.widget.Toast;

final class Audio63348TrackInfoErrorTask
implements Runnable
{

	         Audio63348TrackInfoErrorTask(Audio63348 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    /**
	     * Removes dialog 3 and shows a long toast.
	     */
	    public final void run()
	    {
	        activity.removeDialog(Audio63348.DIALOG_GETTING_TRACK_INFO);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }

	    private final Audio63348 activity;

}
