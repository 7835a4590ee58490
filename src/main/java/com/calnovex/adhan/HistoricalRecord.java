/*
 * Immutable value type for one chooser choice. Its equals and hashCode let sets, such as the merge
 * in HistoryLoadTask, drop duplicates.
 */
package com.calnovex.adhan;

import android.content.ComponentName;

/**
 * One choice in a chooser history: the activity chosen, when, and how much the choice weighs.
 * Equal records are the same choice, so one read back from the file is not counted twice.
 */
final class HistoricalRecord {
	final ComponentName activity;
	final long time;
	final float weight;

	HistoricalRecord(ComponentName activity, long time, float weight) {
		this.activity = activity;
		this.time = time;
		this.weight = weight;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HistoricalRecord)) {
			return false;
		}
		HistoricalRecord other = (HistoricalRecord) o;
		// Weight takes part in equality but not in the hash: records that differ only in weight
		// hash alike, and equals tells them apart.
		return time == other.time && weight == other.weight
				&& (activity == null ? other.activity == null : activity.equals(other.activity));
	}

	@Override
	public int hashCode() {
		// The long time is folded to an int by XOR of its two halves, as Long.hashCode does.
		return (activity == null ? 0 : activity.hashCode()) * 31 + (int) (time ^ (time >>> 32));
	}
}
