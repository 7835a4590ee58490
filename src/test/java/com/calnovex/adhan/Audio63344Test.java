package com.calnovex.adhan;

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
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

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

	private void openFromTheLauncher() throws Exception {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		launcher.getListView().performItemClick(null, 3, 3);
		host.run();
		screen = Robolectric.buildActivity(Audio63344.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		host.run();
		list = screen.getListView();
	}

	@Test
	public void listsItsOwnTracksBesideAnotherScreensPlaylistAndPlaysATappedRowThenPausesAndGoesOn() throws Exception {
		service.setPlaylist(new PlaylistBuilder("other", "Other/playlist").addTracks(new String[] { "a.wav" },
				new String[] { "Other tone" }, new String[] { "" }, new String[] { "asset" }).build());
		openFromTheLauncher();
		assertEquals(3, list.getCount());
		assertEquals("Tone C", ((AudioItem) list.getItemAtPosition(1)).getTitle());
		assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());

		list.performItemClick(list.getChildAt(1), 1, 1);
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone C", service.getCurrentItem().getTitle());
		assertEquals("Tone C", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Tone G high", service.getCurrentItem().getTitle());
		assertEquals("Tone G high", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatIndicatorsSetTheServicesModesTheIconsAndThePreferences() throws Exception {
		openFromTheLauncher();
		list.performItemClick(list.getChildAt(0), 0, 0);
		host.run();
		SharedPreferences prefs = screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);

		screen.findViewById(R.id.indicator_shuffle_box).performClick();
		assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
		assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

		screen.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_one, icon(R.id.indicator_repeat));
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_all, icon(R.id.indicator_repeat));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws Exception {
		// The host's part: a device would read the tags from the asset itself.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		openFromTheLauncher();

		list.showContextMenuForChild(list.getChildAt(0));
		ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("Track info", menu.getItemAtPosition(0).toString());
		shadowOf(menu).performItemClick(0);
		((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
		host.run();

		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Tone G", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("2016", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("One second of a low G.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int icon(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
