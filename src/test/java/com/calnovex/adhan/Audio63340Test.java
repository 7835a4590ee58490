/*
 * Drives Audio63340 the way a user would: each test opens it through the host from the launcher,
 * acts on the list, the controls, a context menu or the options menu, and then calls host.run() so
 * the bound AudioService and the screen settle before the assertions read the service, the views
 * and the saved preferences. The stream server is started before anything opens, because the
 * playlist manager expands the live stream and remote playlist entries while the screen loads.
 * Setup makes the loaders' background work synchronous, so tests that open dialogs or rebuild the
 * screen see one fixed order of events.
 */
package com.calnovex.adhan;

import static com.calnovex.adhan.ServiceHost.drawableOf;
import static com.calnovex.adhan.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.calnovex.adhan.stubs.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio63340 as the launcher opens it, with the services it starts and binds run by the host.
 * Its playlist holds two asset tones, a live stream and a remote playlist, which its playlist
 * manager expands from the stream server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63340Test {

	/**
	 * A new host is made for every test in setup; its run() is what each test calls after a UI
	 * action to let the services and the screen finish their work.
	 */
	private ServiceHost host;
	/**
	 * Assertions read playback state, the current item and the modes straight from this service
	 * instead of from the screen's views.
	 */
	private AudioService service;
	/**
	 * Kept so tests can call recreate() and then take the rebuilt activity with get().
	 */
	private ActivityController<Audio63340> controller;
	private Audio63340 screen;

	@Before
	public void open() throws Exception {
		// Started first so the remote entries can be expanded while the screen opens below.
		StreamServer.start();
		host = new ServiceHost();
		// Bound before the screen opens, so the screen that binds to AudioService during launch
		// gets this same instance.
		service = host.bindable(AudioService.class);
		// The loaders' background work runs at once; their results still come through the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = host.openFromLauncher(Audio63340.class);
		screen = controller.get();
	}

	@Test
	public void opensWithItsTracksListedAndKeepsTheSavedPlaylistAcrossRecreation() throws Exception {
		// Two asset rows, then the live stream, then "Tone radio", which the remote playlist
		// expanded to.
		assertEquals(Arrays.asList("Tone A", "Tone B", "Tone radio live", "Tone radio"), titles());
		assertEquals(R.drawable.audio63340_background_image, drawableOf(screen, R.id.background_image));
		// SAVED right after the first open means the expanded playlist was already written out.
		// That is what lets the rebuilt screen below reload it instead of expanding it again.
		assertEquals(PlaylistStatus.SAVED, Audio63340_PlaylistManager.readStatus(screen));

		String id = screen.playlist.getId();
		// recreate() tears the activity down and builds it again. host.run() then lets the new
		// instance rebind and reload before its list is read.
		controller.recreate();
		screen = controller.get();
		host.run();
		assertEquals(Arrays.asList("Tone A", "Tone B", "Tone radio live", "Tone radio"), titles());
		// Loaded from the saved file, not expanded again.
		assertEquals(id, screen.playlist.getId());
	}

	@Test
	public void tapOnARowPlaysItThroughTheServiceAndTheControlsDriveIt() throws Exception {
		// Position 1 is "Tone B" in the order checked by the first test.
		shadowOf(screen.getListView()).performItemClick(1);
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone B", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		View time = screen.findViewById(R.id.time_current);
		// While paused, each tick toggles the time: the first tick hides it and the second shows
		// it again.
		assertEquals(View.INVISIBLE, blink(time));
		assertEquals(View.VISIBLE, blink(time));
		// The pause ends with the time hidden; playing shows it again.
		assertEquals(View.INVISIBLE, blink(time));

		screen.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Tone radio live", service.getCurrentItem().getTitle());
		assertEquals("Tone radio live", text(screen, R.id.track_title));
		// Once playing again, the time stays visible on every tick.
		assertEquals(View.VISIBLE, blink(time));
		assertEquals(View.VISIBLE, blink(time));

		// One click on each box moves shuffle to on and repeat to one track.
		screen.findViewById(R.id.indicator_shuffle_box).performClick();
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen, R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(screen, R.id.indicator_repeat));
		// The modes are stored by their enum names under the preferences name the other screens'
		// tests also read.
		SharedPreferences modes = screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
	}

	/** The current time's visibility after one more tick of the blink. */
	private static int blink(View time) {
		// Advances the main looper's clock by exactly one ticker interval, so exactly one blink
		// step runs.
		ShadowLooper.idleMainLooper(PositionTicker.INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
		return time.getVisibility();
	}

	@Test
	public void trackInfoDialogShowsTheTagsOfAnAsset() throws Exception {
		// Only the artist is tagged. The description asserted below does not come from the tags
		// set here.
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");

		AlertDialog info = trackInfo(0);
		assertEquals("Tone A", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		assertEquals("A one-second tone at 440 Hz.", text(info, R.id.description_text));
	}

	@Test
	public void rebuiltWhileAnAssetsTagsAreReadItReadsThemBeforeItsPlaylistIsBack() throws Exception {
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		List<Runnable> reading = new ArrayList<>();
		// Queues the loaders' background work instead of running it, so the tag read started
		// before the rebuild is still pending afterwards.
		ShadowPausedAsyncTask.overrideExecutor(reading::add);
		// Starts reading row 1's tags; the read stays in the list until it is run by hand.
		contextItem(1, "Track info");

		controller.recreate();
		screen = controller.get();
		// Android restores the open progress dialog (onCreateDialog, onPrepareDialog) before the
		// playlist manager has loaded the playlist again.
		screen.showDialog(3);
		// The queued read runs only after the rebuilt screen has shown its dialog, and host.run()
		// delivers its result. The dialog must therefore show the tags of the track picked before
		// the rebuild.
		reading.forEach(Runnable::run);
		host.run();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Tone B", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
	}

	@Test
	public void trackInfoDialogShowsTheListenerStatsOfAStream() throws Exception {
		AlertDialog info = trackInfo(2);
		// For a stream row the title is followed by two line breaks and the song the server
		// reports as playing.
		assertEquals("Tone radio live\n\n" + StreamServer.SONG_TITLE, text(info, R.id.title_text));
		// Only the prefix is checked, because the listener count after it can vary.
		assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
	}

	@Test
	public void contextMenuSetsAnAssetAsRingtoneRefusesTheStreamAndShares() throws Exception {
		// The host's part: a device has its storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// host.run() lets the ringtone be written before the default ringtone URI is read back.
		contextItem(0, "Set as ringtone");
		host.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// The stream is refused with a toast, which can be checked without running the host.
		contextItem(2, "Set as alarm sound");
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

		// Row 1 is "Tone B"; sharing starts an ACTION_SEND activity whose text names the track.
		contextItem(1, "Share");
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsStopPlaybackShowTheAboutDialogAndGoUpToTheLauncher() throws Exception {
		shadowOf(screen.getListView()).performItemClick(0);
		host.run();
		// Stop is chosen after row 0 has started playing, so the state moves from Playing to
		// Stopped.
		shadowOf(screen).clickMenuItem(R.id.stop);
		host.run();
		assertEquals(PlayerState.Stopped, service.getPlayerState());

		// With the player stopped there is no current track to jump to, so the screen answers with
		// a toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

		shadowOf(screen).clickMenuItem(R.id.about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("Build 4.6.1/334", text(about, R.id.build_version));

		// The Up item starts an activity aimed at MainActivity, the launcher screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
	}

	/** Long-presses the row and picks the item with that title from its context menu. */
	private void contextItem(int position, String title) {
		ListView list = screen.getListView();
		// getChildAt only returns rows that are laid out, so the position must be on screen.
		list.showContextMenuForChild(list.getChildAt(position));
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (title.equals(menu.getItemAtPosition(i).toString())) {
				shadowOf(menu).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no context item " + title);
	}

	/** Long-presses the row and picks "Track info" from its context menu. */
	private AlertDialog trackInfo(int position) throws Exception {
		ListView list = screen.getListView();
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu.getListView()).performItemClick(0);
		// The dialog appears only after its loader's result comes through the looper, so the host
		// runs before the latest dialog is taken.
		host.run();
		AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		ListView list = screen.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// getView with a null convertView builds a fresh row for each position, so every title
			// is read even if its row is not laid out.
			titles.add(text(list.getAdapter().getView(i, null, list), android.R.id.text1));
		}
		return titles;
	}
}
