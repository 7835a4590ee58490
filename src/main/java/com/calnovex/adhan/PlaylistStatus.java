/*
 * Values are grouped by step: loading, expanding and saving each have a running value, an outcome
 * and an error value.
 */
package com.calnovex.adhan;

/**
 * The state of a playlist manager's last step, kept in its preferences under STATUS.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
