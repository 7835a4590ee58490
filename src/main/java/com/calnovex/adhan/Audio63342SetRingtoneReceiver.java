/*
 * Listens for the ringtone service's result broadcasts for an Audio63342 activity. It matches
 * RINGTONE_SET and ERROR by action string but takes no step for either.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for RINGTONE_SET and ERROR, and unregistered in onStop. Neither action
 * changes the activity.
 */
public class Audio63342SetRingtoneReceiver extends BroadcastReceiver {

	/** the activity that this Audio63342SetRingtoneReceiver belongs to */
	final Audio63342 activity;

	/**
	 * initializes the Audio63342SetRingtoneReceiver
	 * 
	 * @param activity
	 *            the Audio63342 to which this receiver is attached
	 */
	public Audio63342SetRingtoneReceiver(Audio63342 activity) {
		super();
		this.activity = activity;
	}

	/**
	 * receives broadcasts from the SetRingtoneService
	 * 
	 * @param context
	 *            the Context in which the receiver is running
	 * @param receivedIntent
	 *            the Intent the receiver is handling
	 */
	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		// Calling equals on the literal side makes a null action match neither branch instead of
		// throwing.
		final String action = receivedIntent.getAction();
		// The extras of these intents are never read.
		if ("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
			// nothing more to do once the ringtone is set
		} else if ("com.calnovex.adhan.SetRingtoneService.ERROR".equals(action)) {
			// errors are not shown here
		}
	}
}
