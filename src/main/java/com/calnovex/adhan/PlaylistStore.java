/*
 * Writes a Playlist and its playback settings as one JSON object to a private app file, and reads
 * it back into a new Playlist. load() and save() share the volatile state with a caller on another
 * thread. A load drops what it read if the state turns CANCELLED before it finishes, and both
 * methods set FAILED when they leave with an exception. After a load that finishes, toPlaylist()
 * and timestamp give the playlist and the time it was saved. A store made with a playlist can save
 * it at once.
 */
package com.calnovex.adhan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Saves a playlist as JSON in a file of the app's private files (e.g. Audio63340_playlist.json),
 * with the time it was saved, and loads it back:
 * {"timestamp": ms, "id", "name", "owner", "loadMode", "playOrder", "repeatMode", "currentIndex",
 * "playerState", "items": [{"title", "uri", "description", "source"}, ...]}.
 */
public class PlaylistStore {

	/**
	 * Set to CANCELLED from another thread to make a load drop what it read.
	 */
	public volatile TaskState state = TaskState.PENDING;
	/**
	 * When the playlist was saved, in milliseconds since the epoch.
	 */
	public long timestamp;
	/**
	 * Set by the constructor for saving, or replaced by a load that finishes uncancelled; a failed
	 * or cancelled load leaves it as it was.
	 */
	private Playlist playlist;

	public PlaylistStore() {
	}

	public PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Throws FileNotFoundException when there is no such file, and IOException when it cannot be
	 * read or is not a playlist.
	 */
	public void load(Context context, String filename) throws FileNotFoundException, IOException {
		// A store that is already cancelled reads nothing and keeps its state.
		if (state == TaskState.CANCELLED) {
			return;
		}
		state = TaskState.RUNNING;
		try {
			// A missing file throws FileNotFoundException from openFileInput, and it passes
			// through unwrapped.
			JSONObject json = new JSONObject(read(context.openFileInput(filename)));
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				// Every enum was stored with name(), so valueOf reads it back. An unknown name
				// throws IllegalArgumentException, which the catch below reports as no playlist.
				items.add(new AudioItem(item.getString("title"), item.getString("uri"), item.getString("description"),
						AudioSource.valueOf(item.getString("source"))));
			}
			// Owner is read with optString and a null default because org.json's put leaves the
			// key out when the owner saved was null.
			Playlist loaded = new Playlist(json.getString("id"), json.getString("name"), json.optString("owner", null),
					PlaylistLoadMode.valueOf(json.getString("loadMode")), items);
			loaded.setPlayOrder(PlayOrder.valueOf(json.getString("playOrder")));
			loaded.setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")));
			loaded.setCurrentIndex(json.getInt("currentIndex"));
			loaded.setPlayerState(PlayerState.valueOf(json.getString("playerState")));
			// The parsed result is kept only if no cancel came in while parsing. Otherwise the old
			// playlist and timestamp stay, and the state stays CANCELLED.
			if (state == TaskState.RUNNING) {
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				state = TaskState.FINISHED;
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(filename + " holds no playlist", e);
		} finally {
			// An exception leaves the state RUNNING, and this turns it into FAILED; a finished or
			// cancelled load is left alone.
			if (state == TaskState.RUNNING) {
				state = TaskState.FAILED;
			}
		}
	}

	public void save(Context context, String filename) throws IOException {
		// Unlike load, save runs even after a cancel and overwrites the CANCELLED state.
		state = TaskState.RUNNING;
		try {
			JSONArray items = new JSONArray();
			// Needs a playlist, so a store made with the no-argument constructor must load one
			// before it can save.
			for (int i = 0; i < playlist.size(); i++) {
				AudioItem item = playlist.getItem(i);
				items.put(new JSONObject().put("title", item.getTitle()).put("uri", item.getUri())
						.put("description", item.getDescription()).put("source", item.getSource().name()));
			}
			// The time is taken before the file is written, so timestamp and the saved value are
			// the same number.
			timestamp = System.currentTimeMillis();
			JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.getId())
					.put("name", playlist.getName()).put("owner", playlist.getOwner())
					.put("loadMode", playlist.getLoadMode().name()).put("playOrder", playlist.getPlayOrder().name())
					.put("repeatMode", playlist.getRepeatMode().name()).put("currentIndex", playlist.getCurrentIndex())
					.put("playerState", playlist.getPlayerState().name()).put("items", items);
			// MODE_PRIVATE replaces any file of that name, so only the latest save is kept.
			OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			// The checked JSONException is wrapped so that callers handle a single exception type.
			throw new IOException(e);
		} finally {
			if (state == TaskState.RUNNING) {
				state = TaskState.FAILED;
			}
		}
	}

	/**
	 * The playlist loaded, or the one given to save; null after a failed load.
	 */
	public Playlist toPlaylist() {
		return playlist;
	}

	/**
	 * Reads the stream to its end in 4 KB chunks and decodes it as UTF-8, the encoding save
	 * writes. The stream is closed even when reading fails.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean isFailed() {
		return state == TaskState.FAILED;
	}
}
