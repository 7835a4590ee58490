/*
 * PlaylistBuilder and PlaylistStore keep it in a volatile field that another thread may set to
 * CANCELLED.
 */
package com.calnovex.adhan;

/**
 * The state of a playlist store or builder task: PENDING until it starts, then RUNNING, and
 * FINISHED, FAILED or CANCELLED at the end.
 */
public enum TaskState {
	PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
