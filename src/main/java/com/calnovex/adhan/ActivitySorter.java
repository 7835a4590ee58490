/*
 * sort returns nothing, so an implementation must reorder the given activities list in place.
 */
package com.calnovex.adhan;

import java.util.List;

/**
 * Puts a chooser history's activities (ActivityRecord) in order from its records
 * (HistoricalRecord, oldest first).
 */
interface ActivitySorter {
	void sort(List activities, List historicalRecords);
}
