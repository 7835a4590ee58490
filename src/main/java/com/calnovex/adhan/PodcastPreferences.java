/*
 * Reads the playback source from the default shared preferences, where it is stored as a
 * PlaybackSource constant name. valueOf succeeds only when the stored string is exactly such a
 * name.
 */
package com.calnovex.adhan;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings, kept in the default shared preferences.
 */
final class PodcastPreferences {

	private static final String PLAYBACK_SOURCE = "playback_source";

	/**
	 * Where the player takes its tracks from; STREAM unless set otherwise.
	 */
	static PlaybackSource getPlaybackSource(Context context) {
		String source = PreferenceManager.getDefaultSharedPreferences(context).getString(PLAYBACK_SOURCE, PlaybackSource.STREAM.name());
		return PlaybackSource.valueOf(source);
	}
}
