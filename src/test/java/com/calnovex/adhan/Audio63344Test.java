/*
 * Tests Audio63344 from the launcher, with AudioService run by the host. Setup only builds the
 * host and binds the service. Each test opens the screen itself, so it can first give the service
 * another playlist or tag the assets. The tests then check the listed tracks, playing, pausing and
 * next, the shuffle and repeat cycle with its preferences, and the info dialog for a tagged asset.
 */
package com.calnovex.adhan;

import static com.calnovex.adhan.ServiceHost.drawableOf;
import static com.calnovex.adhan.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio63344 opened from the launcher screen, with AudioService run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63344Test {

	private ServiceHost host;
	private AudioService service;
	private Audio63344 screen;
	private ListView list;

	@Before
	public void startTheHost() {
		host = new ServiceHost();
		service = host.bindable(AudioService.class);
	}

	/**
	 * Called by each test once the service and the tags are prepared. It fills screen and list,
	 * which are null until then.
	 */
	private void openFromTheLauncher() throws Exception {
		screen = host.openFromLauncher(Audio63344.class).get();
		list = screen.getListView();
	}

	@Test
	public void listsItsOwnTracksBesideAnotherScreensPlaylistAndPlaysATappedRowThenPausesAndGoesOn() throws Exception {
		// Hands the service a one-track playlist from another screen before this one opens. The
		// screen must still list its own three tracks and play its own row.
		service.setPlaylist(new PlaylistBuilder("other", "Other/playlist").addTracks(new String[] { "a.wav" },
				new String[] { "Other tone" }, new String[] { "" }, new String[] { "asset" }).build());
		openFromTheLauncher();
		assertEquals(3, list.getCount());
		assertEquals("Tone C", ((AudioItem) list.getItemAtPosition(1)).getTitle());
		assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());

		// The real row view is passed along with position 1 and id 1.
		list.performItemClick(list.getChildAt(1), 1, 1);
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone C", service.getCurrentItem().getTitle());
		assertEquals("Tone C", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused, pause is removed from the layout and play takes its place.
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.next).performClick();
		host.run();
		// Next from "Tone C" at row 1 goes to the last row, "Tone G high".
		assertEquals("Tone G high", service.getCurrentItem().getTitle());
		assertEquals("Tone G high", text(screen, R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatIndicatorsSetTheServicesModesTheIconsAndThePreferences() throws Exception {
		openFromTheLauncher();
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.run();
		SharedPreferences prefs = screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);

		screen.findViewById(R.id.indicator_shuffle_box).performClick();
		// The play order is read from the service's playlist, where the indicator stores it.
		assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen, R.id.indicator_shuffle));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

		screen.findViewById(R.id.indicator_repeat_box).performClick();
		// The first repeat click gives ONE_TRACK and the second gives ALL_TRACKS. The preference
		// holds only the latest mode.
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(screen, R.id.indicator_repeat));
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(screen, R.id.indicator_repeat));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws Exception {
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		// The year is tagged, but the album is not; its view is expected to be hidden below.
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		openFromTheLauncher();

		list.showContextMenuForChild(list.getChildAt(0));
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("Track info", menu.getItemAtPosition(0).toString());
		shadowOf(menu).performItemClick(0);
		((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
		host.run();

		Dialog info = ShadowDialog.getLatestDialog();
		// The info is for row 0, "Tone G", though the tags were set on every asset.
		assertEquals("Tone G", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("2016", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("One second of a low G.", text(info, R.id.description_text));
	}
}
