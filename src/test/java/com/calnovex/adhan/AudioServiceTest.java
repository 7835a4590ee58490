/*
 * Tests AudioService directly. Setup starts the service for player type 0, binds it, and takes the
 * instance from its ServiceBinder. Playlists are built from asset tracks in FOLDER, and every
 * track reports a length of 1000 ms. The helpers play, command and finishTrack drive the service
 * through onStartCommand and the main looper. broadcasts() turns the sent intents into strings for
 * comparison with expected sequences, and clears them so each call reports only what was sent
 * since the previous call.
 */
package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * The asset folder for track1.wav and track2.wav. A track named missing.wav is expected to
	 * fail to load from it.
	 */
	private static final String FOLDER = "Audio63340/playlist_470087_503402_63340";

	private Application app;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		// The host's part: a device would read the duration from the files.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		app = RuntimeEnvironment.getApplication();
		Intent start = new Intent(AudioService.ACTION_START).putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
		// Binding with the same start intent returns a ServiceBinder, and its getService() gives
		// the instance under test.
		service = (AudioService) ((ServiceBinder) Robolectric.buildService(AudioService.class, start).create().get()
				.onBind(start)).getService();
		// Two asset tracks, titled "Tone 1" and "Tone 2" by the playlist helper.
		playlist = playlist("track1.wav", "track2.wav");
	}

	@Test
	public void playsAnAssetTrackAndBroadcastsItsStateAndTitle() {
		service.setPlaylist(playlist);
		// Prepares and selects a track without playing it: the title is "Tone 1" and the service
		// is still stopped. broadcasts() then clears what this sent.
		service.prepare();
		service.selectTrack(true);
		assertEquals("Tone 1", service.getCurrentTrackName());
		assertTrue(service.isStopped());
		broadcasts();

		play(1);
		assertEquals(PlayerState.Playing, service.getPlayerState());
		assertEquals("Tone 2", service.getCurrentItem().getTitle());
		assertEquals(1000, service.getDuration());
		// Order sent: a track change with empty now-playing text, a track change with "Tone 2",
		// then the Preparing and Playing states.
		assertEquals(List.of(AudioService.BROADCAST_TRACK_CHANGED, "", AudioService.BROADCAST_TRACK_CHANGED, "Tone 2",
				"Preparing", "Playing"), broadcasts());
	}

	@Test
	public void nextPreviousAndTrackEndFollowTheRepeatMode() {
		service.setPlaylist(playlist);
		play(0);
		// With repeat off, previous at index 0 stays at 0. Next twice reaches index 1 and then
		// stays on the last track.
		command(service.getPreviousAction());
		assertEquals(0, playlist.getCurrentIndex());
		command(service.getNextAction());
		assertEquals("Tone 2", service.getCurrentTrackName());
		command(service.getNextAction());
		assertEquals(1, playlist.getCurrentIndex());

		// ALL_TRACKS wraps around: next from the last track gives "Tone 1", and previous from the
		// first track gives "Tone 2".
		service.setRepeatMode(RepeatMode.ALL_TRACKS);
		command(service.getNextAction());
		assertEquals("Tone 1", service.getCurrentTrackName());
		command(service.getPreviousAction());
		assertEquals("Tone 2", service.getCurrentTrackName());
		broadcasts();

		// With ONE_TRACK, the end of the track replays "Tone 2", and only Preparing and Playing
		// are broadcast.
		service.setRepeatMode(RepeatMode.ONE_TRACK);
		finishTrack();
		assertEquals("Tone 2", service.getCurrentTrackName());
		assertEquals(List.of("Preparing", "Playing"), broadcasts());

		// With repeat OFF on the last track, the end of the track sends only Stopped.
		service.setRepeatMode(RepeatMode.OFF);
		finishTrack();
		assertEquals(List.of("Stopped"), broadcasts());
	}

	@Test
	public void pauseResumeSeekAndStop() {
		service.setPlaylist(playlist);
		play(0);
		command(service.getPauseAction());
		assertTrue(service.isPaused());
		// Playing index 0 again while paused resumes the track.
		play(0);
		assertTrue(service.isPlaying());
		// The idle lets the seek complete before the position is read as 500.
		service.seekTo(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, service.getPosition());
		command(service.getStopAction());
		assertTrue(service.isStopped());
		// A stopped service reports position -1.
		assertEquals(-1, service.getPosition());

		List<String> sent = broadcasts();
		// Only the last four broadcasts are compared: Paused, Playing, the seek position 500, then
		// Stopped.
		assertEquals(List.of("Paused", "Playing", "500", "Stopped"), sent.subList(sent.size() - 4, sent.size()));
	}

	@Test
	public void aTrackThatFailsToLoadBroadcastsError() {
		service.setPlaylist(playlist("missing.wav"));
		play(0);
		assertTrue(service.isStopped());
		List<String> sent = broadcasts();
		// The last broadcast is an error whose message starts with FileNotFoundException, and
		// Playing is never sent.
		assertTrue(sent.get(sent.size() - 1).startsWith("ERROR java.io.FileNotFoundException"));
		assertFalse(sent.contains("Playing"));
	}

	private static Playlist playlist(String... files) {
		// Parallel arrays with one entry per file. For two files the titles are "Tone 1" and "Tone
		// 2", the third array holds empty strings, and every type is "asset".
		String[] titles = new String[files.length];
		String[] empty = new String[files.length];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			titles[i] = "Tone " + (i + 1);
			empty[i] = "";
			types[i] = "asset";
		}
		return new PlaylistBuilder("test", FOLDER).addTracks(files, titles, empty, types).build();
	}

	/**
	 * As a screen plays a row: it moves its playlist to the row, has the service drop another track
	 * it holds, and sends the play action.
	 */
	private void play(int index) {
		// Moves the playlist to the row first, prepares, and turns play-on-load off, then sends
		// the play action with the index.
		service.getPlaylist().setCurrentIndex(index);
		service.prepare();
		service.setPlayOnLoad(false);
		service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
		// Runs the work posted to the main looper, so the state has settled before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void command(String action) {
		service.onStartCommand(new Intent(action), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void finishTrack() {
		// 1000 ms matches the duration given by the media info provider, so the current track
		// reaches its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/**
	 * The broadcasts sent since the last call, each as what the screens read from it: the state
	 * name, the now-playing text, the seek position, ERROR and its message, or the action.
	 */
	private List<String> broadcasts() {
		List<String> sent = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			String action = intent.getAction();
			if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
				// Every state broadcast must carry player type 0, the type given in the start
				// intent.
				assertEquals(0, intent.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, -1));
				sent.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			} else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				sent.add(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
			} else if (AudioService.BROADCAST_POSITION_CHANGED.equals(action)) {
				sent.add(String.valueOf(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1)));
			} else if (AudioService.BROADCAST_ERROR.equals(action)) {
				sent.add("ERROR " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
			} else {
				// Any other broadcast is listed by its action, for example
				// BROADCAST_TRACK_CHANGED.
				sent.add(action);
			}
		}
		// Clears the broadcasts, so the next call reports only what is sent after this point.
		shadowOf(app).clearBroadcastIntents();
		return sent;
	}
}
