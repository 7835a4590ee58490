package com.calnovex.adhan;

/**
 * Stand-in (stubs/) for the outside analytics library, which can't be had here: it collects and
 * sends nothing.
 */
final class AnalyticsHelper {

	static void init() {
	}
}
