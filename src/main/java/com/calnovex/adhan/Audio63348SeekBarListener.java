package com.calnovex.adhan;

import android.widget.SeekBar;

final class Audio63348SeekBarListener
implements android.widget.SeekBar.OnSeekBarChangeListener
{

	         Audio63348SeekBarListener(Audio63348 activity)
	{
	        super();
	        this.activity = activity;
	    }

	    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	    {
	        // Only user moves (fromUser true) act, so setProgress calls from the progress task do not
	        // seek. Seeking needs isPlayingPlaylist, but the time text always follows.
	        if(fromUser && activity.audioService != null)
	        {
	            if(activity.isPlayingPlaylist())
	                activity.audioService.seekTo(progress);
	            activity.setCurrentTimeText(TimeFormat.format(progress));
	        }
	    }

	    public final void onStartTrackingTouch(SeekBar seekBar)
	    {
	    }

	    public final void onStopTrackingTouch(SeekBar seekBar)
	    {
	    }

	    private final Audio63348 activity;

}
