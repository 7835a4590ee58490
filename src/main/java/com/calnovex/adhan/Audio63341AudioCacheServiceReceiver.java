/*
 * Broadcast receiver that is tied to an Audio63341 activity through a field that no constructor
 * sets, and its onReceive uses neither the field nor the intent.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for cache service broadcasts; it reaches the activity through the package-visible
 * activity field.
 */
public class Audio63341AudioCacheServiceReceiver extends BroadcastReceiver {
	
	Audio63341 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
