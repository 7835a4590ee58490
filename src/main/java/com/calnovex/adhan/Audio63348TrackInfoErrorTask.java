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
	     * Removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG).
	     */
	    public final void run()
	    {
	        activity.removeDialog(3);
	        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	    }

	    private final Audio63348 activity;

}
