/*
 * Receives the ringtone service's results for one Audio63340 screen. onReceive reads each action,
 * but neither RINGTONE_SET nor ERROR changes anything, and any other action is ignored as well.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The <code>Audio63340SetRingtoneReceiver</code> class receives status
 * messages from the ringtone service.
 */
public class Audio63340SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63340 activity;

	public Audio63340SetRingtoneReceiver(Audio63340 audio) {
		activity = audio;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Both ringtone result broadcasts are matched here, but neither branch changes the
		// activity.
		if ("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.calnovex.adhan.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
