/*
 * When the getting-info dialog is cancelled, cancels the running metadata task with interruption,
 * forgets the pending track item and removes the dialog.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class Audio63348CancelTaskOnCancel
implements android.content.DialogInterface.OnCancelListener
{

	         Audio63348CancelTaskOnCancel(Audio63348 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    public final void onCancel(DialogInterface dialog)
	    {
	        // Does nothing once a result or error handler has already cleared metadataTask.
	        if(activity.metadataTask != null)
	        {
	            activity.metadataTask.cancel(true);
	            activity.pendingTrackItem = null;
	            activity.metadataTask = null;
	            activity.removeDialog(Audio63348.DIALOG_GETTING_TRACK_INFO);
	        }
	    }

	    private final Audio63348 activity;

}
