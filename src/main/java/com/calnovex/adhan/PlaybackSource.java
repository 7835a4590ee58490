/*
 * Only STREAM is defined, so tracks come from streams by default.
 */
package com.calnovex.adhan;

/**
 * Where the player takes its tracks from by default.
 */
public enum PlaybackSource {
	STREAM
}
