/*
 * Drives the Audio63349 screen as the launcher opens it, checking each action against the bound
 * AudioService and the visible views. Setup makes AudioService bindable through ServiceHost, opens
 * the screen, and keeps only the screen and its list, since no test here recreates the activity.
 * Each test calls host.run() after a click that goes through the service and before asserting. The
 * shuffle and repeat checks assert right after the click.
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
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Audio63349 as the launcher opens it, playing through the AudioService it binds.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63349Test {

	/**
	 * A new host is created for every test, because JUnit builds a fresh instance for each test.
	 */
	private final ServiceHost host = new ServiceHost();
	private AudioService service;
	private Audio63349 screen;
	private ListView list;

	@Before
	public void openFromTheLauncher() throws Exception {
		// Made bindable before the screen opens, so the screen binds the same service these
		// assertions read.
		service = host.bindable(AudioService.class);
		// The controller is dropped after get(), because no test here rebuilds the activity.
		screen = host.openFromLauncher(Audio63349.class).get();
		list = screen.getListView();
	}

	@Test
	public void opensWithItsTracksOverItsBackground() {
		// The list has three rows, and row 1 in the middle is expected to be "Tone D".
		assertEquals(3, list.getCount());
		assertEquals("Tone A", ((AudioItem) list.getItemAtPosition(0)).getTitle());
		assertEquals("Tone high A", ((AudioItem) list.getItemAtPosition(2)).getTitle());
		assertEquals("A one-second tone at 587 Hz.", text(list.getChildAt(1), android.R.id.text2));
		assertEquals(R.drawable.audio63349_background_image, drawableOf(screen, R.id.background_image));
	}

	@Test
	public void aTappedRowPlaysAndPauseAndNextGoThroughTheService() throws Exception {
		// Taps the middle row. The service, the title view and the pause button must then agree
		// that "Tone D" is playing.
		shadowOf(list).performItemClick(1);
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone D", service.getCurrentItem().getTitle());
		assertEquals("Tone D", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		// While paused, the play button is shown instead of pause.
		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// Next from a pause on row 1 moves to row 2 and resumes, so the state is Playing with
		// "Tone high A".
		screen.findViewById(R.id.next).performClick();
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone high A", text(screen, R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatIndicatorsSetTheServiceAndTheScreen() {
		// No host.run() is made here: the service and the indicator drawable are read right after
		// the click.
		screen.findViewById(R.id.indicator_shuffle_box).performClick();
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen, R.id.indicator_shuffle));

		// A first tap sets one repeat mode and a second tap reaches ALL_TRACKS, which is what the
		// checks below expect.
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(screen, R.id.indicator_repeat));
		// The mode is stored by its enum name under REPEAT_MODE, in the preferences file named
		// after AudioActivity.
		assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// Tags only track2.wav, the asset behind row 1, so the artist line must come from that
		// file's tag.
		host.tagAsset("Audio63349/playlist_470087_503402_63349/track2.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tone Band");
		// The tag loader finishes at once instead of on a background thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		// Opens row 1's context menu as a long press would. It is then the latest AlertDialog, and
		// its list holds the track-info entry.
		list.showContextMenuForChild(list.getChildAt(1));
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(menu).clickFirstItemContainingText(screen.getString(R.string.audio_context_menu_track_info));
		host.run();

		// After host.run() handles the choice, the info dialog is the latest dialog. Its title and
		// description come from the list, and its artist comes from the tag.
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone D", text(info, R.id.title_text));
		assertEquals("The Tone Band", text(info, R.id.artist_text));
		assertEquals("A one-second tone at 587 Hz.", text(info, R.id.description_text));
	}
}
