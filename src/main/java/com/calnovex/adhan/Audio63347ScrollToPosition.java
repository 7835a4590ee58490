/*
 * Scrolls the track-info ScrollView to trackInfoScrollY, reading the offset when it runs rather
 * than when it was created.
 */
package com.calnovex.adhan;

import android.widget.ScrollView;

final class Audio63347ScrollToPosition
implements Runnable
{

	         Audio63347ScrollToPosition(Audio63347 activity, ScrollView scrollView)
	{
	        super();
	        this.activity = activity;
	        this.scrollView = scrollView;
	    }

	    public final void run()
	    {
	        scrollView.scrollTo(0, activity.trackInfoScrollY);
	    }

	    private final Audio63347 activity;
	    private final ScrollView scrollView;
	
}
