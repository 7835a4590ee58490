/*
 * Turns playback-service broadcasts into UI updates on the Audio63355 activity. State changes
 * drive the buttons, seek bar, time text, blink ticker and a list redraw; position updates move
 * the seek bar and time text; now-playing and error broadcasts set the title. Actions are told
 * apart only by their exact string, and an unknown action has no effect. The activity's views and
 * service are read directly from its fields, so each may be null, and most uses are guarded.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Implements a {@link BroadcastReceiver} to handle broadcast {@link Intent}s
 * sent by the {@link AudioService} and update the UI accordingly.
 */
public class Audio63355AudioServiceReceiver extends BroadcastReceiver
{
    final Audio63355 activity;

    /**
     * Creates a new {@link Audio63355AudioServiceReceiver}.
     * 
     * @param activity {@link Audio63355} which created this object
     */
    public Audio63355AudioServiceReceiver(Audio63355 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        String text = "";
        // Every broadcast is ignored unless the service holds this activity's playlist, so
        // playback of another playlist leaves this screen unchanged.
        boolean fromPlaylist = activity.isPlayingPlaylist();
        // Only the POSITION_CHANGED branch assigns seek, and it defaults to 0 when the extra is
        // absent.
        int seek = 0;

        if (fromPlaylist)
        {
            if ("com.calnovex.adhan.broadcast.STATE_CHANGED".equals(action))
            {
                BaseAdapter adapter;
                PlayerState state;
                String stateStr;

                stateStr = intent.getStringExtra("com.calnovex.adhan.extra.STATE");
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                state = PlayerState.valueOf(stateStr);

                switch(state)
                {
                    case Preparing:
                        // The title is refreshed only while the service is bound, and the buttons
                        // get true here, as in the Playing case.
                        if (activity.audioService != null)
                            activity.setTrackTitle(activity.audioService.getCurrentTrackName());
                        activity.updatePlayPauseButtons(true);
                        // After the ticker stops, the time view is forced visible so it cannot
                        // stay hidden; this step is skipped if either field is null.
                        if (activity.blinkTicker != null &&
                            activity.timeCurrent != null)
                        {
                            activity.blinkTicker.stop();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);
                        // Preparing resets the position to zero before any POSITION_CHANGED
                        // arrives for the new track.
                        activity.setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (activity.seekBar == null)
                            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);

                        if (activity.seekBar != null)
                            activity.seekBar.setProgress(0);

                        activity.setCurrentTime("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.blinkTicker != null &&
                                activity.timeCurrent != null)
                        {
                            activity.blinkTicker.stop();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }

                        // On stop the title is cleared unless it already shows the no_track text.
                        if (activity.statusText != null &&
                            !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            activity.setTrackTitle("");
                        }

                        break;
                    case Playing:
                        // The seek bar is updated first, then the buttons and the ticker are reset
                        // the same way as in Preparing.
                        activity.updateSeekBar();
                        activity.updatePlayPauseButtons(true);
                        if (activity.blinkTicker != null &&
                            activity.timeCurrent != null)
                        {
                            activity.blinkTicker.stop();
                            activity.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused is the only state that starts the ticker, and the seek bar and
                        // time text keep their last values.
                        activity.updatePlayPauseButtons(false);
                        if (activity.blinkTicker != null)
                            activity.blinkTicker.start();
                        break;
                    // Any other state changes nothing here and only leads to the list redraw
                    // below.
                    default:
                        break;
                }

                // The list redraws after every state change so rows can reflect the new state.
                adapter = (BaseAdapter) activity.getListAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.calnovex.adhan.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are dropped while the seek bar field is null.
                if (activity.seekBar != null)
                {
                    // For example, a SEEK_POSITION of 75000 sets progress 75000 and the time text
                    // to TimeFormat.format(75000), so both always show the same number.
                    seek = intent.getIntExtra("com.calnovex.adhan.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seek);
                    activity.setCurrentTime(TimeFormat.format(seek));
                }
            }
            else if ("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A missing extra gives null, which the check below treats the same as empty text.
                text = intent.getStringExtra("com.calnovex.adhan.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track, matching the Stopped branch above.
                if (text == null || text.length() == 0)
                    text = activity.getString(R.string.no_track);
                else 
                {
                    boolean emptyTitle = false;

                    // All four conditions must hold, so with no bound service the text is always
                    // shown as sent.
                    if (activity.audioService != null &&
                        activity.audioService.getPlayerState() == PlayerState.Stopped &&
                        activity.statusText != null &&
                        !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        emptyTitle = true;
                    }

                    if (emptyTitle)
                        text = "";
                }

                activity.setTrackTitle(text);
            }
            else if ("com.calnovex.adhan.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.calnovex.adhan.broadcast.ERROR".equals(action))
            {
                String errorMessage;

                // A null message leaves the title unchanged, while any non-null message, even an
                // empty one, replaces it.
                errorMessage = intent.getStringExtra("com.calnovex.adhan.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    activity.setTrackTitle(errorMessage);
            }
        }
    }
}
