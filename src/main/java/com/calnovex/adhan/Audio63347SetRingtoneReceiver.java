/*
 * Receiver tied to Audio63347 for ringtone results. It keeps the activity passed at construction,
 * and its onReceive has an empty body.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
* Broadcast receiver to receive ringtone-related broadcasts such as ringtone set and
* errors.
*/
public class Audio63347SetRingtoneReceiver extends BroadcastReceiver {

	final Audio63347 activity;
	
	/**
	 * Only the activity is stored. onReceive reads neither the extras nor this field, so each
	 * broadcast has no visible effect.
	 */
	public Audio63347SetRingtoneReceiver(Audio63347 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Success and error broadcasts are received without further handling.
	}
	
}
