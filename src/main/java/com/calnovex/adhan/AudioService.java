/*
 * Keeps one MediaPlayer at a time: load creates it, and every stop, failure or new load releases
 * it. The state moves from Stopped to Preparing in load and to Playing in onPrepared, and every
 * change is broadcast. Clients set the playlist, then call prepare and selectTrack, and drive
 * playback through start intents. Track changes always come from the playlist's cursor: play moves
 * it to an index, while next, previous and track completion ask the playlist to move, and load
 * always takes the current item.
 */
package com.calnovex.adhan;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The playback service the screens start and bind. It plays its playlist's current item with a
 * MediaPlayer: an asset in the playlist's folder, a file, or a URL. The screens send it the play,
 * pause, stop, next and previous actions (play with the TRACK_INDEX extra), and follow it through
 * the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR broadcasts.
 * At the end of a track it moves on as the playlist's repeat mode and play order say.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public static final String ACTION_START = "com.calnovex.adhan.audio.action.START";

	public static final String BROADCAST_STATE_CHANGED = "com.calnovex.adhan.broadcast.STATE_CHANGED";

	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED";

	public static final String BROADCAST_POSITION_CHANGED = "com.calnovex.adhan.broadcast.POSITION_CHANGED";

	public static final String BROADCAST_TRACK_CHANGED = "com.calnovex.adhan.broadcast.TRACK_CHANGED";

	public static final String BROADCAST_ERROR = "com.calnovex.adhan.broadcast.ERROR";

	public static final String EXTRA_PLAYER_TYPE = "com.calnovex.adhan.extra.PLAYER_TYPE";

	public static final String EXTRA_TRACK_INDEX = "com.calnovex.adhan.extra.TRACK_INDEX";

	public static final String EXTRA_STATE = "com.calnovex.adhan.extra.STATE";

	public static final String EXTRA_NOW_PLAYING_TEXT = "com.calnovex.adhan.extra.NOW_PLAYING_TEXT";

	public static final String EXTRA_SEEK_POSITION = "com.calnovex.adhan.extra.SEEK_POSITION";

	public static final String EXTRA_ERROR_MESSAGE = "com.calnovex.adhan.extra.ERROR_MESSAGE";

	private final IBinder binder = new ServiceBinder(this);

	private Playlist playlist;

	/*
	 * The track the service holds (shown as now playing), and the player that holds it: null while
	 * stopped.
	 */
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;

	/*
	 * Sent back in STATE_CHANGED as the last client sent it.
	 */
	private int playerType;

	private boolean playOnLoad = true;

	@Override
	public IBinder onBind(Intent intent) {
		// Defaults to the value already held, so a bind without the extra keeps the last client's
		// type.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or one without an action, does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			if (action.equals(getPlayAction())) {
				// Without TRACK_INDEX, this plays the playlist's current item. With no playlist it
				// passes 0, and play then returns at once.
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0));
			} else if (action.equals(getPauseAction())) {
				pause();
			} else if (action.equals(getStopAction())) {
				stop();
			} else if (action.equals(getNextAction())) {
				// A track is loaded only when the playlist reports that it moved; otherwise
				// playback is untouched.
				if (playlist != null && playlist.advance(TrackAdvanceReason.MANUAL)) {
					load();
				}
			} else if (action.equals(getPreviousAction())) {
				if (playlist != null && playlist.previous()) {
					load();
				}
			}
		}
		// START_NOT_STICKY: if the system kills the process, the service is not restarted to
		// replay a lost command.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Releases the player without sending STATE_CHANGED.
		release();
		super.onDestroy();
	}

	public String getPlayAction() {
		return "com.calnovex.adhan.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.calnovex.adhan.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.calnovex.adhan.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.calnovex.adhan.audio.action.NEXT";
	}

	public String getPreviousAction() {
		return "com.calnovex.adhan.audio.action.PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Call prepare() after it.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Stops and drops the track the service holds when it is no longer its playlist's current item
	 * (after setPlaylist, or when the playlist's cursor moved).
	 */
	public void prepare() {
		// Example: while holding track A with the playlist's current item now B, it stops, drops A
		// and broadcasts TRACK_CHANGED and an empty now-playing text. While holding A with A still
		// current, nothing changes and playback goes on.
		if (currentItem != null && (playlist == null || !AudioItem.sameTrack(currentItem, playlist.getCurrentItem()))) {
			stop();
			setCurrentItem(null);
		}
	}

	/**
	 * With select, a service that has no track loaded takes its playlist's current item as its track:
	 * shown as now playing, not started.
	 */
	public void selectTrack(boolean select) {
		// player is null only before the first load or after a stop, so a loaded track is never
		// replaced here. setCurrentItem broadcasts only if the item differs.
		if (select && player == null && playlist != null) {
			setCurrentItem(playlist.getCurrentItem());
		}
	}

	/**
	 * Whether a screen starts playing its playlist once it is loaded; a screen turns it off when
	 * the user picks what to play.
	 */
	public void setPlayOnLoad(boolean playOnLoad) {
		this.playOnLoad = playOnLoad;
	}

	public boolean shouldAutoplay() {
		return playOnLoad;
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * True when the service holds no track.
	 */
	public boolean isIdle() {
		return currentItem == null;
	}

	/**
	 * True when the track is loaded: playing or paused.
	 */
	public boolean isPrepared() {
		return state == PlayerState.Playing || state == PlayerState.Paused;
	}

	/**
	 * True while the track is preparing, playing or paused.
	 */
	public boolean isActive() {
		return state != PlayerState.Stopped;
	}

	/**
	 * True when the track is played from the network.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.getSource().isLocal();
	}

	/**
	 * In milliseconds; -1 while no track is loaded.
	 */
	public int getPosition() {
		// The player is read only in Playing or Paused, after load has given it a prepared source.
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In milliseconds; -1 while no track is loaded.
	 */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			// Broadcasts the requested position right away, not the one the seek ends at.
			sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
		}
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/**
	 * The title of the track the service holds, or "" when it holds none.
	 */
	public String getCurrentTrackName() {
		return currentItem != null ? currentItem.getTitle() : "";
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlayOrder getPlayOrder() {
		return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
	}

	public RepeatMode getRepeatMode() {
		return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) {
			// Ignored without a playlist; getRepeatMode then reports OFF.
			playlist.setRepeatMode(mode);
		}
	}

	/**
	 * Resumes the track at index when it is the one loaded, otherwise loads and plays it.
	 */
	private void play(int index) {
		// Without a playlist, or with an index out of its range, nothing changes and the cursor
		// stays put.
		if (playlist == null || !playlist.hasIndex(index)) {
			return;
		}
		// The cursor moves first, so the check below compares against the requested track.
		playlist.setCurrentIndex(index);
		// Example: with track 2 paused, play(2) resumes it and play(3) loads track 3. While track
		// 2 is playing or still preparing, play(2) does nothing.
		if (player == null || !AudioItem.sameTrack(currentItem, playlist.getCurrentItem())) {
			load();
		} else if (state == PlayerState.Paused) {
			player.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * Loads the playlist's current item into a new player, which starts it once prepared.
	 */
	private void load() {
		// Releasing first keeps at most one player alive.
		release();
		// Precondition: playlist is not null, and every caller checks this first. The item is set
		// before the track is opened, so a failure still shows which track failed.
		setCurrentItem(playlist.getCurrentItem());
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Asset addresses are relative to the playlist's folder, as folder/uri.
				AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + currentItem.getUri());
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The player already has its data source here, so the descriptor is closed.
				afd.close();
			} else {
				// FILE, STREAM and URL items all pass their address straight to the player.
				player.setDataSource(currentItem.getUri());
			}
			// Preparing is set before prepareAsync, so the switch to Playing in onPrepared counts
			// as a change and is broadcast.
			setState(PlayerState.Preparing);
			// prepareAsync returns at once; later onPrepared starts playback or onError reports a
			// failure.
			player.prepareAsync();
		} catch (IOException e) {
			// fail releases this half-set player and sets Stopped, while the item stays shown as
			// now playing.
			fail(e.toString());
		}
	}

	private void pause() {
		// A pause during Preparing is ignored, so onPrepared still starts the track.
		if (state == PlayerState.Playing) {
			player.pause();
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		// Keeps currentItem, so the stopped track is still shown; prepare or load replaces it.
		release();
		setState(PlayerState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(String message) {
		// Stopping first means clients get STATE_CHANGED to Stopped before ERROR, unless the state
		// already was Stopped.
		stop();
		sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void setState(PlayerState newState) {
		// Only real changes are broadcast, so repeated stops send one STATE_CHANGED.
		if (state != newState) {
			state = newState;
			sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
		}
	}

	private void setCurrentItem(AudioItem item) {
		// Compared with sameTrack, so an item that differs only in description neither replaces
		// the held one nor causes a broadcast.
		if (!AudioItem.sameTrack(currentItem, item)) {
			currentItem = item;
			sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
			sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTrackName()));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * Plays the next track in play order (the same one again under RepeatMode.ONE_TRACK), or stops
	 * after the last one.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Without a playlist, or when the playlist does not move, the service stops and keeps the
		// finished track as current.
		if (playlist != null && playlist.advance(TrackAdvanceReason.COMPLETED)) {
			load();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail("MediaPlayer error " + what + ", " + extra);
		// Returning true marks the error as handled, so the MediaPlayer does not also call
		// onCompletion.
		return true;
	}
}
