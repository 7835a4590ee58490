/*
 * Serializes the records into a UTF-8 standalone XML document with a historical-records root and
 * one historical-record element per record. HistoryLoadTask parses this format through the tag and
 * attribute names defined here. The file is opened with MODE_PRIVATE, which replaces its earlier
 * contents.
 */
package com.calnovex.adhan;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes a chooser history's records to its file, on the history's executor. The records are
 * copied when the task is made, so it writes them as they were when the save was queued.
 */
final class HistoryPersistTask implements Runnable {
	/**
	 * HistoryLoadTask shares these names, so changing one changes the file format that both sides
	 * rely on.
	 */
	static final String TAG_RECORDS = "historical-records";
	static final String TAG_RECORD = "historical-record";
	static final String ATTR_ACTIVITY = "activity";
	static final String ATTR_TIME = "time";
	static final String ATTR_WEIGHT = "weight";

	private final IntentChooserHistory history;
	private final List records;

	HistoryPersistTask(IntentChooserHistory history) {
		this.history = history;
		// Copying on the thread that makes the task keeps later changes to the live list out of
		// this write.
		this.records = new ArrayList(history.mHistoricalRecords);
	}

	@Override
	public void run() {
		FileOutputStream out = null;
		try {
			out = history.mContext.openFileOutput(history.mHistoryFileName, Context.MODE_PRIVATE);
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, TAG_RECORDS);
			for (Object o : records) {
				HistoricalRecord record = (HistoricalRecord) o;
				serializer.startTag(null, TAG_RECORD);
				// flattenToString gives the package/class form that
				// ComponentName.unflattenFromString reads back; a record with a null activity
				// would throw here.
				serializer.attribute(null, ATTR_ACTIVITY, record.activity.flattenToString());
				serializer.attribute(null, ATTR_TIME, String.valueOf(record.time));
				// String.valueOf of a float gives text that Float.parseFloat reads back to the
				// same value.
				serializer.attribute(null, ATTR_WEIGHT, String.valueOf(record.weight));
				serializer.endTag(null, TAG_RECORD);
			}
			serializer.endTag(null, TAG_RECORDS);
			serializer.endDocument();
		} catch (IOException e) {
			// A failed write is only logged, so the file may be left partly written.
			Log.e(IntentChooserHistory.TAG, "Could not write " + history.mHistoryFileName, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(IntentChooserHistory.TAG, "Could not write " + history.mHistoryFileName, e);
				}
			}
		}
	}
}
