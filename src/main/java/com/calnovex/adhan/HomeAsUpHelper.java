package com.calnovex.adhan;

import android.app.Activity;

public final class HomeAsUpHelper
{

	         public HomeAsUpHelper()
	{
	    }

	    /**
	     * Computed on the first call and cached, so later arguments are ignored. It is true unless
	     * s is "none" and no home button is found. A null s counts as not "none".
	     */
	    public final boolean shouldUseHomeAsUp(Activity activity, String s)
	    {
	        if(!initialized)
	        {
	            (new StringBuilder("shouldUseHomeAsUp called from ")).append(activity).toString();
	            homeAsUp = !"none".equals(s) || ActionBarHelper.findHomeButton(activity) != null;
	            initialized = true;
	        }
	        return homeAsUp;
	    }

	    private boolean initialized;
	    private boolean homeAsUp;
}
