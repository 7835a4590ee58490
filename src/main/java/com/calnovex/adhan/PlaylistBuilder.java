/*
 * Turns a screen's four parallel resource arrays into a Playlist. The setters record the entries
 * and settings. build() then walks the entries in order and makes one AudioItem per entry. A
 * stream entry that points at a remote .m3u or .pls file is instead fetched, and each address it
 * lists becomes a stream item. The volatile task state is shared with cancel() and the is* checks,
 * so another thread can stop a build between entries or make it return null at the end. Nothing
 * resets a CANCELLED state, so after cancel() every later build() returns null.
 */
package com.calnovex.adhan;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a playlist from a screen's four resource arrays, AudioNNNNN_track_files, _track_titles,
 * _track_descriptions and _track_types, which hold one entry per index. The type says where the
 * file entry is played from:
 * <ul>
 * <li>"asset": a file name in the playlist's folder under assets (the name given to setName,
 * e.g. assets/Audio63340/playlist_470087_503402_63340/track1.wav);</li>
 * <li>"file": a path of a file on the device;</li>
 * <li>"stream": the http(s) URL of a live stream;</li>
 * <li>"url": the http(s) URL of an audio file, which can be downloaded into the cache.</li>
 * </ul>
 * A "stream" entry whose URL path ends in .m3u or .pls is a remote playlist: build() fetches it
 * and puts the streams it lists in its place, each titled by its #EXTINF or TitleN line, or else
 * by the entry's own title, and described by the entry's description. Such entries make the
 * playlist expandable (Playlist.canLoadFromResources), and then its playlist manager expands it
 * off the main thread.
 */
public class PlaylistBuilder {

	/**
	 * Used as both the connect and the read timeout of a remote playlist fetch. A wait that runs
	 * past 15 s ends in an IOException, which fails the whole build.
	 */
	private static final int TIMEOUT_MILLIS = 15000;
	/**
	 * Matches a whole .pls key line in any case: group 1 is file or title, group 2 the entry
	 * number and group 3 the value. For example, "Title2=Evening" gives title, 2 and Evening. Keys
	 * such as NumberOfEntries or Version do not match and are skipped.
	 */
	private static final Pattern PLS_LINE = Pattern.compile("(file|title)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);

	/**
	 * One four-string record per track, in file, title, description, type order; build() reads
	 * them by the indexes 0 to 3.
	 */
	private final List<String[]> entries = new ArrayList<String[]>();
	/**
	 * Null for a new playlist, in which case build() gives it a random UUID.
	 */
	private String id;
	private String name;
	private String owner;
	private PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * build() sets FINISHED only while the state is still RUNNING, so a cancel that lands during
	 * the loop still yields null.
	 */
	private volatile TaskState state = TaskState.PENDING;

	/**
	 * A builder for a new playlist, which gets a new id.
	 */
	public PlaylistBuilder(Context context) {
	}

	/**
	 * A builder that keeps the id and name of an existing playlist.
	 */
	public PlaylistBuilder(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public PlaylistBuilder setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Reads the four arrays through the context's resources and appends them. Calling it twice, or
	 * together with addTracks, adds to the entries already there rather than replacing them.
	 */
	public PlaylistBuilder setResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
	}

	/**
	 * Copies element i of each array into one record. The loop runs over files, so the other
	 * arrays need at least as many elements, and any extra elements they hold are ignored. Types
	 * are neither checked nor acted on until build().
	 */
	public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
		for (int i = 0; i < files.length; i++) {
			entries.add(new String[] { files[i], titles[i], descriptions[i], types[i] });
		}
		return this;
	}

	public PlaylistBuilder setLoadMode(PlaylistLoadMode loadMode) {
		this.loadMode = loadMode;
		return this;
	}

	public PlaylistBuilder setPlayOrder(PlayOrder playOrder) {
		this.playOrder = playOrder;
		return this;
	}

