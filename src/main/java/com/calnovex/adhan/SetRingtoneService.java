/*
 * Runs each request on the IntentService's worker thread, one at a time. It builds the media store
 * row from the item and the sound type, opens the source, inserts the row and copies the bytes
 * into it. Only after a complete copy does it make the new row the default for the type and
 * broadcast success. An IOException on the way removes any row already inserted and broadcasts the
 * error text instead.
 */
package com.calnovex.adhan;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the phone's ringtone, notification or alarm sound (RINGTONE_TYPE, one of
 * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM): adds an entry to the media
 * store in the external storage's folder for that type, copies the AUDIO_ITEM (an asset in
 * AUDIO_FOLDER, a file or a URL) into it and makes it the default sound. Broadcasts
 * RINGTONE_SET, or ERROR with an ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.calnovex.adhan.SetRingtoneService.AUDIO_ITEM";

	public static final String AUDIO_FOLDER = "com.calnovex.adhan.SetRingtoneService.AUDIO_FOLDER";

	public static final String RINGTONE_TYPE = "com.calnovex.adhan.SetRingtoneService.RINGTONE_TYPE";

	public static final String RINGTONE_SET = "com.calnovex.adhan.SetRingtoneService.RINGTONE_SET";

	public static final String ERROR = "com.calnovex.adhan.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		// With no type given, the sound becomes the ringtone. Any type other than alarm or
		// notification also goes to the Ringtones folder.
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, Uri.parse(item.getUri()).getLastPathSegment());
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
		// Each of the three known types sets exactly one of these flags, and IS_MUSIC is always
		// false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		Uri uri = null;
		try {
			// The source is opened before the row is inserted, so a missing asset or file, or an
			// unreachable URL, fails without touching the media store. An asset is looked up as
			// AUDIO_FOLDER/uri.
			InputStream in = item.isAsset() ? getAssets().open(intent.getStringExtra(AUDIO_FOLDER) + "/" + item.getUri())
					: item.getSource().isLocal() ? new FileInputStream(item.getUri()) : new URL(item.getUri()).openStream();
			try {
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				OutputStream out = getContentResolver().openOutputStream(uri);
				try {
					// Copies in 8 KB chunks until the source reports its end.
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// A half-written entry is taken out of the media store again.
			if (uri != null) {
				getContentResolver().delete(uri, null, null);
			}
			sendError(e.toString());
			return;
		}
		// Reached only after the copy has completed and both streams are closed.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		sendBroadcast(new Intent(RINGTONE_SET));
	}

	private void sendError(String message) {
		sendBroadcast(new Intent(ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, message));
	}
}
