/*
 * The names are sent as they are, so renaming a constant changes the broadcast values.
 */
package com.calnovex.adhan;

/**
 * The playback service's state, sent by name in its STATE_CHANGED broadcasts.
 */
public enum PlayerState {
	Stopped, Preparing, Playing, Paused
}
