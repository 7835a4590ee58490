/*
 * Callback interface through which a fallback network drives the manager's search for a
 * replacement after it fails.
 */
package com.calnovex.adhan;

import android.app.Activity;
import android.view.View;

/**
 * What a fallback network calls back on: reset starts the fallback search over, and
 * getNextFallbackNetwork puts the next network in place of the ad view that failed.
 */
public interface FallbackNetworkListener {
	void reset();

	void getNextFallbackNetwork(Activity activity, View oldView);
}
