/*
 * Exercises Audio63341 as opened from the launcher, with AudioService run by the host. The tests
 * cover the three-row list over its background, playing, pausing with the blinking time, moving to
 * the next track and stopping, the shuffle and repeat indicators, and the track info dialog for a
 * tagged asset. Every UI action is followed by host.run() so the service's reaction is in place
 * before the assertions.
 */
package com.calnovex.adhan;

import static com.calnovex.adhan.ServiceHost.drawableOf;
import static com.calnovex.adhan.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Audio63341 as the launcher opens it, with AudioService run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63341Test {

	private ServiceHost host;
	private AudioService service;
	private Audio63341 screen;

	@Before
	public void openFromTheLauncher() throws Exception {
		host = new ServiceHost();
		// Bound before the screen opens, so the screen's bind gets this service.
		service = host.bindable(AudioService.class);
		screen = host.openFromLauncher(Audio63341.class).get();
	}

	@Test
	public void opensWithItsTracksListedOverItsBackground() {
		ListView list = screen.getListView();
		assertEquals(3, list.getCount());
		// Only the ends are checked; the middle row is "Tone E", which the next test taps.
		assertEquals("Tone C", title(list, 0));
		assertEquals("Tone G", title(list, 2));
		assertEquals(R.drawable.audio63341_background_image, drawableOf(screen, R.id.background_image));
	}

	@Test
	public void aTappedRowPlaysThenPausesBlinkingAndGoesOnToTheNextTrack() throws Exception {
		ListView list = screen.getListView();
		// The row view is null here; position 1 and id 1 are enough for the screen to pick "Tone
		// E".
		list.performItemClick(null, 1, 1);
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone E", service.getCurrentItem().getTitle());
		// The title shown on screen must match the name the service reports, not just the item's
		// title.
		assertEquals(service.getCurrentTrackName(), text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// One ticker interval while paused hides the time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PositionTicker.INTERVAL_MILLIS));
		assertEquals(View.INVISIBLE, time.getVisibility());

		screen.findViewById(R.id.next).performClick();
		host.run();
		// Next from "Tone E" moves on to the last row, "Tone G".
		assertEquals("Tone G", service.getCurrentItem().getTitle());

		// Stopped, the time does not blink.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		// Two ticks are checked, so a blink that hid the time on either tick would fail.
		for (int tick = 0; tick < 2; tick++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PositionTicker.INTERVAL_MILLIS));
			assertEquals(View.VISIBLE, time.getVisibility());
		}
	}

	@Test
	public void theIndicatorsSetShuffleAndRepeatOnTheServiceAndTheScreen() throws Exception {
		// A track is started first, so the indicators are toggled while the service is playing
		// this screen's playlist.
		screen.getListView().performItemClick(null, 0, 0);
		host.run();
		screen.findViewById(R.id.indicator_shuffle_box).performClick();
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen, R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(screen, R.id.indicator_repeat));
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
	}

	@Test
	public void theTrackInfoDialogShowsAnAssetsTags() throws Exception {
		// Only the first track's file is tagged, by its asset path; that is the row opened below.
		host.tagAsset("Audio63341/playlist_470087_503402_63341/track1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		// The tag read runs at once, so the dialog is ready after a single host.run().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		ListView list = screen.getListView();
		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first context menu entry is the track info.
		menu.getListView().performItemClick(null, 0, 0);
		host.run();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone C", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("A one-second tone at 523 Hz.", text(info, R.id.description_text));
	}

	private static String title(ListView list, int position) {
		// Builds a fresh row view with a null convertView, so any position can be read.
		return text(list.getAdapter().getView(position, null, list), android.R.id.text1);
	}
}
