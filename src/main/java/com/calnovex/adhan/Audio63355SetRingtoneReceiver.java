/*
 * Broadcast receiver held by the activity for the ringtone service's results. It tells the
 * service's two actions apart but does nothing with either, so a ringtone being set or failing
 * leaves this screen unchanged.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Listens for updates from the service which sets ringtones.
 */
public class Audio63355SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio63355 activity;

    /**
     * Creates a new {@link Audio63355SetRingtoneReceiver} to be used by the
     * specified activity.
     * 
     * @param activity {@link Audio63355} which hosts this receiver
     */
    public Audio63355SetRingtoneReceiver(Audio63355 activity)
    {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other action, or a null one, falls through both checks untouched, since equals is
        // called on the constant strings.
        String action = intent.getAction();

        // RINGTONE_SET and ERROR are both matched and neither takes any action, so a ringtone
        // result causes no visible change on this screen.
        if ("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET".equals(action))
        {
        }
        else if ("com.calnovex.adhan.SetRingtoneService.ERROR".equals(action))
        {
        }
    }
}
