package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63347ClearFlagOnClick
implements android.content.DialogInterface.OnClickListener
{

	         Audio63347ClearFlagOnClick(Audio63347 audio63347)
	{
	        super();
	        activity = audio63347;
	    }

	    /**
	     * Any button, whatever i is, resets showingTrackInfo to false.
	     */
	    public final void onClick(DialogInterface dialoginterface, int i)
	    {
	        activity.showingTrackInfo = false;
	    }

	    private final Audio63347 activity;
	
}
