/*
 * Static helpers that query ConnectivityManager for the active network on each call. init must run
 * before either check, or context is still null.
 */
package com.calnovex.adhan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the cache. Its callers pass no Context, so it keeps the application context
 * that AudioCacheService hands it in onCreate.
 */
final class NetworkUtils {

	private static Context context;

	static void init(Context context) {
		// The application context is kept rather than the caller's, so this static field does not
		// hold on to a destroyed service.
		NetworkUtils.context = context.getApplicationContext();
	}

	private static NetworkInfo activeNetwork() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	/**
	 * True when any network is connected.
	 */
	static boolean isConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * True when the connected network is Wi-Fi.
	 */
	static boolean isWifiConnected() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
