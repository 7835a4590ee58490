/*
 * Pairs a resolved activity with a weight that is 0 until something sets it. Because compareTo
 * swaps its arguments, the natural order is by weight, heaviest first.
 */
package com.calnovex.adhan;

import android.content.pm.ResolveInfo;

/**
 * An activity resolved for a chooser history's intent, with the weight its history gives it.
 * Records order by weight, highest first.
 */
final class ActivityRecord implements Comparable<ActivityRecord> {
	final ResolveInfo resolveInfo;
	float weight;

	ActivityRecord(ResolveInfo resolveInfo) {
		this.resolveInfo = resolveInfo;
	}

	@Override
	public int compareTo(ActivityRecord other) {
		// For weights 3.0 and 1.0, this compares 1.0 with 3.0 and returns a negative number, so
		// the 3.0 record sorts first.
		return Float.compare(other.weight, weight);
	}
}
