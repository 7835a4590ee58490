/*
 * Builds the launcher activity through its whole lifecycle and checks its list: ten rows, from
 * Playlist 63340 to Playlist 63357. A tap on a row must start that row's screen with
 * FLAG_ACTIVITY_CLEAR_TOP set.
 */
package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void listsTheTenPlaylistScreens() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.getListView();
		assertEquals(10, list.getCount());
		assertEquals("Playlist 63340", list.getItemAtPosition(0));
		assertEquals("Playlist 63357", list.getItemAtPosition(9));
	}

	@Test
	public void aTapOnARowStartsThatScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.getListView();
		// Row 2 is expected to open Audio63342; the flag is tested by masking, since other flags
		// may be set as well.
		list.performItemClick(list.getChildAt(2), 2, 2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Audio63342.class.getName(), started.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
