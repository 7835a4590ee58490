/*
 * Records that the track-info dialog was closed by a cancel, by clearing the activity's
 * showingTrackInfo flag.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63348ClearFlagOnCancel
implements android.content.DialogInterface.OnCancelListener
{

	         Audio63348ClearFlagOnCancel(Audio63348 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    public final void onCancel(DialogInterface dialog)
	    {
	        activity.showingTrackInfo = false;
	    }

	    private final Audio63348 activity;

}
