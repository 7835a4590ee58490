/*
 * Cache service receiver for Audio63342. Its package-visible activity field is assigned by no
 * constructor, and onReceive never reads it.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive ignores every intent, so this receiver never changes the activity.
 */
public class Audio63342AudioCacheServiceReceiver extends BroadcastReceiver {

	/** the activity that this receiver belongs to */
	Audio63342 activity;

	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		// cache broadcasts need no handling here
	}
}
