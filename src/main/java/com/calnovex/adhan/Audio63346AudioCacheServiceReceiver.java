/*
 * An empty receiver for an Audio63346 activity. onReceive ignores every intent, and the
 * no-argument constructor leaves activity null.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio63346AudioCacheServiceReceiver extends BroadcastReceiver {
	Audio63346 activity;

	public Audio63346AudioCacheServiceReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
