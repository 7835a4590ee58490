/*
 * When the getting-info dialog is cancelled, cancels the running track-info task with
 * interruption, forgets the pending track, and removes the dialog so it is rebuilt next time.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63347CancelTaskOnCancel
implements android.content.DialogInterface.OnCancelListener
{

	         Audio63347CancelTaskOnCancel(Audio63347 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    public final void onCancel(DialogInterface dialog)
	    {
	        // Does nothing when no task is stored, for example after a result or error handler has
	        // already cleared trackInfoTask.
	        if(activity.trackInfoTask != null)
	        {
	            activity.trackInfoTask.cancel(true);
	            activity.pendingTrack = null;
	            activity.trackInfoTask = null;
	            activity.removeDialog(3);
	        }
	    }

	    private final Audio63347 activity;
	
}