	public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		return this;
	}

	/**
	 * The class name of the screen the playlist belongs to.
	 */
	public PlaylistBuilder setOwner(String owner) {
		this.owner = owner;
		return this;
	}

	/**
	 * Returns null when cancelled, or when a remote playlist could not be fetched.
	 */
	public Playlist build() {
		// A builder cancelled before it starts returns null without reading any entry.
		if (state == TaskState.CANCELLED) {
			return null;
		}
		state = TaskState.RUNNING;
		List<AudioItem> items = new ArrayList<AudioItem>();
		try {
			for (String[] entry : entries) {
				// Cancellation is checked once per entry, so a remote playlist already being
				// fetched finishes its fetch first.
				if (state == TaskState.CANCELLED) {
					return null;
				}
				// Entry order is kept: the streams a remote playlist lists take that entry's one
				// place in the list.
				if (isRemotePlaylist(entry[3], entry[0])) {
					items.addAll(expand(entry[0], entry[1], entry[2]));
				} else {
					// The type is trimmed and upper-cased to name an AudioSource constant, so "
					// Url" becomes URL. AudioItem takes the title first and the file second, the
					// reverse of the entry record.
					items.add(new AudioItem(entry[1], entry[0], entry[2], AudioSource.valueOf(entry[3].trim().toUpperCase(Locale.US))));
				}
			}
		} catch (IOException e) {
			// One failed fetch or bad address fails the whole build, not just that entry, and the
			// items gathered so far are dropped.
			e.printStackTrace();
			state = TaskState.FAILED;
			return null;
		}
		// Only the two-argument constructor sets id, so a builder made from a Context always gets
		// a fresh UUID string here.
		Playlist playlist = new Playlist(id != null ? id : UUID.randomUUID().toString(), name, owner, loadMode, items);
		playlist.setPlayOrder(playOrder);
		playlist.setRepeatMode(repeatMode);
		// A cancel that arrives after the loop keeps its CANCELLED state and turns the finished
		// playlist into null.
		if (state == TaskState.RUNNING) {
			state = TaskState.FINISHED;
		}
		return state == TaskState.CANCELLED ? null : playlist;
	}

	static boolean isRemotePlaylist(String type, String file) {
		String path = Uri.parse(file).getPath();
		if (!"stream".equalsIgnoreCase(type.trim()) || path == null) {
			return false;
		}
		path = path.toLowerCase(Locale.US);
		return path.endsWith(".m3u") || path.endsWith(".pls");
	}

	/**
	 * Fetches a remote .m3u (#EXTINF title lines, then addresses) or .pls ([playlist] with FileN
	 * and TitleN) playlist, and returns its entries as streams. Relative addresses are resolved
	 * against the playlist's URL.
	 */
	private List<AudioItem> expand(String address, String title, String description) throws IOException {
		URL url = new URL(address);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		// TreeMaps keyed by entry number put File2 before File10 whatever the line order, and let
		// each TitleN be found by the number of its FileN.
		Map<Integer, String> plsFiles = new TreeMap<Integer, String>();
		Map<Integer, String> plsTitles = new TreeMap<Integer, String>();
		List<AudioItem> items = new ArrayList<AudioItem>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// Once a [playlist] line is seen, every later line is read only as a .pls key, and
			// #EXTINF or bare address lines are no longer taken as .m3u.
			boolean pls = false;
			String entryTitle = null;
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				Matcher plsLine = PLS_LINE.matcher(line);
				if ("[playlist]".equalsIgnoreCase(line)) {
					pls = true;
				} else if (pls) {
					if (plsLine.matches()) {
						Map<Integer, String> values = "file".equalsIgnoreCase(plsLine.group(1)) ? plsFiles : plsTitles;
						// A repeated key keeps its last value.
						values.put(Integer.valueOf(plsLine.group(2)), plsLine.group(3).trim());
					}
				} else if (line.startsWith("#EXTINF:")) {
					// The title is whatever follows the first comma, so "#EXTINF:-1,Morning News"
					// gives "Morning News". A line with no comma leaves no title, so the entry's
					// own title is used.
					int comma = line.indexOf(',');
					entryTitle = comma < 0 ? null : line.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					items.add(stream(url, line, entryTitle, title, description));
					// An #EXTINF title applies only to the address right after it.
					entryTitle = null;
				}
			}
			reader.close();
		} finally {
			connection.disconnect();
		}
		// .pls streams come after any .m3u addresses read before the [playlist] line. A FileN with
		// no TitleN falls back to the entry's title.
		for (Map.Entry<Integer, String> file : plsFiles.entrySet()) {
			items.add(stream(url, file.getValue(), plsTitles.get(file.getKey()), title, description));
		}
		return items;
	}

	private static AudioItem stream(URL base, String address, String entryTitle, String title, String description) throws IOException {
		String itemTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : title;
		return new AudioItem(itemTitle, new URL(base, address).toString(), description, AudioSource.STREAM);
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

	/**
	 * Only sets the flag; build() notices it between entries and again at the end.
	 */
	public void cancel() {
		state = TaskState.CANCELLED;
	}
}
