/*
 * Stored with each playlist by name; AUTOMATIC is the only mode.
 */
package com.calnovex.adhan;

/**
 * How a screen's playlist is loaded; kept with the playlist.
 */
public enum PlaylistLoadMode {
	AUTOMATIC
}
