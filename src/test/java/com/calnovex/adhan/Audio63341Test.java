package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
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

import java.time.Duration;
import java.util.Arrays;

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
		service = host.bindable(AudioService.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int row = Arrays.asList(main.getResources().getStringArray(R.array.playlist_screens)).indexOf("Audio63341");
		main.getListView().performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(main).getNextStartedActivity();
		screen = Robolectric.buildActivity(Audio63341.class, started).setup().get();
		host.run();
	}

	@Test
	public void opensWithItsTracksListedOverItsBackground() {
		ListView list = screen.getListView();
		assertEquals(3, list.getCount());
		assertEquals("Tone C", title(list, 0));
		assertEquals("Tone G", title(list, 2));
		ImageView background = (ImageView) screen.findViewById(R.id.background_image);
		assertEquals(R.drawable.audio63341_background_image, shadowOf(background.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aTappedRowPlaysThenPausesBlinkingAndGoesOnToTheNextTrack() throws Exception {
		ListView list = screen.getListView();
		list.performItemClick(null, 1, 1);
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone E", service.getCurrentItem().getTitle());
		assertEquals(service.getCurrentTrackName(), text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PositionTicker.INTERVAL_MILLIS));
		assertEquals(View.INVISIBLE, time.getVisibility());

		screen.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Tone G", service.getCurrentItem().getTitle());
	}

	@Test
	public void theIndicatorsSetShuffleAndRepeatOnTheServiceAndTheScreen() throws Exception {
		screen.getListView().performItemClick(null, 0, 0);
		host.run();
		screen.findViewById(R.id.indicator_shuffle_box).performClick();
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
	}

	@Test
	public void theTrackInfoDialogShowsAnAssetsTags() throws Exception {
		// The host's part: a device reads the tags from the asset, which sits at its offset in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = screen.getAssets().openFd("Audio63341/playlist_470087_503402_63341/track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		afd.close();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		ListView list = screen.getListView();
		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(null, 0, 0);
		host.run();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone C", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Tone Maker", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
		assertEquals("A one-second tone at 523 Hz.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	private static String title(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private int drawable(int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
