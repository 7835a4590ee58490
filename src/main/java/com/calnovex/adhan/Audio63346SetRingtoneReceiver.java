/*
 * Matches the ringtone service's RINGTONE_SET and ERROR actions for an Audio63346 activity. Both
 * branches are empty, so no broadcast changes anything.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
 */
public class Audio63346SetRingtoneReceiver extends BroadcastReceiver {
	final Audio63346 activity;
	
	public Audio63346SetRingtoneReceiver(Audio63346 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action;
		
		// A null action matches neither literal and falls through.
		action = intent.getAction();
		
		if ("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.calnovex.adhan.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
