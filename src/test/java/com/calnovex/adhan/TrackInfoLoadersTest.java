/*
 * Runs the two AsyncTasks that fetch track details and captures what each hands its callback in
 * result. TrackInfoLoader reads a live StreamServer's stats page, and FileInfoTask reads tags
 * faked in Robolectric's MediaMetadataRetriever.
 */
package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.calnovex.adhan.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {

	/**
	 * The slot the callbacks write into, read after run returns; an array, because a lambda cannot
	 * assign a local variable.
	 */
	private final Object[] result = new Object[1];

	@Test
	public void trackInfoLoaderReadsTheStreamServersStats() throws Exception {
		StreamServer server = new StreamServer(0, new File(StreamServer.SOUND_FILE), StreamServer.BITRATE, StreamServer.SONG_TITLE, 5);
		// Two connections from one address, each read once so that the server has counted both
		// before the stats are fetched: two current, one unique, a peak of two.
		try (InputStream first = new URL(server.getStreamUrl()).openStream(); InputStream second = new URL(server.getStreamUrl()).openStream()) {
			first.read();
			second.read();
			run(new TrackInfoLoader(metadata -> result[0] = metadata), new String[] { server.getStreamUrl() });
		} finally {
			server.stop();
		}
		StreamMetadata metadata = (StreamMetadata) result[0];
		assertEquals(1, metadata.getStatus());
		assertEquals(2, metadata.getCurrentListeners());
		assertEquals(1, metadata.getUniqueListeners());
		assertEquals(2, metadata.getPeakListeners());
		assertEquals(5, metadata.getMaxListeners());
		assertEquals(StreamServer.BITRATE, metadata.getBitrate());
		assertEquals(StreamServer.SONG_TITLE, metadata.getStreamTitle());

		// The same server, gone: the empty result the callbacks check for.
		run(new TrackInfoLoader(m -> result[0] = m), new String[] { server.getStreamUrl() });
		// Once the server has stopped the fetch fails, and the callback is expected to get the
		// shared empty instance itself, hence assertSame.
		assertSame(StreamMetadata.empty(), result[0]);
	}

	@Test
	public void fileInfoTaskHandsTheFilesTagsWithTheAlbumArtistForAMissingArtist() throws Exception {
		String path = "/sdcard/Music/tone.mp3";
		// Only ALBUMARTIST is set, not ARTIST, so getArtist is expected to fall back to it.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		run(new FileInfoTask(info -> result[0] = info), new String[] { path });
		AudioMetadata info = (AudioMetadata) result[0];
		assertEquals("Band", info.getArtist());
		assertEquals("Tones", info.getAlbum());
		assertEquals("2016", info.getYear());
	}

	/** Runs the task in the background as Android does, then delivers its result on the main thread. */
	@SuppressWarnings("unchecked")
	private static void run(AsyncTask task, Object[] params) throws Exception {
		// get waits for doInBackground; onPostExecute is posted to the main looper, so idling it
		// is what runs the callback.
		task.execute(params).get();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
