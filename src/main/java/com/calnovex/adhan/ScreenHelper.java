/*
 * configure takes the activity and changes nothing, so calling it has no effect.
 */
package com.calnovex.adhan;

import android.app.Activity;

/**
 * The per-screen set-up hook, called at the end of each playlist screen's onCreate. The screens
 * keep the platform's defaults for orientation and window, so there is nothing to set up.
 */
final class ScreenHelper {

	static void configure(Activity activity) {
	}
}
