/*
 * Drives the per-screen PlaylistManager IntentServices directly through Robolectric. Each test
 * builds an intent whose action carries the screen's prefix and whose extras are keyed under
 * EXTRA. It runs handleIntent in the test thread, then reads the outcome from the last broadcast,
 * the manager's static current playlist and its stored status. The cases are a save/load round
 * trip, missing and stale files, a cancel arriving while an expand waits, and an expand that
 * fetches M3U and PLS playlists from a local HttpServer. Static state carries between calls, so
 * each test sets it before use.
 */
package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Every extra key is this prefix plus a name such as FILENAME, STATUS or MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA = "com.calnovex.adhan.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Three asset tracks given as four parallel arrays (files, titles, descriptions, types), one
	 * entry each per track; PlaylistTest uses it as its fixture too.
	 */
	static Playlist threeAssets() {
		return new PlaylistBuilder(RuntimeEnvironment.getApplication()).setName("Audio63340/playlist_test")
				.addTracks(new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "A", "B", "C" },
						new String[] { "a", "b", "c" }, new String[] { "asset", "asset", "asset" })
				.setOwner("Audio63340").build();
	}

	/**
	 * Runs the action on a fresh service instance in the calling thread; handleIntent calls
	 * onHandleIntent, so the broadcasts are recorded when this returns.
	 */
	private void handle(Class<? extends IntentService> manager, String action, String filename) {
		Intent intent = new Intent(action).putExtra(EXTRA + "FILENAME", filename);
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
	}

	/**
	 * Robolectric records broadcasts in order, so the last one answers the action just handled;
	 * with none sent, get(-1) throws.
	 */
	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void loadAfterSaveGivesTheSamePlaylistBack() {
		Playlist saved = threeAssets();
		saved.setCurrentIndex(2);
		saved.setRepeatMode(RepeatMode.ALL_TRACKS);
		Audio63340_PlaylistManager.setCurrentPlaylist(saved);
		handle(Audio63340_PlaylistManager.class, "com.calnovex.adhan.Audio63340.PlaylistManager.action.SAVE", "Audio63340_playlist.json");
		assertEquals("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());

		// Clearing the static playlist makes sure the one read afterwards comes from the file and
		// not from the save.
		Audio63340_PlaylistManager.setCurrentPlaylist(null);
		handle(Audio63340_PlaylistManager.class, "com.calnovex.adhan.Audio63340.PlaylistManager.action.LOAD", "Audio63340_playlist.json");
		assertEquals("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		// readStatus gives the status the manager stored; a good load is expected to leave FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio63340_PlaylistManager.readStatus(app));
		Playlist loaded = Audio63340_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.equalsPlaylist(saved));
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
		assertEquals("Audio63340/playlist_test", loaded.getFolder());
	}

	@Test
	public void missingOrStaleFileIsNotLoaded() throws Exception {
		String load = "com.calnovex.adhan.Audio63355.PlaylistManager.action.LOAD";
		String notLoaded = "com.calnovex.adhan.Audio63355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
		// Nothing has been saved under this name yet, so the load is expected to answer NOT_FOUND.
		handle(Audio63355_PlaylistManager.class, load, "Audio63355_playlist.json");
		assertEquals(notLoaded, lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		Audio63355_PlaylistManager.setCurrentPlaylist(threeAssets());
		handle(Audio63355_PlaylistManager.class, "com.calnovex.adhan.Audio63355.PlaylistManager.action.SAVE", "Audio63355_playlist.json");
		// Waits 20 ms so the file just saved is older than the 10 ms MAX_AGE_MILLISECS given next:
		// saved at t, loaded at t+20 or later, an age of at least 20 > 10, hence STALE.
		Thread.sleep(20);
		Intent loadTenMillisOld = new Intent(load).putExtra(EXTRA + "FILENAME", "Audio63355_playlist.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		Robolectric.buildIntentService(Audio63355_PlaylistManager.class, loadTenMillisOld).create().handleIntent();
		assertEquals(notLoaded, lastBroadcast().getAction());
		assertEquals("STALE", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.STALE, Audio63355_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandAfterCancelReportsOnlyTheCancel() throws Exception {
		// The managers are separate classes with static members, so each is reached by name
		// through reflection; the id passed to every assertion names the screen that failed.
		for (String id : new String[] { "63340", "63341", "63342", "63344", "63345", "63346", "63347", "63348", "63349", "63355", "63357" }) {
			String prefix = "com.calnovex.adhan.Audio" + id + ".PlaylistManager.";
			Class<?> manager = Class.forName("com.calnovex.adhan.Audio" + id + "_PlaylistManager");
			manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, threeAssets());
			// create() only builds the service; the EXPAND intent waits until handleIntent below.
			IntentServiceController<? extends IntentService> service = Robolectric
					.buildIntentService(manager.asSubclass(IntentService.class), new Intent(prefix + "action.EXPAND")).create();
			// CANCEL is delivered through onStartCommand while EXPAND is still waiting, the order
			// in which a cancel sent right after an expand would arrive.
			service.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
			// Counts the broadcasts so far, so that only those sent by the expand are inspected.
			int before = shadowOf(app).getBroadcastIntents().size();
			service.handleIntent();

			List<Intent> sent = shadowOf(app).getBroadcastIntents();
			int errors = 0;
			for (Intent broadcast : sent.subList(before, sent.size())) {
				if ((prefix + "broadcast.ERROR").equals(broadcast.getAction())) {
					errors++;
					assertEquals(id, "CANCELLED_EXPANDING", broadcast.getStringExtra(EXTRA + "STATUS"));
				}
			}
			// Exactly one ERROR carrying CANCELLED_EXPANDING is expected. The same status must be
			// stored under STATUS in the shared preferences named after the prefix without its
			// final dot.
			assertEquals(id, 1, errors);
			assertEquals(id, "CANCELLED_EXPANDING", app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE).getString("STATUS", null));
		}
	}

	/** The manager, handed a screen's four resource arrays. */
	public static class Manager extends Audio63357_PlaylistManager {
		/**
		 * Set by the test before the service runs; resource id n returns arrays[n - 1], so ids 1
		 * to 4 pick rows 0 to 3.
		 */
		static String[][] arrays;

		@Override
		public Resources getResources() {
			Resources resources = super.getResources();
			// Wraps the real Resources so that only getStringArray is replaced; the made-up ids
			// never reach the resource table.
			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					return arrays[id - 1];
				}
			};
		}
	}

	@Test
	public void expandFetchesRemotePlaylistsAndSaves() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The M3U body has one entry with an EXTINF title, an empty line and one bare URL; the PLS
		// body has a relative File1 with a title and an absolute File2 without one.
		serve(server, "/radio.m3u", "#EXTM3U\n#EXTINF:-1,Radio One\nhttp://127.0.0.1/one\n\nhttp://127.0.0.1/two\n");
		serve(server, "/radio.pls", "[playlist]\nNumberOfEntries=2\nFile1=three\nTitle1=Radio Three\nFile2=http://127.0.0.1/four\nLength2=-1\nVersion=2\n");
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Manager.arrays = new String[][] {
					{ "a.wav", base + "/radio.m3u", base + "/radio.pls" },
					{ "A", "M3U radio", "PLS radio" },
					{ "a", "m", "p" },
					{ "asset", "stream", "stream" } };
			// Starts from a playlist with no tracks, so all five expected items come from the
			// arrays.
			Audio63357_PlaylistManager.setCurrentPlaylist(new PlaylistBuilder(app).setName("Audio63357/playlist_test").build());
			Intent expand = new Intent("com.calnovex.adhan.Audio63357.PlaylistManager.action.EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
					.putExtra(EXTRA + "FILENAME", "Audio63357_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
			// Manager, not Audio63357_PlaylistManager, so its getResources supplies the arrays;
			// the HTTP fetches run inside handleIntent, before the finally block stops the server.
			Robolectric.buildIntentService(Manager.class, expand).create().handleIntent();
		} finally {
			server.stop(0);
		}

		Playlist expanded = Audio63357_PlaylistManager.getCurrentPlaylist();
		// Five items: the asset, then each remote playlist expanded into its two entries in place
		// of its row.
		assertEquals(5, expanded.size());
		assertEquals("A", expanded.getItem(0).getTitle());
		assertTrue(expanded.getItem(0).isAsset());
		assertEquals("Radio One", expanded.getItem(1).getTitle());
		// An entry without a title of its own is expected to take its row's title, M3U radio or
		// PLS radio.
		assertEquals("M3U radio", expanded.getItem(2).getTitle());
		assertEquals("http://127.0.0.1/two", expanded.getItem(2).getUri());
		assertTrue(expanded.getItem(2).getSource().isStreaming());
		assertEquals("Radio Three", expanded.getItem(3).getTitle());
		// A relative PLS entry is expected to resolve against the playlist's URL: three becomes
		// base + "/three".
		assertEquals(base + "/three", expanded.getItem(3).getUri());
		assertEquals("PLS radio", expanded.getItem(4).getTitle());
		assertEquals("p", expanded.getItem(4).getDescription());
		assertEquals("com.calnovex.adhan.Audio63357.PlaylistManager.broadcast.PLAYLIST_SAVED", lastBroadcast().getAction());
		assertTrue(new File(app.getFilesDir(), "Audio63357_playlist.json").exists());
	}

	private static void serve(HttpServer server, String path, String body) {
		server.createContext(path, exchange -> {
			// Sends the body with its exact length; the try block closes the stream, which ends
			// the exchange.
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}
}
