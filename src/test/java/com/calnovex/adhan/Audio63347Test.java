package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/**
 * Audio63347, opened from the launcher as a user opens it, with the player service the host runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63347Test {

	private final ServiceHost host = new ServiceHost();
	private final AudioService service = host.bindable(AudioService.class);

	private Audio63347 open() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView screens = main.getListView();
		int position = Arrays.asList(main.getResources().getStringArray(R.array.playlist_screens)).indexOf("Audio63347");
		screens.performItemClick(null, position, position);
		host.run();
		Intent started = shadowOf(main).getNextStartedActivity();
		Audio63347 screen = Robolectric.buildActivity(Audio63347.class, started).setup().get();
		host.run();
		return screen;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static View row(Audio63347 screen, int position) {
		return screen.getListView().getChildAt(position);
	}

	private void tap(Audio63347 screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	@Test
	public void opensWithItsTracksOverItsBackground() throws Exception {
		Audio63347 screen = open();

		ListView list = screen.getListView();
		assertEquals(3, list.getCount());
		assertEquals("Tone G", text(row(screen, 0), android.R.id.text1));
		assertEquals("A one-second sine tone at 659 Hz.", text(row(screen, 2), android.R.id.text2));
		ImageView background = (ImageView) screen.findViewById(R.id.background_image);
		assertTrue(background.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveTheService() throws Exception {
		Audio63347 screen = open();
		ListView list = screen.getListView();
		list.performItemClick(row(screen, 1), 1, 1);
		host.run();

		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone C", service.getCurrentItem().getTitle());
		assertEquals("Tone C", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		tap(screen, R.id.pause);
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		tap(screen, R.id.next);
		assertEquals("Tone E", service.getCurrentItem().getTitle());
	}

	@Test
	public void theIndicatorsSetShuffleAndRepeatOnTheServiceAndAreKept() throws Exception {
		Audio63347 screen = open();
		screen.getListView().performItemClick(row(screen, 0), 0, 0);
		host.run();
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);

		tap(screen, R.id.indicator_shuffle_box);
		tap(screen, R.id.indicator_repeat_box);
		tap(screen, R.id.indicator_repeat_box);

		assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ic_indicator_repeat_all, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null));
		// A new screen starts from the kept modes.
		Audio63347 again = open();
		assertEquals(PlayOrder.SHUFFLE, again.playlist.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset track");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset track"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset track"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		Audio63347 screen = open();

		screen.getListView().showContextMenuForChild(row(screen, 1));
		// The first entry of the track's menu is its track info.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
		host.run();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone C", text(info.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Tone Maker", text(info.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("2016", text(info.getWindow().getDecorView(), R.id.year_text));
		assertEquals("A one-second sine tone at 523 Hz.", text(info.getWindow().getDecorView(), R.id.description_text));
	}
}
