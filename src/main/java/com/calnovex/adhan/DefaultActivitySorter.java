/*
 * Implements ActivitySorter by matching history records to activities by component name and
 * summing decayed weights. It then sorts the list in place using the activities' own ordering.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Orders a chooser history's activities by use, most used first. Each record adds its weight to
 * the activity it names: the newest at full weight, each older one at 0.95 times the one after
 * it. Activities of equal weight keep the order they were resolved in.
 */
final class DefaultActivitySorter implements ActivitySorter {
	private static final float DECAY = 0.95F;

	@Override
	public void sort(List activities, List historicalRecords) {
		Map<ComponentName, ActivityRecord> byName = new HashMap<ComponentName, ActivityRecord>();
		for (Object o : activities) {
			ActivityRecord activity = (ActivityRecord) o;
			ActivityInfo info = activity.resolveInfo.activityInfo;
			// Weights are reset first, so each sort starts from the history alone.
			activity.weight = 0.0F;
			byName.put(new ComponentName(info.packageName, info.name), activity);
		}
		float recordWeight = 1.0F;
		// Walks from newest to oldest. Example: with records X, Y, X oldest first, each of weight
		// 1, X gets 1 + 0.9025 and Y gets 0.95.
		for (int i = historicalRecords.size() - 1; i >= 0; i--) {
			HistoricalRecord record = (HistoricalRecord) historicalRecords.get(i);
			ActivityRecord activity = byName.get(record.activity);
			if (activity != null) {
				activity.weight += record.weight * recordWeight;
				// Decays only after a match, so records for activities no longer listed do not
				// lower the weight of older ones.
				recordWeight *= DECAY;
			}
		}
		// Collections.sort is stable, so ties keep the order they were resolved in.
		Collections.sort(activities);
	}
}
