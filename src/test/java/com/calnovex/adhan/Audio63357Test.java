package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/**
 * Audio63357 opened from the launcher as a user opens it, playing through AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63357Test {

	private ServiceHost host;
	private AudioService service;
	private Audio63357 screen;
	private ListView list;

	@Before
	public void openFromTheLauncher() throws Exception {
		host = new ServiceHost();
		service = host.bindable(AudioService.class);
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		int row = Arrays.asList(launcher.getResources().getStringArray(R.array.playlist_screens)).indexOf("Audio63357");
		shadowOf(launcher.getListView()).performItemClick(row);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		screen = Robolectric.buildActivity(Audio63357.class, started).setup().get();
		host.run();
		list = screen.getListView();
	}

	@Test
	public void listsItsTonesAndPlaysATappedRow() throws Exception {
		assertEquals(3, list.getCount());
		assertEquals("Tone D", ((AudioItem) list.getItemAtPosition(0)).getTitle());
		assertEquals("Tone B", ((AudioItem) list.getItemAtPosition(2)).getTitle());
		assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());

		shadowOf(list).performItemClick(1);
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone A", service.getCurrentItem().getTitle());
		assertEquals("Tone A", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void pauseNextShuffleAndRepeatReachTheServiceAndTheScreen() throws Exception {
		shadowOf(list).performItemClick(0);
		host.run();
		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		screen.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Tone A", service.getCurrentItem().getTitle());
		assertEquals("Tone A", text(R.id.track_title));

		screen.findViewById(R.id.indicator_shuffle_box).performClick();
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(R.id.indicator_repeat));
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", 0).getString("PLAYLIST_MODE", null));
	}

	@Test
	public void trackInfoDialogShowsAnAssetsTags() throws Exception {
		// The host's part: a device would read the tags out of the asset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		DataSource asset = DataSource.toDataSource("asset");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		list.showContextMenuForChild(list.getChildAt(1));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Track info", menu.getListView().getItemAtPosition(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);
		host.run();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone A", dialogText(dialog, R.id.title_text));
		assertEquals("Tone Maker", dialogText(dialog, R.id.artist_text));
		assertEquals("2016", dialogText(dialog, R.id.year_text));
		assertEquals("A one second tone at 440 Hz.", dialogText(dialog, R.id.description_text));
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int drawableOf(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String dialogText(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
