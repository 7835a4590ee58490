package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;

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
}
