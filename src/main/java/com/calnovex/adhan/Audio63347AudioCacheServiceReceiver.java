/*
 * Receiver for cache-service broadcasts that takes no action. The class has only the default
 * constructor, so the package-visible activity field can only be assigned from outside.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
* Broadcast receiver for broadcasts from AudioCacheService.
*/
public class Audio63347AudioCacheServiceReceiver extends BroadcastReceiver {

	Audio63347 activity;

	/**
	 * onReceive never reads the activity field, so a null activity causes no failure.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing is updated for cache broadcasts.
	}
	
}
