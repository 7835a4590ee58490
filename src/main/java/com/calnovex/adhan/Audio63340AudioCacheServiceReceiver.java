/*
 * Receives audio cache service broadcasts, and onReceive returns without acting on any of them,
 * whatever their action or extras.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The <code>Audio63340AudioCacheServiceReceiver</code> class tracks status changes
 * for the audio cache service.
 */
public class Audio63340AudioCacheServiceReceiver extends BroadcastReceiver {
	/**
	 * Owning activity. It stays null unless the code that creates this receiver assigns it.
	 */
	Audio63340 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
