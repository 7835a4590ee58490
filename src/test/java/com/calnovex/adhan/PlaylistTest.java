/*
 * Checks Playlist's shuffle order and PlaylistStore's failed and cancelled states. It uses the
 * three-asset fixture from PlaylistManagerTest, which JUnit builds anew for each test instance.
 */
package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Playlist playlist = PlaylistManagerTest.threeAssets();

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
		playlist.setCurrentIndex(1);
		playlist.setPlayOrder(PlayOrder.SHUFFLE);
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(playlist.getCurrentIndex());
		// With no repeat, advance is expected to return false once every track has played; each
		// index must be new, so no track plays twice.
		while (playlist.advance(TrackAdvanceReason.MANUAL)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(3, played.size());
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		// With ALL_TRACKS the next advance wraps around, and the test expects index 1, the track
		// the shuffle started from.
		playlist.advance(TrackAdvanceReason.MANUAL);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("B", playlist.getItem(1).getTitle());
	}

	@Test
	public void storeFailsOnMissingOrBrokenFilesAndStopsWhenCancelled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlaylistStore store = new PlaylistStore();
		try {
			store.load(app, "missing.json");
			throw new AssertionError("loaded a missing file");
		} catch (FileNotFoundException expected) {
			assertTrue(store.isFailed());
		}

		// A file holding only a timestamp counts as broken: the load must fail with an IOException
		// other than FileNotFoundException.
		try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
			out.write("{\"timestamp\": 1}".getBytes("UTF-8"));
		}
		store = new PlaylistStore();
		try {
			store.load(app, "broken.json");
			throw new AssertionError("loaded a broken file");
		} catch (IOException expected) {
			assertFalse(expected instanceof FileNotFoundException);
			assertTrue(store.isFailed());
		}

		new PlaylistStore(playlist).save(app, "saved.json");
		store = new PlaylistStore();
		// A store already CANCELLED before load is expected to stay cancelled and to yield no
		// playlist.
		store.state = TaskState.CANCELLED;
		store.load(app, "saved.json");
		assertTrue(store.isCancelled());
		assertNull(store.toPlaylist());
	}
}
