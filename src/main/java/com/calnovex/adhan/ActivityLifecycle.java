/*
 * Every method takes the screen whose callback fired, and the three that forward hand that same
 * activity on to FallbackNetworkManager unchanged. onRestart alone takes no activity, so nothing
 * here can tell which screen restarted.
 */
package com.calnovex.adhan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The app-wide hook every playlist screen calls from its own lifecycle methods. Start, resume and
 * stop go on to the ad networks; the other calls have nothing app-wide to do.
 */
final class ActivityLifecycle {

	static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	static void onStart(Activity activity) {
		FallbackNetworkManager.notifyStart(activity);
	}

	static void onResume(Activity activity) {
		FallbackNetworkManager.notifyResume(activity);
	}

	static void onPause(Activity activity) {
	}

	static void onStop(Activity activity) {
		FallbackNetworkManager.notifyStop(activity);
	}

	static void onDestroy(Activity activity) {
	}

	static void onBackPressed(Activity activity) {
	}

	static void onRestart() {
	}
}
