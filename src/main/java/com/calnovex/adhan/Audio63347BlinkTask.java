package com.calnovex.adhan;

import android.view.View;

/**
 * Each run shows currentTimeText when blinkOn is set and hides it otherwise, then inverts
 * blinkOn.
 */
final class Audio63347BlinkTask
implements Runnable
{

	         Audio63347BlinkTask(Audio63347 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    public final void run()
	    {
	        // While the view is null nothing happens and blinkOn keeps its value.
	        if(activity.currentTimeText != null)
	        {
	            if(activity.blinkOn)
	                activity.currentTimeText.setVisibility(View.VISIBLE);
	            else
	                activity.currentTimeText.setVisibility(View.INVISIBLE);
	            activity.blinkOn = !activity.blinkOn;
	        }
	    }

	    private final Audio63347 activity;
	
}
