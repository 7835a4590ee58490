/*
 * Formats milliseconds as m:ss with two-digit seconds, in the US locale so the digits do not
 * follow the device language.
 */
package com.calnovex.adhan;

import java.util.Locale;

/**
 * Formats a playback position or duration for the time views.
 */
final class TimeFormat {

	/**
	 * Milliseconds as minutes and seconds, e.g. 65000 as "1:05". A negative value (the player's
	 * unknown duration) shows as "0:00".
	 */
	static String format(int millis) {
		// Counts whole seconds only and never wraps minutes into hours: 999 gives "0:00" and
		// 3600000 gives "60:00".
		int seconds = Math.max(millis, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
