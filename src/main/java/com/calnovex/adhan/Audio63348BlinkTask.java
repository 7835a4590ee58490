package com.calnovex.adhan;

import android.view.View;

/**
 * Each run shows currentTimeView when blinkOn is set and hides it otherwise, then inverts
 * blinkOn. It is skipped while the view is null.
 */
final class Audio63348BlinkTask
implements Runnable
{

	         Audio63348BlinkTask(Audio63348 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    public final void run()
	    {
	        if(activity.currentTimeView != null)
	        {
	            if(activity.blinkOn)
	                activity.currentTimeView.setVisibility(View.VISIBLE);
	            else
	                activity.currentTimeView.setVisibility(View.INVISIBLE);
	            activity.blinkOn = !activity.blinkOn;
	        }
	    }

	    private final Audio63348 activity;
	
}
