/*
 * Checks Audio63342 as opened from the launcher: its three tones over a background image, playback
 * started from a tapped row, pause, next, shuffle and repeat reaching AudioService and the screen,
 * and the tags shown by the track info dialog. Each action is followed by host.run() so the
 * service's state and the views agree before they are checked.
 */
package com.calnovex.adhan;

import static com.calnovex.adhan.ServiceHost.drawableOf;
import static com.calnovex.adhan.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Audio63342 opened from the launcher as a user opens it, playing through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63342Test {

	private ServiceHost host;
	private AudioService service;
	private Audio63342 screen;
	private ListView list;

	@Before
	public void openFromTheLauncher() throws Exception {
		host = new ServiceHost();
		service = host.bindable(AudioService.class);
		screen = host.openFromLauncher(Audio63342.class).get();
		// Kept from setup; every test works on this screen's list.
		list = screen.getListView();
	}

	@Test
	public void listsItsTonesAndPlaysATappedRow() throws Exception {
		assertEquals(3, list.getCount());
		// The adapter holds AudioItem objects in this order: "Tone E", "Tone C", "Tone G".
		assertEquals("Tone E", ((AudioItem) list.getItemAtPosition(0)).getTitle());
		assertEquals("Tone G", ((AudioItem) list.getItemAtPosition(2)).getTitle());
		// Only checks that some drawable is set, not which one.
		assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());

		// Row 1 is "Tone C".
		shadowOf(list).performItemClick(1);
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone C", service.getCurrentItem().getTitle());
		assertEquals("Tone C", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Play and pause swap: while playing, pause is shown and play is removed from the layout.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseNextShuffleAndRepeatReachTheServiceAndTheScreen() throws Exception {
		// Row 0 is "Tone E", so next lands on "Tone C" at row 1.
		shadowOf(list).performItemClick(0);
		host.run();
		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		screen.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Tone C", service.getCurrentItem().getTitle());
		assertEquals("Tone C", text(screen, R.id.track_title));

		screen.findViewById(R.id.indicator_shuffle_box).performClick();
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen, R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(screen, R.id.indicator_repeat));
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
	}

	@Test
	public void trackInfoDialogShowsAnAssetsTags() throws Exception {
		// Artist and album are tagged on every asset before the dialog is requested.
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Three Tones");
		// The tag read runs at once, so one host.run() is enough to show the dialog.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirms the first entry is "Track info" before clicking index 0.
		assertEquals("Track info", menu.getListView().getItemAtPosition(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);
		host.run();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone E", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		assertEquals("Three Tones", text(dialog, R.id.album_text));
		// Neither tag call sets the description, so it comes from the screen's own data for "Tone
		// E".
		assertEquals("A one second tone at 330 Hz.", text(dialog, R.id.description_text));
	}
}
