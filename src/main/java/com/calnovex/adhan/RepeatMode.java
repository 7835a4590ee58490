/*
 * Saved with a playlist by name, so renaming a constant stops files already saved from loading.
 */
package com.calnovex.adhan;

/**
 * What the player does at the end of a track: nothing more, the same track again, or the whole playlist again.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
