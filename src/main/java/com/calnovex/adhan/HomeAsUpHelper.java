package com.calnovex.adhan;

import android.app.Activity;

public final class HomeAsUpHelper
{

	         public HomeAsUpHelper()
	{
	    }

	    /**
	     * Computed on the first call and cached, so later arguments are ignored. It is true unless
	     * homeStyle is "none" and no home button is found. A null homeStyle counts as not "none".
	     */
	    public final boolean shouldUseHomeAsUp(Activity activity, String homeStyle)
	    {
	        if(!initialized)
	        {
	            homeAsUp = !"none".equals(homeStyle) || ActionBarHelper.findHomeButton(activity) != null;
	            initialized = true;
	        }
	        return homeAsUp;
	    }

	    private boolean initialized;
	    private boolean homeAsUp;
}
