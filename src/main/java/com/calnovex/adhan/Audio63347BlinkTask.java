package com.calnovex.adhan;

/**
 * Each run shows currentTimeText when debugEnabled is set and hides it otherwise (0 is VISIBLE, 4
 * is INVISIBLE), then inverts debugEnabled.
 */
final class Audio63347BlinkTask
implements Runnable
{

	         Audio63347BlinkTask(Audio63347 audio63347)
	{
	        super();
	        activity = audio63347;
	    }

	    public final void run()
	    {
	        boolean flag = false;
	        // While the view is null nothing happens and debugEnabled keeps its value.
	        if(activity.currentTimeText != null)
	        {
	            if(activity.debugEnabled)
	                activity.currentTimeText.setVisibility(0);
	            else
	                activity.currentTimeText.setVisibility(4);
	            Audio63347 audio63347 = activity;
	            if(!activity.debugEnabled)
	                flag = true;
	            audio63347.debugEnabled = flag;
	        }
	    }

	    private final Audio63347 activity;
	
}
