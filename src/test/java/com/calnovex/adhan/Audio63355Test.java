/*
 * Checks the Audio63355 screen, whose list comes from a remote playlist entry. The playlist
 * manager expands that entry by fetching listen.pls from StreamServer and saves the result as
 * Audio63355_playlist.json in the files directory. The tests cover the expanded list, a refresh
 * that writes the file again, the playback controls, the track-info dialog, and a rebuild that
 * happens while tags are still being read. StreamServer.start() is called again in the tests only
 * to read getStreamUrl().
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
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.calnovex.adhan.stubs.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Audio63355 opened from the launcher as a user opens it: its remote playlist entry makes it load
 * through its playlist manager, which expands the entry from the stream server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio63355Test {

	/**
	 * Created in setup rather than where the field is declared, so the host is made only after
	 * StreamServer.start() has run.
	 */
	private ServiceHost host;
	private AudioService service;
	private ActivityController<Audio63355> controller;
	private Audio63355 screen;
	private ListView list;

	@Before
	public void openFromTheLauncher() throws Exception {
		// Must run before the screen opens, because opening starts the expansion that fetches from
		// this server.
		StreamServer.start();
		host = new ServiceHost();
		service = host.bindable(AudioService.class);
		controller = host.openFromLauncher(Audio63355.class);
		screen = controller.get();
		list = screen.getListView();
	}

	@Test
	public void expandsItsPlaylistListsItAndPlaysATappedRow() throws Exception {
		// LOAD found no saved playlist, so EXPAND fetched listen.pls and saved the result.
		assertEquals(PlaylistStatus.SAVED, Audio63355_PlaylistManager.readStatus(screen));
		// Three rows: two assets, then the stream entry from the remote playlist. The stream
		// entry's URI must equal the server's stream URL.
		assertEquals(3, list.getCount());
		assertEquals("Tone G", item(0).getTitle());
		assertEquals("Tone D", item(1).getTitle());
		assertEquals("Tone radio", item(2).getTitle());
		assertEquals(AudioSource.STREAM, item(2).getSource());
		assertEquals(StreamServer.start().getStreamUrl(), item(2).getUri());
		// Only checks that some background drawable is set; no particular resource id is compared.
		assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());

		shadowOf(list).performItemClick(1);
		host.run();
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone D", service.getCurrentItem().getTitle());
		assertEquals("Tone D", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// While playing, play is GONE rather than INVISIBLE, so it takes no space.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void refreshExpandsTheRemotePlaylistAgain() throws Exception {
		// The delete must succeed, which proves the launch saved the file. Its return after
		// refresh then proves refresh wrote it again.
		File saved = new File(screen.getFilesDir(), "Audio63355_playlist.json");
		assertTrue(saved.delete());
		// Refresh runs the expansion again. host.run() lets it finish before the file and the list
		// are checked.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		host.run();
		assertTrue(saved.exists());
		assertEquals(3, list.getCount());
		assertEquals(StreamServer.start().getStreamUrl(), item(2).getUri());
	}

	@Test
	public void pauseNextShuffleAndRepeatReachTheServiceAndTheScreen() throws Exception {
		// Plays row 0, "Tone G", and pauses it, so that next can be checked from a paused state.
		shadowOf(list).performItemClick(0);
		host.run();
		screen.findViewById(R.id.pause).performClick();
		host.run();
		assertEquals(PlayerState.Paused, service.getPlayerState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// While paused the current time blinks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PositionTicker.INTERVAL_MILLIS));
		// After one PositionTicker interval while paused, the current time is INVISIBLE, which is
		// the off phase of the blink.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// Next from row 0 moves to "Tone D", and the current time is visible again once playback
		// resumes.
		screen.findViewById(R.id.next).performClick();
		host.run();
		assertEquals("Tone D", service.getCurrentItem().getTitle());
		assertEquals("Tone D", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

		// One tap each turns shuffle on and sets repeat to ONE_TRACK.
		screen.findViewById(R.id.indicator_shuffle_box).performClick();
		screen.findViewById(R.id.indicator_repeat_box).performClick();
		assertEquals(PlayOrder.SHUFFLE, service.getPlayOrder());
		assertEquals(RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen, R.id.indicator_shuffle));
		assertEquals(R.drawable.ic_indicator_repeat_one, drawableOf(screen, R.id.indicator_repeat));
		assertEquals("ONE_TRACK", screen.getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
	}

	@Test
	public void trackInfoDialogShowsAnAssetsTags() throws Exception {
		// Tags every asset with an artist and an album, so whichever asset row is chosen has both
		// tags.
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_ALBUM, "Two Tones");
		// Tag-loading tasks now run on the calling thread, so the dialog is filled before the
		// assertions.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		list.showContextMenuForChild(list.getChildAt(0));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// "Track info" is the first menu item, so clicking position 0 selects it.
		assertEquals("Track info", menu.getListView().getItemAtPosition(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);
		host.run();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone G", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
		assertEquals("Two Tones", text(dialog, R.id.album_text));
		// The description comes from the list's own text, not from a file tag.
		assertEquals("A one second tone at 392 Hz.", text(dialog, R.id.description_text));
	}

	@Test
	public void rebuiltWhileAnAssetsTagsAreReadItReadsThemBeforeItsPlaylistIsBack() throws Exception {
		host.tagAllAssets(MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		// Collects the tag loader's work instead of running it, so the read is still pending when
		// the activity is recreated.
		List<Runnable> reading = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(reading::add);
		list.showContextMenuForChild(list.getChildAt(1));
		// Chooses Track info for row 1, "Tone D". Its tag read is queued, not run.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);

		// No host.run() follows, so the rebuilt screen has not loaded its playlist again when the
		// dialog is shown.
		controller.recreate();
		screen = controller.get();
		// Android restores the open progress dialog (onCreateDialog, onPrepareDialog) before the
		// playlist manager has loaded the playlist again.
		screen.showDialog(3);
		// The queued tag read runs only after the rebuilt screen has shown its dialog, and
		// host.run() then delivers what is left.
		reading.forEach(Runnable::run);
		host.run();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog still names "Tone D" with its artist, which shows that the track is resolved
		// even before the playlist is back.
		assertEquals("Tone D", text(dialog, R.id.title_text));
		assertEquals("Tone Maker", text(dialog, R.id.artist_text));
	}

	/**
	 * Rows hold AudioItem objects, so this cast gives the tests typed access to title, source and
	 * URI.
	 */
	private AudioItem item(int position) {
		return (AudioItem) list.getItemAtPosition(position);
	}
}
