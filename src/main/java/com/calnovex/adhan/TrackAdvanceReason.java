/*
 * Each advance to the next track carries one of these two values.
 */
package com.calnovex.adhan;

/**
 * Why a playlist moves on to its next track: the user asked for it, or the current track came to
 * its end (which repeats the track under RepeatMode.ONE_TRACK).
 */
public enum TrackAdvanceReason {
	MANUAL, COMPLETED
}
