/*
 * Tests AudioCacheService against a local HTTP server that serves TRACK, an HTML page, or a 404,
 * depending on the path. A download request writes the body to a cache file and broadcasts its
 * path. Asking for the same URL again reports it as already in the cache, and a delete request
 * removes the file. Saving and loading write the cache index under a named file, so a new service
 * instance can restore it. Every test starts a service through start(), which clears earlier
 * broadcasts, and then waits with await() for the broadcast that marks each step.
 */
package com.calnovex.adhan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * The body served for every path that does not end in .html. The cached file is compared with
	 * it byte for byte.
	 */
	private static final byte[] TRACK = "RIFF-not-really-a-wave".getBytes();

	private HttpServer server;
	private String base;
	private Application app;
	private final ServiceHost host = new ServiceHost();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Binding to port 0 lets the OS pick a free port, and base is built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// For example, /page.html returns 200 with text/html, /missing.wav returns 404 with
			// audio/wav and the TRACK body, and /tone.wav returns 200 with TRACK.
			byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : TRACK;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		// stop(0) shuts the server down at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void downloadsIntoTheCacheAndDeletes() throws Exception {
		String url = base + "tone.wav";
		AudioCacheService service = start(request(AudioCacheService.REQUEST_DOWNLOAD, url)).get();
		Intent downloaded = await(AudioCacheService.BROADCAST_DOWNLOADED);
		String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(CacheState.DOWNLOADED, service.getStatus(url));

		// A second request for the same URL must report the path already in use rather than
		// download again.
		service.onStartCommand(request(AudioCacheService.REQUEST_DOWNLOAD, url), 0, 2);
		assertEquals(path, await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		// After the delete broadcast, the file is gone and the URL no longer counts as cached.
		service.onStartCommand(request(AudioCacheService.DELETE_CACHED, url), 0, 3);
		await(AudioCacheService.BROADCAST_DELETED);
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void savedCacheLoadsBackIntoANewService() throws Exception {
		String url = base + "tone.wav";
		ServiceController<AudioCacheService> first = start(request(AudioCacheService.REQUEST_DOWNLOAD, url));
		String path = await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		// The index is saved under test_cache.dat, and the first service is destroyed only after
		// BROADCAST_SAVED confirms the save.
		first.get().onStartCommand(new Intent(AudioCacheService.SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat"), 0, 2);
		await(AudioCacheService.BROADCAST_SAVED);
		first.destroy();

		AudioCacheService second = start(new Intent(AudioCacheService.LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat")).get();
		// Right after start, the new service does not yet hold the URL. It is restored only by the
		// time BROADCAST_LOADED arrives.
		assertFalse(second.contains(url));
		await(AudioCacheService.BROADCAST_LOADED);
		assertTrue(second.isCached(url));
		assertEquals(path, second.getPath(url));
		assertEquals(CacheState.DOWNLOADED, second.getStatus(url));
	}

	@Test
	public void failedOrRefusedDownloadsBroadcastErrorAndLeaveNoFile() throws Exception {
		// A 404 and a text/html reply must both end in ERROR, with no file left at the path the
		// service assigned.
		for (String url : new String[] { base + "missing.wav", base + "page.html" }) {
			AudioCacheService service = start(request(AudioCacheService.REQUEST_DOWNLOAD, url)).get();
			await(AudioCacheService.BROADCAST_ERROR);
			assertEquals(CacheState.ERROR, service.getStatus(url));
			assertFalse(service.isCached(url));
			assertFalse(new File(service.getPath(url)).exists());
		}
	}

	private static Intent request(String action, String url) {
		return new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
	}

	/**
	 * Clears earlier broadcasts so await sees only this service's broadcasts, then creates the
	 * service and delivers the intent with start id 1.
	 */
	private ServiceController<AudioCacheService> start(Intent intent) {
		shadowOf(app).clearBroadcastIntents();
		return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * The host's part: runs the services the app started, delivers the broadcasts, and returns the
	 * first broadcast with the action since the last call.
	 */
	private Intent await(String action) throws Exception {
		// Polls up to 1000 times with a 10 ms sleep, which is roughly ten seconds, before the test
		// fails.
		for (int i = 0; i < 1000; i++) {
			host.run();
			for (Intent intent : shadowOf(app).getBroadcastIntents()) {
				if (action.equals(intent.getAction())) {
					// Clearing on a match also drops any other broadcasts already sent, so the
					// next await sees only what comes after this point.
					shadowOf(app).clearBroadcastIntents();
					return intent;
				}
			}
			// The file check deletes on a background thread.
			Thread.sleep(10);
		}
		fail("no broadcast " + action);
		return null;
	}
}
