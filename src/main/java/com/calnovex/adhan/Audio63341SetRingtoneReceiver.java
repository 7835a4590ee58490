/*
 * Holds the Audio63341 activity passed to its constructor, but onReceive does nothing with it, so
 * ringtone results leave the activity unchanged.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the result of the ringtone operation

public class Audio63341SetRingtoneReceiver extends BroadcastReceiver {

	final Audio63341 activity;
	
	public Audio63341SetRingtoneReceiver(Audio63341 activity) {
		this.activity = activity;
	}

	/**
	 * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService, and unregistered
	 * in onStop.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
