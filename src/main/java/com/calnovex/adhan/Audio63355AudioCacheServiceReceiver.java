/*
 * Receives cache-service broadcasts but ignores them all; it reads no intent data and changes no
 * activity state.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * {@link BroadcastReceiver} for broadcasts from {@link AudioCacheService}.
 */
public class Audio63355AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * Nothing in this class reads this field.
     */
    Audio63355 activity;

    /**
     * Does nothing with any broadcast. The activity field is not assigned in this class.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
