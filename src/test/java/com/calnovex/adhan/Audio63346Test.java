package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio63346 opened from the launcher as the program opens it, with AudioService run by the host.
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
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main.getListView()).performItemClick(4);
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(main).getNextStartedActivity();
		screen = Robolectric.buildActivity(Audio63346.class, intent).setup().get();
		host.run();
	}

	@After
	public void resetHost() {
		DataSource.reset();
	}

	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	private String shown(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int drawableOf(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void opensWithItsTracksOverItsBackground() {
		ListView list = screen.getListView();
		assertEquals(2, list.getCount());
		assertEquals("Tone G", ((AudioItem) list.getItemAtPosition(0)).getTitle());
		assertEquals("Tone D", ((AudioItem) list.getItemAtPosition(1)).getTitle());
		assertEquals(R.drawable.audio63346_background_image, drawableOf(R.id.background_image));
	}

	@Test
	public void aRowTapPlaysItAndPauseAndNextDriveTheService() throws Exception {
		ListView list = screen.getListView();
		shadowOf(list).performItemClick(0);
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone G", service.getCurrentItem().getTitle());
		assertEquals("Tone G", shown(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.next);
		assertEquals("Tone D", service.getCurrentItem().getTitle());
		assertEquals("Tone D", shown(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatIndicatorsSetTheServiceScreenAndPreferences() throws Exception {
		shadowOf(screen.getListView()).performItemClick(0);
		host.run();
		click(R.id.indicator_shuffle_box);
		click(R.id.indicator_repeat_box);

		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(R.id.indicator_repeat));
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

		click(R.id.indicator_repeat_box);
		click(R.id.indicator_repeat_box);
		assertEquals(RepeatMode.OFF, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_repeat_off, drawableOf(R.id.indicator_repeat));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTagsAndDescription() throws Exception {
		// The host's part: a device would read the asset's tags.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");

		ListView list = screen.getListView();
		list.showContextMenuForChild(list.getChildAt(0));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
		host.run();

		AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone G", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("A one second tone at 392 Hz.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}
}
