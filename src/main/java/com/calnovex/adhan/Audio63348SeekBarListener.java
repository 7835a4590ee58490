package com.calnovex.adhan;

import android.widget.SeekBar;

final class Audio63348SeekBarListener
implements android.widget.SeekBar.OnSeekBarChangeListener
{

	         Audio63348SeekBarListener(Audio63348 audio63348)
	{
	        super();
	        activity = audio63348;
	    }

	    public final void onProgressChanged(SeekBar seekbar, int i, boolean flag)
	    {
	        // Only user moves (flag true) act, so setProgress calls from the progress task do not
	        // seek. Seeking needs isPlayingPlaylist, but the time text always follows.
	        if(flag && activity.audioService != null)
	        {
	            if(activity.isPlayingPlaylist())
	                activity.audioService.seekTo(i);
	            activity.setCurrentTimeText(TimeFormat.format(i));
	        }
	    }

	    public final void onStartTrackingTouch(SeekBar seekbar)
	    {
	    }

	    public final void onStopTrackingTouch(SeekBar seekbar)
	    {
	    }

	    private final Audio63348 activity;

}
