/*
 * SEQUENTIAL follows list order; SHUFFLE follows Playlist's random index order.
 */
package com.calnovex.adhan;

/**
 * The order a playlist is played in.
 */
public enum PlayOrder {
	SEQUENTIAL, SHUFFLE
}
