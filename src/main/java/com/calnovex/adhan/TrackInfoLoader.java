/*
 * Runs the stats request on AsyncTask's background thread and delivers the result on the main
 * thread, unless the task was cancelled. It fetches the page, joins its lines, cuts out the text
 * between the body tags and parses seven comma-separated fields. Any network error, parse error or
 * missing field gives StreamMetadata.empty(), so the listener always receives an object.
 */
package com.calnovex.adhan;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a stream's stats from its Shoutcast-style server: the stats page /7.html on the stream's
 * host and port holds, inside its body, "current,status,peak,max,unique,bitrate,song title".
 * Hands the listener a StreamMetadata, or StreamMetadata.empty() when the page can't be had.
 */
final class TrackInfoLoader extends AsyncTask<String, Void, StreamMetadata> implements CancellableTask {

	private static final int TIMEOUT_MILLIS = 15000;

	private MetadataListener listener;

	TrackInfoLoader(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onCancelled() {
		// Dropping the listener stops a late result from reaching a caller that cancelled.
		listener = null;
	}

	@Override
	protected StreamMetadata doInBackground(String... streamUrls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrls[0]), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers answer the stats page only to a browser's user agent.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			StringBuilder page = new StringBuilder();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				// Lines are joined with no separator, so a body split over several lines is read
				// as one.
				for (String line; (line = reader.readLine()) != null;) {
					page.append(line);
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
				connection.disconnect();
			}
			int start = page.indexOf("<body>") + "<body>".length();
			// The song title is last and may itself hold commas.
			String[] fields = page.substring(start, page.indexOf("</body>", start)).split(",", 7);
			// For example, "12,1,40,500,9,128,Artist - Song, Live" gives 12 current, status 1, 40
			// peak, 500 max, 9 unique, 128 kbit/s and the title "Artist - Song, Live".
			return new StreamMetadata(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
		} catch (IOException | IndexOutOfBoundsException | NumberFormatException e) {
			e.printStackTrace();
			return StreamMetadata.empty();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		// Checks both, since onCancelled clears the listener and isCancelled covers a cancel that
		// came while the task ran.
		if (!isCancelled() && listener != null) {
			listener.onMetadata(metadata);
		}
	}
}
