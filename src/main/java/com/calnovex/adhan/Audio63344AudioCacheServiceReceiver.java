/*
 * Receiver for an Audio63344 activity. Its activity field has no constructor parameter and stays
 * null unless assigned from outside.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Its onReceive ignores every intent and leaves the activity unchanged.
 */
public class Audio63344AudioCacheServiceReceiver extends BroadcastReceiver
{
	Audio63344 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
