/*
 * Button listener for the track-info dialog that clears showingTrackInfo, so a button close resets
 * the flag just as a cancel does.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63348ClearFlagOnClick
implements android.content.DialogInterface.OnClickListener
{

	         Audio63348ClearFlagOnClick(Audio63348 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    /**
	     * Any button, whatever which is, resets showingTrackInfo.
	     */
	    public final void onClick(DialogInterface dialog, int which)
	    {
	        activity.showingTrackInfo = false;
	    }

	    private final Audio63348 activity;

}
