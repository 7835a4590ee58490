package com.calnovex.adhan;

import android.widget.ScrollView;

/**
 * Scrolls the track-info ScrollView to trackInfoScrollY, reading the offset when it runs rather
 * than when it was created.
 */
final class Audio63348ScrollToPosition
implements Runnable
{

	         Audio63348ScrollToPosition(Audio63348 activity, ScrollView scrollView)
	{
	        super();
	        this.activity = activity;
	        this.scrollView = scrollView;
	    }

	    public final void run()
	    {
	        scrollView.scrollTo(0, activity.trackInfoScrollY);
	    }

	    private final Audio63348 activity;
	    private final ScrollView scrollView;

}
