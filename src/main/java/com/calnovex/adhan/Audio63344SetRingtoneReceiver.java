/*
 * Receiver attached to an Audio63344 activity for ringtone-service broadcasts. onReceive never
 * reads the intent's action or extras.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives notifications from the ringtone service */
public class Audio63344SetRingtoneReceiver extends BroadcastReceiver
{
	final Audio63344 activity;

	public Audio63344SetRingtoneReceiver(Audio63344 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Neither RINGTONE_SET nor ERROR changes anything in the activity from this receiver.
	}
}
