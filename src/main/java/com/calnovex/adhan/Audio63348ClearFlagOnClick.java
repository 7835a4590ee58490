package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63348ClearFlagOnClick
implements android.content.DialogInterface.OnClickListener
{

	         Audio63348ClearFlagOnClick(Audio63348 audio63348)
	{
	        super();
	        activity = audio63348;
	    }

	    /**
	     * Any button, whatever i is, resets showingTrackInfo.
	     */
	    public final void onClick(DialogInterface dialoginterface, int i)
	    {
	        activity.showingTrackInfo = false;
	    }

	    private final Audio63348 activity;

}
