/*
 * Registers two text/plain ACTION_SEND targets in Robolectric's package manager and checks how
 * IntentChooserHistory ranks them. A choice must move its target to the top, and a second instance
 * on the same file must read that ranking back. That read is awaited by polling the main looper,
 * because the assertions only hold once the stored history has arrived.
 */
package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentChooserHistoryTest {

	/**
	 * Fills only the package and class names, the two fields the assertions read.
	 */
	private static ResolveInfo activity(String packageName, String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = name;
		return info;
	}

	@Test
	public void ordersActivitiesByTheirHistoryAndReadsBackWhatItPersisted() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, activity("com.example.mail", "com.example.mail.Send"));
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, activity("com.example.chat", "com.example.chat.Send"));

		IntentChooserHistory history = IntentChooserHistory.getInstance(context, "chooser_history");
		history.setIntent(send);
		// Before any choice, the target registered first is expected at index 0.
		assertEquals("com.example.mail", history.getActivity(0).activityInfo.packageName);
		// Choosing index 1 returns an intent aimed at that activity and records the choice, which
		// lifts chat to index 0.
		Intent chosen = history.chooseActivity(1);
		assertEquals("com.example.chat.Send", chosen.getComponent().getClassName());
		assertEquals("com.example.chat", history.getActivity(0).activityInfo.packageName);

		// The same file under its full name is a second instance, which reads the file back.
		IntentChooserHistory reread = IntentChooserHistory.getInstance(context, "chooser_history.xml");
		reread.setIntent(send);
		// Polls up to 500 times at 10 ms each, about five seconds, idling the main looper every
		// round so a result posted back can arrive; it stops early once chat heads the list.
		for (int i = 0; i < 500 && !"com.example.chat".equals(reread.getActivity(0).activityInfo.packageName); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("com.example.chat", reread.getActivity(0).activityInfo.packageName);
		assertEquals(2, reread.getActivityCount());
	}
}
