package com.calnovex.adhan;

final class Audio63348ProgressTask
implements Runnable
{

	         Audio63348ProgressTask(Audio63348 audio63348)
	{
	        super();
	        activity = audio63348;
	    }

	    /**
	     * Refreshes the seek bar and position text from audioService. Nothing happens while
	     * audioService is null.
	     */
	    public final void run()
	    {
	        if(activity.audioService != null)
	        {
	            if(activity.seekBar != null)
	            {
	                int i = activity.audioService.getPosition();
	                // A position of -1 gets the fixed text "0:00" instead of TimeFormat's output.
	                if(i != -1)
	                {
	                    activity.seekBar.setProgress(i);
	                    activity.setCurrentTimeText(TimeFormat.format(i));
	                } else
	                {
	                    activity.seekBar.setProgress(i);
	                    activity.setCurrentTimeText("0:00");
	                }
	                // Reposts progressUpdater every 1000 ms only while playing.
	                if(activity.audioService.isPlaying())
	                    activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
	            } else
	            {
	                // Without a seek bar nothing is rescheduled.
	                return;
	            }
	        }
	    }

	    private final Audio63348 activity;

}
