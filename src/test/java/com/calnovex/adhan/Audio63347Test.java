/*
 * Checks Audio63347 from the launcher against the AudioService the host runs. The tests cover its
 * rows and background, playing and controls, a screen rebuilt during and after a pause that keeps
 * the service's track and position, shuffle and repeat kept in preferences for a new screen, asset
 * tags in the track info dialog, and the call that reaches the ad networks on start. There is no
 * setup method; the host and service are fields, and every test opens its own screen.
 */
package com.calnovex.adhan;

import static com.calnovex.adhan.ServiceHost.drawableOf;
import static com.calnovex.adhan.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio63347, opened from the launcher as a user opens it, with the player service the host runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63347Test {

	/**
	 * JUnit makes a new instance for every test, so each test gets its own host.
	 */
	private final ServiceHost host = new ServiceHost();
	/**
	 * Bound while the test is built, before any screen opens and binds.
	 */
	private final AudioService service = host.bindable(AudioService.class);

	/**
	 * getChildAt only returns laid-out rows, so callers use small positions.
	 */
	private static View row(Audio63347 screen, int position) {
		return screen.getListView().getChildAt(position);
	}

	/**
	 * Clicks and then runs the host, so the service's reaction is in place for the next assertion.
	 */
	private void tap(Audio63347 screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	@Test
	public void opensWithItsTracksOverItsBackground() throws Exception {
		Audio63347 screen = host.openFromLauncher(Audio63347.class).get();

		ListView list = screen.getListView();
		assertEquals(3, list.getCount());
		assertEquals("Tone G", text(row(screen, 0), android.R.id.text1));
		// Each row shows its title in text1 and its description in text2; row 2 is checked by its
		// description.
		assertEquals("A one-second sine tone at 659 Hz.", text(row(screen, 2), android.R.id.text2));
		ImageView background = (ImageView) screen.findViewById(R.id.background_image);
		// Checks that a decoded bitmap is shown, not a particular resource.
		assertTrue(background.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveTheService() throws Exception {
		Audio63347 screen = host.openFromLauncher(Audio63347.class).get();
		ListView list = screen.getListView();
		// Row 1 is "Tone C"; next after it is "Tone E".
		list.performItemClick(row(screen, 1), 1, 1);
		host.run();

		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone C", service.getCurrentItem().getTitle());
		assertEquals("Tone C", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		tap(screen, R.id.pause);
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		tap(screen, R.id.next);
		assertEquals("Tone E", service.getCurrentItem().getTitle());
	}

	@Test
	public void aScreenBuiltAgainKeepsTheServicesTrackAndPlaysItOn() throws Exception {
		ActivityController<Audio63347> controller = host.openFromLauncher(Audio63347.class);
		Audio63347 screen = controller.get();
		screen.getListView().performItemClick(row(screen, 1), 1, 1);
		host.run();
		// Three seconds of looper time let playback move past the start before the screen is
		// rebuilt.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		controller.recreate();
		// The host runs after recreate() so the new screen rebinds and reads the service's current
		// track before it is checked.
		host.run();
		screen = controller.get();
		assertEquals("Tone C", service.getCurrentItem().getTitle());
		// The row of the track the service is playing is drawn in bold.
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) row(screen, 1).findViewById(android.R.id.text1)).getTypeface());

		tap(screen, R.id.pause);
		// Taken while paused, so the position must be past the start and no later one may be
		// smaller.
		int position = service.getPosition();
		controller.recreate();
		host.run();
		screen = controller.get();
		tap(screen, R.id.play);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone C", service.getCurrentItem().getTitle());
		// On from where it paused, not from the start.
		assertTrue(position > 0 && service.getPosition() >= position);
	}

	@Test
	public void theIndicatorsSetShuffleAndRepeatOnTheServiceAndAreKept() throws Exception {
		Audio63347 screen = host.openFromLauncher(Audio63347.class).get();
		screen.getListView().performItemClick(row(screen, 0), 0, 0);
		host.run();
		tap(screen, R.id.indicator_shuffle_box);
		tap(screen, R.id.indicator_repeat_box);
		tap(screen, R.id.indicator_repeat_box);

		assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen, R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(screen, R.id.indicator_repeat));
		assertEquals("SHUFFLE", screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null));
		// A new screen starts from the kept modes.
		Audio63347 again = host.openFromLauncher(Audio63347.class).get();
		assertEquals(PlayOrder.SHUFFLE, again.playlist.getPlayOrder());
		assertEquals(RepeatMode.ALL_TRACKS, again.playlist.getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetTrack() throws Exception {
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
		Audio63347 screen = host.openFromLauncher(Audio63347.class).get();

		screen.getListView().showContextMenuForChild(row(screen, 1));
		// The first entry of the track's menu is its track info.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((AsyncTask<?, ?, ?>) screen.trackInfoTask).get();
		host.run();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Tone C", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("2016", text(info, R.id.year_text));
		assertEquals("A one-second sine tone at 523 Hz.", text(info, R.id.description_text));
	}

	@Test
	public void startReachesTheAdNetworks() throws Exception {
		final List<Activity> started = new ArrayList<Activity>();
		// The static firstNetwork field is replaced by reflection with a network that only records
		// the activity it is started with.
		Field first = FallbackNetworkManager.class.getDeclaredField("firstNetwork");
		first.setAccessible(true);
		first.set(null, new FirstFallbackNetwork() {
			@Override
			public void onActivityStart(Activity activity) {
				started.add(activity);
			}
		});
		try {
			Audio63347 screen = host.openFromLauncher(Audio63347.class).get();
			// Opening the screen once must reach the network exactly once, and with this screen.
			assertEquals(1, started.size());
			assertEquals(screen, started.get(0));
		} finally {
			// Cleared in finally so the recording network does not outlive this test, even when an
			// assertion fails.
			first.set(null, null);
		}
	}
}
