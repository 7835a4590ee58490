/*
 * Button listener for the track-info dialog that clears the activity's showingTrackInfo flag, so
 * closing by a button resets it just as cancelling does.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63347ClearFlagOnClick
implements android.content.DialogInterface.OnClickListener
{

	         Audio63347ClearFlagOnClick(Audio63347 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    /**
	     * Any button, whatever which is, resets showingTrackInfo to false.
	     */
	    public final void onClick(DialogInterface dialog, int which)
	    {
	        activity.showingTrackInfo = false;
	    }

	    private final Audio63347 activity;
	
}
