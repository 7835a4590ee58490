/*
 * Keeps one shared model per history file name: the activities that resolve an intent, plus a list
 * of past choices that ranks them, and it notifies observers when that ranking changes.
 * getInstance returns the registered instance and, on first use, queues a load task on a single
 * background executor. setIntent resolves activities through the package manager. chooseActivity
 * and setDefaultActivity append a record, trim the list, queue a persist task and re-sort.
 * Per-instance state is mostly guarded by mInstanceLock, and the registry by REGISTRY_LOCK.
 */
package com.calnovex.adhan;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class IntentChooserHistory extends DataSetObservable {

  static final String TAG = IntentChooserHistory.class.getSimpleName();

  
  /**
   * Reentrant monitor, so the nested synchronized blocks in addHistoricalRecord do not deadlock.
   */
  private final Object mInstanceLock = new Object();
  final String mHistoryFileName;
  /**
   * Holds the application context, because the instance lives on in the static registry beyond any
   * single activity.
   */
  final Context mContext;

  
  private static final Object REGISTRY_LOCK = new Object();
  /**
   * Maps each file name, as passed to getInstance, to its model; no shown code removes entries.
   */
  private static final Map mHistories = new HashMap();
  /**
   * A single thread runs load and persist tasks one at a time, in the order they are queued.
   */
  private static final Executor PERSIST_EXECUTOR =
    Executors.newSingleThreadExecutor();
  
  private final List mActivities = new ArrayList();
  final List mHistoricalRecords = new ArrayList();
  private Intent mIntent;
  private OnChooseActivityListener mOnChooseActivityListener;

  
  private ActivitySorter mActivitySorter = new DefaultActivitySorter();
  /**
   * The largest number of records kept; trimHistory drops the oldest beyond this.
   */
  private int mHistorySize = 50;
  private boolean mShouldLoadHistory = true;
  private boolean mHistoryRead = false;
  boolean mHistoryChanged = true;
  /**
   * Created on the thread that first calls getInstance, so that thread needs a Looper.
   */
  final Handler mHandler = new Handler();

  private IntentChooserHistory(Context context, String historyFileName) {
    // Appends ".xml" only to a non-empty name without it: "share" becomes "share.xml", while
    // "share.xml", empty and null are kept as is.
    mContext = context.getApplicationContext();
    if (!TextUtils.isEmpty(historyFileName)
        && !historyFileName.endsWith(".xml")) {
      mHistoryFileName = historyFileName + ".xml";
    } else {
      mHistoryFileName = historyFileName;
    }
  }

  public static IntentChooserHistory getInstance(Context context,
      String historyFileName) {
    IntentChooserHistory dataModel;
    synchronized (REGISTRY_LOCK) {
      dataModel = (IntentChooserHistory) mHistories.get(historyFileName);
      if (dataModel == null) {
        dataModel = new IntentChooserHistory(context, historyFileName);
        mHistories.put(historyFileName, dataModel);
      }
      synchronized (dataModel.mInstanceLock) {
        // Both flags start true, so the first call queues a load and sets mHistoryRead. After a
        // record is added, mHistoryChanged is left false, so later calls queue no further load.
        if (dataModel.mShouldLoadHistory && dataModel.mHistoryChanged) {
          dataModel.mShouldLoadHistory = false;
          dataModel.mHistoryRead = true;
          if (!TextUtils.isEmpty(dataModel.mHistoryFileName)) {
            PERSIST_EXECUTOR.execute(new HistoryLoadTask(dataModel));
          }
        }
      }
    }
    return dataModel;
  }

  private boolean addHistoricalRecord(HistoricalRecord historicalRecord) {
    synchronized (mInstanceLock) {
      // ArrayList.add returns true, so the rest of this block runs for every record.
      final boolean added = mHistoricalRecords.add(historicalRecord);
      if (added) {
        mHistoryChanged = true;
        trimHistory();
        synchronized (mInstanceLock) {
          // Instances come only from getInstance, whose first call sets this flag before any
          // record can be added.
          if (!mHistoryRead) {
            throw new IllegalStateException(
                "No preceding call to #readHistoricalData");
          }
          // mHistoryChanged was just set above, so a persist is queued after each record and the
          // flag is cleared again.
          if (mHistoryChanged) {
            mHistoryChanged = false;
            mShouldLoadHistory = true;
            if (!TextUtils.isEmpty(mHistoryFileName)) {
              PERSIST_EXECUTOR.execute(new HistoryPersistTask(this));
            }
          }
        }
        updateActivities();
      }
      return added;
    }
  }

  final void updateActivities() {
    synchronized (mInstanceLock) {
      // Observers are notified only when a sorter exists and at least one activity has been
      // resolved.
      if (mActivitySorter == null || mActivities.isEmpty()) {
        return;
      }
      // The sorter receives a read-only view of the records.
      mActivitySorter.sort(mActivities,
          Collections.unmodifiableList(mHistoricalRecords));
      notifyChanged();
    }
  }

  /**
   * Callers must hold mInstanceLock; addHistoricalRecord does.
   */
  final void trimHistory() {
    final List historicalRecords = mHistoricalRecords;
    final int recordCount = historicalRecords.size();
    final int pruneCount = recordCount - mHistorySize;
    if (pruneCount <= 0) {
      return;
    }
    mHistoryChanged = true;
    for (int i = 0; i < pruneCount; i++) {
      // Oldest records sit at the front: with 53 records and a size of 50, index 0 is removed
      // three times.
      historicalRecords.remove(0);
    }
  }

  public final int getActivityCount() {
    synchronized (mInstanceLock) {
      return mActivities.size();
    }
  }

  public final int indexOfActivity(ResolveInfo activity) {
    List activities = mActivities;
    final int activityCount = activities.size();
    for (int i = 0; i < activityCount; i++) {
      ActivityRecord currentActivity = (ActivityRecord) activities.get(i);
      // Compares by reference, so only ResolveInfo objects taken from this model match; any other
      // gives -1.
      if (currentActivity.resolveInfo == activity) {
        return i;
      }
    }
    return -1;
  }

  public final ResolveInfo getActivity(int index) {
    synchronized (mInstanceLock) {
      return ((ActivityRecord) mActivities.get(index)).resolveInfo;
    }
  }

  public final void setIntent(Intent intent) {
    synchronized (mInstanceLock) {
      // Passing the same Intent object again skips the package-manager query and sends no
      // notification.
      if (mIntent == intent) {
        return;
      }
      mIntent = intent;
      mActivities.clear();
      if (mIntent != null) {
        List resolveInfos = mContext.getPackageManager()
            .queryIntentActivities(intent, 0);
        final int resolveInfoCount = resolveInfos.size();
        for (int i = 0; i < resolveInfoCount; i++) {
          ResolveInfo resolveInfo = (ResolveInfo) resolveInfos.get(i);
          mActivities.add(
              new ActivityRecord(resolveInfo));
        }
        // If nothing resolves, updateActivities returns early and observers are not told that the
        // list was cleared.
        updateActivities();
      } else {
        // Notifies directly, because updateActivities stays silent on an empty list.
        notifyChanged();
      }
    }
  }

  public final void setOnChooseActivityListener(
      OnChooseActivityListener listener) {
    mOnChooseActivityListener = listener;
  }

  public final Intent chooseActivity(int index) {
    ActivityRecord chosenActivity =
      (ActivityRecord) mActivities.get(index);
    ComponentName chosenName = new ComponentName(
        chosenActivity.resolveInfo.activityInfo.packageName,
        chosenActivity.resolveInfo.activityInfo.name);

    // Copies the stored intent and makes it explicit for the chosen component.
    Intent choiceIntent = new Intent(mIntent);
    choiceIntent.setComponent(chosenName);

    if (mOnChooseActivityListener != null) {
      final boolean handled = mOnChooseActivityListener.onChooseActivity();
      // A listener returning true takes over: null is returned and no choice is recorded.
      if (handled) {
        return null;
      }
    }

    HistoricalRecord historicalRecord = new HistoricalRecord(chosenName,
        System.currentTimeMillis(), 1.0F);
    addHistoricalRecord(historicalRecord);

    return choiceIntent;
  }

  public final ResolveInfo getDefaultActivity() {
    synchronized (mInstanceLock) {
      // After sorting, index 0 is the top-ranked activity; null means nothing resolved.
      if (!mActivities.isEmpty()) {
        return ((ActivityRecord) mActivities.get(0)).resolveInfo;
      }
    }
    return null;
  }

  public final void setDefaultActivity(int index) {
    ActivityRecord newDefaultActivity =
      (ActivityRecord) mActivities.get(index);
    ActivityRecord oldDefaultActivity =
      (ActivityRecord) mActivities.get(0);

    final float weight;
    if (oldDefaultActivity != null) {
      // enough weight to move the chosen activity ahead of the current first one
      weight = oldDefaultActivity.weight -  newDefaultActivity.weight
          + 5.0F;
    } else {
      weight = 1.0F;
    }

    ComponentName defaultName = new ComponentName(
        newDefaultActivity.resolveInfo.activityInfo.packageName,
        newDefaultActivity.resolveInfo.activityInfo.name);
    HistoricalRecord historicalRecord = new HistoricalRecord(defaultName,
        System.currentTimeMillis(), weight);
    addHistoricalRecord(historicalRecord);
  }
}
