/*
 * Handles a failed track-info lookup by removing the getting-info dialog and showing a long toast.
 * trackInfoTask and pendingTrack are left as they are.
 */
package com.calnovex.adhan;

import android.widget.Toast;

final class Audio63347TrackInfoErrorTask
implements Runnable
{

	         Audio63347TrackInfoErrorTask(Audio63347 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    /**
	     * Removes dialog 3 and shows a long toast.
	     */
	    public final void run()
	    {
	        activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }

	    private final Audio63347 activity;
	
}
