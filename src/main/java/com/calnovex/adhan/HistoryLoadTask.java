/*
 * Parses the private history file with an XML pull parser and turns each historical-record
 * element's activity, time and weight attributes into a HistoricalRecord. Parsing runs off the
 * handler thread. The merge is posted back, so this task changes the shared record list on the
 * handler's thread.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads a chooser history's records from its file, on the history's executor, and hands them to
 * the history on its handler's thread. The records read are older, so they go first, then those
 * added since; a record already there is not added twice. A missing file reads as no records.
 */
final class HistoryLoadTask implements Runnable {
	private final IntentChooserHistory history;

	HistoryLoadTask(IntentChooserHistory history) {
		this.history = history;
	}

	@Override
	public void run() {
		final List<HistoricalRecord> read = new ArrayList<HistoricalRecord>();
		FileInputStream in = null;
		try {
			in = history.mContext.openFileInput(history.mHistoryFileName);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			// Only record start tags are read; the enclosing historical-records tag and any other
			// elements are skipped.
			for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG && HistoryPersistTask.TAG_RECORD.equals(parser.getName())) {
					// A time or weight that isn't a number throws NumberFormatException, which
					// drops every record in the file, not just that one.
					read.add(new HistoricalRecord(
							ComponentName.unflattenFromString(parser.getAttributeValue(null, HistoryPersistTask.ATTR_ACTIVITY)),
							Long.parseLong(parser.getAttributeValue(null, HistoryPersistTask.ATTR_TIME)),
							Float.parseFloat(parser.getAttributeValue(null, HistoryPersistTask.ATTR_WEIGHT))));
				}
			}
		} catch (FileNotFoundException e) {
			// No file yet means no saved history. Nothing is posted, so the records in memory stay
			// as they are.
			return;
		} catch (IOException | XmlPullParserException | NumberFormatException e) {
			Log.e(IntentChooserHistory.TAG, "Could not read " + history.mHistoryFileName, e);
			return;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// The records are read; a failed close loses nothing.
				}
			}
		}
		history.mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Example: the file holds A and B while memory holds B and C; the LinkedHashSet
				// gives A, B, C, with B kept once.
				Set<HistoricalRecord> merged = new LinkedHashSet<HistoricalRecord>(read);
				merged.addAll(history.mHistoricalRecords);
				history.mHistoricalRecords.clear();
				history.mHistoricalRecords.addAll(merged);
				// Trimming and rebuilding run after the list is replaced, so both see the merged
				// records.
				history.trimHistory();
				history.updateActivities();
			}
		});
	}
}
