package com.calnovex.adhan;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    /**
     * The transition is prepared before the start is queued, the same order used in
     * launchNamedActivity.
     */
    public static void launchIntent(Activity activity, Intent intent) {
        ActivityTransition.prepare();
        ActivityTransition.start(activity, new PendingActivityStart(activity, intent));
    }

    public static void launchNamedActivity(Activity parentActivity, String activityClassName, String activityLabel) {
        // The name is resolved relative to the app package. For example, package "com.x" and name
        // "ui.Foo" give "com.x.ui.Foo".
        String activityName = parentActivity.getPackageName() + "." + activityClassName;
        try {
            Class cls = Class.forName(activityName);
            if (Activity.class.isAssignableFrom(cls)) {
                Intent intent = new Intent(parentActivity, cls);
                // An existing instance of the target is brought forward and the activities above
                // it are cleared.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityTransition.prepare();
                ActivityTransition.start(parentActivity, new PendingActivityStart(parentActivity, intent));
                return;
            }
            // Classes that are not activities are instantiated and their runIntent methods invoked
            Object instance = cls.newInstance();
            // Every declared method named runIntent is invoked with the parent activity. An
            // exception thrown inside one is swallowed, so the remaining ones still run.
            for (Method m : cls.getDeclaredMethods()) {
                if (m.getName().equals("runIntent")) {
                    try {
                        m.invoke(instance, parentActivity);
                    } catch (InvocationTargetException e) {
                    }
                }
            }
        } catch (ClassNotFoundException e) {
            // An unknown name launches nothing and is logged; nothing is thrown to the caller.
            Log.e(ActivityLauncher.class.getSimpleName(), "Unknown class '" + activityName + "' for '" + activityLabel + "' activity.");
        } catch (InstantiationException | IllegalAccessException e) {
        }
    }
}
