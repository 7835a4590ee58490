/*
 * Starts SetRingtoneService for an asset track, as a screen would, and checks the effects. Exactly
 * one RINGTONE_SET broadcast is expected. The default ringtone must point at a media entry with
 * the track's title, flagged as ringtone and not as alarm, whose content matches the asset byte
 * for byte.
 */
package com.calnovex.adhan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * The track's asset folder; run hands it to the service, and the test reads the asset from it
	 * to compare.
	 */
	private static final String FOLDER = "Audio63340/playlist_470087_503402_63340";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void setsAnAssetTrackAsTheRingtone() throws Exception {
		run(new AudioItem("Tone 1", "track1.wav", "", AudioSource.ASSET));

		// List.of makes an exact match, so any other broadcast, before or after, fails the test.
		assertEquals(List.of(SetRingtoneService.RINGTONE_SET), actions());
		// The setting points at the new media entry, which holds the track.
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (Cursor entry = app.getContentResolver().query(ringtone, new String[] { MediaStore.MediaColumns.TITLE,
				MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM }, null, null, null)) {
			assertTrue(entry.moveToFirst());
			assertEquals("Tone 1", entry.getString(0));
			assertEquals(1, entry.getInt(1));
			assertEquals(0, entry.getInt(2));
		}
		try (InputStream asset = app.getAssets().open(FOLDER + "/track1.wav");
				InputStream copy = app.getContentResolver().openInputStream(ringtone)) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}
	}

	/**
	 * As a screen's setAsRingtone starts it; the IntentService's worker runs onHandleIntent.
	 */
	private void run(AudioItem item) {
		Intent intent = new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER)
				.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// onHandleIntent is called directly on the created service, so the work runs in this
		// thread and is finished when run returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
	}

	private List<String> actions() {
		return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).toList();
	}
}
