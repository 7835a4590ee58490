/*
 * Stand-in for a Shoutcast-style stream server, which can't be had here (JDK com.sun.net.httpserver).
 * On 127.0.0.1 it serves:
 *   /stream.mp3               the audio stream: stream.mp3 beside this file (a 440 Hz tone made with
 *                             `sox -n -r 22050 -c 1 -C 32 stream.mp3 synth 2 sine 440 vol 0.5`),
 *                             looped and paced at its bitrate for as long as the listener stays;
 *   /listen.pls, /listen.m3u  the remote playlist, listing that stream;
 *   /7.html                   the stats page: <body>current,status,peak,max,unique,bitrate,song</body>.
 * Its listener counts are its own: connections streaming now, their distinct client addresses, the
 * most at once, and a maximum beyond which it turns listeners away.
 * Start it from the project folder: java -cp target/classes com.calnovex.adhan.stubs.StreamServer
 * or in-process: StreamServer.start().
 */
package com.calnovex.adhan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {

	/** The port the app's data names. */
	public static final int PORT = 8765;
	public static final String SOUND_FILE = "stubs/com/calnovex/adhan/stubs/stream.mp3";
	/** kbit/s of SOUND_FILE. */
	public static final int BITRATE = 32;
	public static final String STATION_NAME = "Tone radio";
	public static final String SONG_TITLE = "Tone, 440 Hz";
	public static final int MAX_LISTENERS = 32;

	private static StreamServer shared;

	private final File sound;
	private final int bitrate;
	private final String songTitle;
	private final int maxListeners;
	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/** The client address of each connection streaming now. */
	private final List<String> listeners = new ArrayList<>();
	private int peakListeners;

	/** Starts a server on 127.0.0.1 at the port (0: any free one). */
	public StreamServer(int port, File sound, int bitrate, String songTitle, int maxListeners) throws IOException {
		this.sound = sound;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
		this.maxListeners = maxListeners;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/stream.mp3", this::stream);
		server.createContext("/listen.pls", exchange -> send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + getStreamUrl() + "\nTitle1=" + STATION_NAME + "\nLength1=-1\nVersion=2\n"));
		server.createContext("/listen.m3u", exchange -> send(exchange, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1," + STATION_NAME + "\n" + getStreamUrl() + "\n"));
		server.createContext("/7.html", this::stats);
		// One thread for each listener streaming.
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the server the app's data names (127.0.0.1:PORT), once in this JVM, and returns it. */
	public static synchronized StreamServer start() throws IOException {
		if (shared == null) {
			shared = new StreamServer(PORT, new File(SOUND_FILE), BITRATE, SONG_TITLE, MAX_LISTENERS);
		}
		return shared;
	}

	public static void main(String[] args) throws IOException {
		StreamServer streamServer = start();
		System.out.println("Stream " + streamServer.getStreamUrl() + ", playlists " + streamServer.getBaseUrl() + "/listen.pls and /listen.m3u, stats " + streamServer.getBaseUrl() + "/7.html");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getStreamUrl() {
		return getBaseUrl() + "/stream.mp3";
	}

	private String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private synchronized boolean join(String address) {
		if (listeners.size() >= maxListeners) {
			return false;
		}
		listeners.add(address);
		peakListeners = Math.max(peakListeners, listeners.size());
		return true;
	}

	private synchronized void leave(String address) {
		listeners.remove(address);
	}

	private void stats(HttpExchange exchange) throws IOException {
		String stats;
		synchronized (this) {
			// Status is 1 whenever the sound file exists, whereas a Shoutcast server reports
			// whether a source is connected; the seven fields follow Shoutcast's 7.html order.
			stats = listeners.size() + "," + (sound.isFile() ? 1 : 0) + "," + peakListeners + "," + maxListeners + "," + new HashSet<>(listeners).size() + "," + bitrate + "," + songTitle;
		}
		send(exchange, "text/html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + stats + "</body></html>");
	}

	private void stream(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		if (!sound.isFile() || !join(address)) {
			// No source on air, or the server is full.
			exchange.sendResponseHeaders(sound.isFile() ? 503 : 404, -1);
			exchange.close();
			return;
		}
		try {
			byte[] audio = Files.readAllBytes(sound.toPath());
			// A quarter of a second of audio every quarter of a second.
			int chunk = bitrate * 1000 / 8 / 4;
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A plain HTTP 200 with a chunked body (length 0) and no icy- headers, unlike a
			// Shoutcast v1 server, which answers with an ICY status line and can interleave titles
			// when the client asks for Icy-MetaData.
			exchange.sendResponseHeaders(200, 0);
			OutputStream body = exchange.getResponseBody();
			for (int at = 0;; at = at + chunk < audio.length ? at + chunk : 0) {
				body.write(audio, at, Math.min(chunk, audio.length - at));
				body.flush();
				Thread.sleep(250);
			}
		} catch (IOException | InterruptedException e) {
			// The listener left, or the server stops.
		} finally {
			leave(address);
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String contentType, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream body = exchange.getResponseBody()) {
			body.write(bytes);
		}
	}
}
