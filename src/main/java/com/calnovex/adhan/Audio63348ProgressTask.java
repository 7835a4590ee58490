/*
 * Polls the player once: it copies the position into the seek bar and the elapsed-time text. While
 * the player is playing it reposts activity.progressUpdater on the seek bar one second later,
 * which keeps a one-second loop going until playback stops.
 */
package com.calnovex.adhan;

final class Audio63348ProgressTask
implements Runnable
{

	         Audio63348ProgressTask(Audio63348 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    public final void run()
	    {
	        // With no service or no seek bar nothing is updated and nothing is reposted, so the
	        // loop ends here.
	        if(activity.audioService != null)
	        {
	            if(activity.seekBar != null)
	            {
	                int position = activity.audioService.getPosition();
	                // A position of -1 gets the fixed text "0:00" instead of TimeFormat's output.
	                if(position != -1)
	                {
	                    activity.seekBar.setProgress(position);
	                    activity.setCurrentTimeText(TimeFormat.format(position));
	                } else
	                {
	                    activity.seekBar.setProgress(position);
	                    activity.setCurrentTimeText("0:00");
	                }
	                // When paused or stopped no repost happens, and the task must be posted again
	                // from elsewhere to resume updates.
	                if(activity.audioService.isPlaying())
	                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
	            } else
	            {
	                return;
	            }
	        }
	    }

	    private final Audio63348 activity;

}
