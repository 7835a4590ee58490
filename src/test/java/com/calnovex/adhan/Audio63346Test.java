/*
 * Runs Audio63346 as opened from the launcher, with AudioService run by the host. It checks the
 * two tracks over the background, playing, pausing with the blinking time and moving to the next
 * track, cycling the shuffle and repeat indicators, and the asset tags in the track info dialog.
 * The click helper runs the host after every tap, so each assertion sees the service's reaction.
 */
package com.calnovex.adhan;

import static com.calnovex.adhan.ServiceHost.drawableOf;
import static com.calnovex.adhan.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/**
 * Audio63346 opened from the launcher as a user opens it, with AudioService run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63346Test {

	private ServiceHost host;
	private AudioService service;
	private Audio63346 screen;

	@Before
	public void openFromTheLauncher() throws Exception {
		host = new ServiceHost();
		service = host.bindable(AudioService.class);
		screen = host.openFromLauncher(Audio63346.class).get();
	}

	@After
	public void resetHost() {
		// Clears Robolectric's registered media data sources after each test, so assets tagged in
		// one test are not seen by the next.
		DataSource.reset();
	}

	/**
	 * Clicks a view and lets the host finish the work it started, so callers can assert right
	 * away.
	 */
	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	@Test
	public void opensWithItsTracksOverItsBackground() {
		ListView list = screen.getListView();
		// Two rows: "Tone G" first, then "Tone D".
		assertEquals(2, list.getCount());
		assertEquals("Tone G", ((AudioItem) list.getItemAtPosition(0)).getTitle());
		assertEquals("Tone D", ((AudioItem) list.getItemAtPosition(1)).getTitle());
		assertEquals(R.drawable.audio63346_background_image, drawableOf(screen, R.id.background_image));
	}

	@Test
	public void aRowTapPlaysItAndPauseAndNextDriveTheService() throws Exception {
		ListView list = screen.getListView();
		shadowOf(list).performItemClick(0);
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone G", service.getCurrentItem().getTitle());
		assertEquals("Tone G", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, each interval flips the time: hidden, then shown, then hidden again.
		assertEquals(View.INVISIBLE, blink(time));
		assertEquals(View.VISIBLE, blink(time));
		// The pause ends with the time hidden; playing shows it again.
		assertEquals(View.INVISIBLE, blink(time));

		click(R.id.next);
		// Next from "Tone G" at row 0 goes to "Tone D", the last row.
		assertEquals("Tone D", service.getCurrentItem().getTitle());
		assertEquals("Tone D", text(screen, R.id.track_title));
		// After next the player plays, and the time stays shown on every tick.
		assertEquals(View.VISIBLE, blink(time));
		assertEquals(View.VISIBLE, blink(time));
	}

	/** The current time's visibility after one more tick of the blink. */
	private static int blink(View time) {
		ShadowLooper.idleMainLooper(PositionTicker.INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
		return time.getVisibility();
	}

	@Test
	public void shuffleAndRepeatIndicatorsSetTheServiceScreenAndPreferences() throws Exception {
		shadowOf(screen.getListView()).performItemClick(0);
		host.run();
		click(R.id.indicator_shuffle_box);
		// Repeat moves from its starting mode to ONE_TRACK on this first click.
		click(R.id.indicator_repeat_box);

		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen, R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(screen, R.id.indicator_repeat));
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		// Two more clicks move repeat from ONE_TRACK to ALL_TRACKS and then to OFF. Three clicks
		// in all bring it back to OFF and its off icon.
		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.OFF, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_off, drawableOf(screen, R.id.indicator_repeat));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws Exception {
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");

		ListView list = screen.getListView();
		list.showContextMenuForChild(list.getChildAt(0));
		// Index 0 of the context menu is the track info entry.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
		host.run();

		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone G", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		// Only the artist was tagged, so the album view is hidden.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A one second tone at 392 Hz.", text(info, R.id.description_text));
	}
}
