/*
 * Single-method hook that a chooser history consults before it acts on a choice.
 */
package com.calnovex.adhan;

/**
 * Told when an activity is chosen from a chooser history. Returning true means the choice is
 * handled: the history then records nothing and returns no intent.
 */
interface OnChooseActivityListener {
	boolean onChooseActivity();
}
