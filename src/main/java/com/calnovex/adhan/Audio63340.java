/*
 * Shows one fixed audio playlist in a list screen with play, pause, previous, next, seek, shuffle
 * and repeat controls, and drives playback through a bound AudioService. The playlist comes from
 * one of two paths. If it can be expanded, Audio63340_PlaylistManager loads, expands or saves a
 * copy in the background, with playlists passed through its static slot and results reported by
 * broadcast. Otherwise onCreate builds it directly from string-array resources. onStart binds the
 * service and registers three broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the playback controls are live only between those calls. Shuffle and repeat
 * modes are stored in shared preferences and pushed to both the activity's playlist and the
 * service's. Long-press menus set tracks as phone sounds, share them, manage cached downloads, or
 * load track details into a dialog through background tasks.
 */
package com.calnovex.adhan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * The <code>Audio63340</code> class controls the playback of an
 * audio playlist.
 */
public class Audio63340 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Passed to AudioService.selectTrack when the service connects; all instances share this value.
	 */
	static boolean selectTrackOnConnect = true;
	/**
	 * One instance for every activity of this class; onCreate asks it whether the action bar uses
	 * home-as-up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * -1 means not yet resolved; onCreate fills it once from ActionBarHelper, and it is then
	 * passed when theming the bar and when building the fallback share title.
	 */
	int themeIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlaybackSource sourceMode = PlaybackSource.STREAM;
	private Toast toast = null; // Current toast message, if any
	/**
	 * True when the playlist can be built from the resource arrays; it gates the load in onCreate,
	 * the reload in onRestart and the save in onStop, and it survives recreation through the saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next updateListView call may start track 0 so the service follows this
	 * playlist; updateListView clears it after checking. onCreate resets it to false.
	 */
	boolean needsPlaybackSync;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfiguration;

	AudioService audioService; // The audio service instance that controls the music playback
	boolean serviceBound = false; // Whether or not we are currently bound to the audio service instance
	private boolean bindRequested = false; // Whether or not we've requested binding to the service

	// Objects tracked for broadcasts from the services
	private Audio63340AudioServiceReceiver audioServiceReceiver;
	private Audio63340SetRingtoneReceiver setRingtoneReceiver;
	private Audio63340PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
	 */
	static final int ABOUT_DIALOG = 0;
	static final int TRACK_INFO_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	// Menu items that need to be updated
	private MenuItem refreshMenuItem;

	private boolean progressPending; // Set if we need to start/stop our "refreshing" progress indicator when the menu item is valid
	private boolean needsRefreshAction; // Set if this playlist should show a "refresh" (re-expand) action
	/**
	 * True while the track info dialog is meant to be up; saved and restored so the dialog content
	 * can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the track info text, captured in onSaveInstanceState and read back in
	 * onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; set by the track info menu action, saved as a
	 * Parcelable across recreation, and read by onPrepareDialog for PROGRESS_DIALOG.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running details loader, cancelled in onDestroy.
	 */
	CancellableTask trackInfoTask;
	private View trackInfoView;
	private CacheSyncTask pendingTask;
	/**
	 * Last text passed to setTrackTitle, saved and restored with the instance state.
	 */
	String statusText;
	/**
	 * These flags are checked both when the long-press menu is built and when one of its items is
	 * chosen.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	CancellableTask pendingLoadTask;
	/**
	 * Added to adapter positions to turn them into playlist indexes, in onListItemClick and in
	 * both context-menu methods.
	 */
	private int listOffset;
	Playlist playlist;
	/**
	 * List scroll state held between onRestoreInstanceState and the next onResume.
	 */
	private Parcelable savedListState;

	// Cached UI element references
	private TextView trackTitleView;
	/**
	 * View fields are found lazily with findViewById. trackTitleView and seekBar are set back to
	 * null in onStop, and playTrack also clears trackTitleView, so later calls look them up again.
	 */
	TextView currentTimeView;
	private TextView totalTimeView;
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;

	boolean blinkOn = false;

	/**
	 * Main-thread handler used by onPrepareDialog to post its fallback runnables.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display, read at the end of onCreate.
	 */
	private int displayRotation = -1;
	boolean cacheServiceBound;
	AudioCacheService audioCacheService;
	/**
	 * Each connection is created once per activity; the same serviceConnection object is passed to
	 * both bindService calls and to unbindService, as Android requires for a matching unbind.
	 */
	private ServiceConnection serviceConnection = new PlaybackServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection(this);
	/**
	 * Ticker that runs a BlinkTask; started and stopped through startPositionTicker and
	 * stopPositionTicker.
	 */
	PositionTicker playbackTicker = new PositionTicker(new BlinkTask(this));
	/**
	 * Runnable that refreshPlaybackControls posts on the seek bar 1000 ms ahead while the service
	 * is playing.
	 */
	Runnable progressUpdater = new ProgressUpdateTask(this);

	/**
	 * Utility method to describe a playable audio item. Builds a
	 * string describing this audio item that can be used in
	 * descriptions to the user.
	 *
	 * @param item the AudioItem to describe
	 *
	 * @return a description of the AudioItem
	 *
	 * @see AudioItem#getAlbum()
	 * @see AudioItem#getArtist()
	 * @see AudioItem#getTitle()
	 * @see AudioItem#getUri()
	 * @see AudioItem#getYear()
	 * @see AudioItem#showsUri()
	 */
	private String describeItem(AudioItem item) {
		// Builds "title (artist, album, year)" from the non-empty parts only, then appends the URI
		// after a space when the item shows it. For title "Dawn", empty artist, album "Calls" and
		// year "2010" the text is "Dawn (Calls, 2010)". With no title the URI alone is used, and
		// with neither the result stays empty.
		String description = "";
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}

						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				description = title;

				if (item.showsUri()) {
					if (description.length() > 0) {
						description += " ";
					}

					description += item.getUri();
				}
			} else {
				// There is no title, so get by using the URI or use the empty
				// string
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					description = item.getUri();
				}
			}
		}

		// An empty description stays empty, so that the callers fall back to the screen's title.
		return description.length() == 0 ? description : getString(R.string.listening_to, description);
	}

	/**
	 * Sets the specified playlist item as the ringtone, notification
	 * sound or alarm sound for the phone.
	 *
	 * @param index the index of the track in the playlist to set as
	 * the phone's sound.
	 * @param ringToneType the type of ringtone that should be set; one
	 * of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION
	 * or RingtoneManager.TYPE_ALARM
	 *
	 * @see RingtoneManager
	 */
	private void setAsRingtone(int index, int ringToneType) {
		// Checks run in order: external storage mounted, playlist present, index in range, item
		// found, item not streamed. Each failure shows its own long toast and no service is
		// started.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				if (playlist.hasIndex(index)) {
					selectedItem = playlist.getItem(index);
				}

				if (selectedItem != null) {
					if (!selectedItem.getSource().isStreaming()) {
						// Only the ringtone type is refused on devices with no phone radio;
						// notification and alarm sounds still go ahead on such devices.
						if (!isCellularPhone() && ringToneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// The work runs in SetRingtoneService, and its outcome comes back as a
							// broadcast to Audio63340SetRingtoneReceiver.
							Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_ITEM", selectedItem);
							ringtoneIntent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							ringtoneIntent.putExtra("com.calnovex.adhan.SetRingtoneService.RINGTONE_TYPE", ringToneType);
							startService(ringtoneIntent);
						}
					} else {
						// The type name from ringtoneTypeName is inserted into the message, so an
						// unknown type would throw here rather than show a toast.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringToneType)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringToneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing maxAgeMillis through.
	 * Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The outcome comes back through
	 * the playlist manager broadcasts registered in onStart.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.calnovex.adhan.Audio63340.PlaylistManager.action.LOAD", null, this, Audio63340_PlaylistManager.class);
		loadIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63340_playlist.json");
		loadIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, so the list
	 * keeps one adapter. The scroll position comes from the preferences written by
	 * savePlaybackPosition.
	 */
	void updateListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63340);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore scroll position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int lastItem = prefs.getInt("listIndex", 0);
				int offset = prefs.getInt("listTop", 0);
				// Defaults of 0 and 0 put the first row at the top when nothing has been saved
				// yet.
				getListView().setSelectionFromTop(lastItem, offset);
			}

			// && binds tighter than ||, so track 0 starts when the service is playing anything, or
			// when it is paused on a different playlist. A service paused on this same playlist is
			// left alone. The flag is cleared only when both the playlist and the service exist.
			if (needsPlaybackSync && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameSourceAs(audioService.getPlaylist());
				if (audioService.isPlaying() || audioService.isPaused() && !isSamePlaylist) {
					playTrack(0);
				}
				needsPlaybackSync = false;
			}
		}
	}

	/**
	 * Any mode other than SHUFFLE shows the shuffle-off icon.
	 */
	private void updateShuffleIndicator(PlayOrder mode) {
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (mode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the mode to the activity's playlist and separately to the service's playlist, then
	 * updates the icon, stores the mode under PLAYLIST_MODE for getShuffleMode, and shows the
	 * toast only when one is given.
	 */
	private void setShuffleMode(PlayOrder mode, String toastMessage) {
		if (playlist != null) {
			playlist.setPlayOrder(mode);

			if (mode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.setPlayOrder(mode);
			if (mode == PlayOrder.SHUFFLE) {
				// The service's list is shuffled by itself only when it has no activity playlist
				// to compare with or differs in content from it; the activity's list was already
				// shuffled above.
				if (playlist == null || !audioServicePlaylist.isSameContentAs(playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences myPrefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
		if (myPrefs != null) {
			SharedPreferences.Editor editor = myPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so an immediate getShuffleMode call reads the new
				// value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: service first, then the activity's playlist, the
	 * icon, and the REPEAT_MODE preference that getRepeatMode reads back.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		updateRepeatIndicator(mode);

		SharedPreferences myPrefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
		if (myPrefs != null) {
			SharedPreferences.Editor editor = myPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Keeps a single Toast for the activity and only changes its text before each show; null or
	 * empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only when the service is on this activity's playlist, so playback of
		// another playlist still shows the play button. Exactly one of play and pause is visible
		// once both are found.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// Whether the cache service holds a downloaded file for the given URI
	static boolean isTrackCached(Audio63340 audio, String uri) {
		// False when the cache service is not bound or the URI is null or empty; otherwise true
		// only if a file exists at the cache path for that URI.
		return audio.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audio.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * Marks position as the current index, hands the whole playlist to the service, and sends its
	 * play action with TRACK_INDEX so the service starts that track.
	 */
	void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem selectedItem = (AudioItem) getListAdapter().getItem(position);
		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setPlayOnLoad(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing the cached title view makes refreshPlaybackControls call setTrackTitle
			// again, because it only sets the title while this view is null.
			trackTitleView = null;
			// When not yet bound, binds with the same intent; bindRequested stops onStart from
			// binding a second time and makes onStop unbind.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackControls();
			}
		}
	}

	// Carries the audio service's current track and player state over to
	// the given playlist and hands that playlist to the service
	static void mergePlaybackState(Audio63340 audio, Playlist newPlaylist) {
		// Does nothing without a bound service and a new playlist. If the service's list equals
		// the activity's playlist, only the player state is copied. If it comes from a different
		// source than newPlaylist, the method returns and the service keeps its own list.
		if (audio.audioService != null && newPlaylist != null) {
			Playlist serviceList = audio.audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepareForMerge();
				if (!serviceList.equalsPlaylist(audio.playlist)) {
					if (!serviceList.isSameSourceAs(newPlaylist)) {
						return;
					}

					// The service's index is kept only if the item there is the service's current
					// item; otherwise the current item is looked up in newPlaylist by item, then
					// by URI. Example: index 3 but the current item sits at 5 in newPlaylist, so 5
					// is used; if neither lookup finds it, index is -1 and newPlaylist keeps its
					// own current index.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.sameTrack(serviceList.getItem(index), audio.audioService.getCurrentItem())) {
						AudioItem currentItem = audio.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.hasIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Reached when the lists are equal or share a source; playing or paused state is
				// copied before the service receives the new list.
				newPlaylist.setPlayerState(audio.audioService.getPlayerState());
			}

			// Also runs when the service had no playlist at all, so the new one is installed
			// directly.
			audio.audioService.setPlaylist(newPlaylist);
			audio.audioService.prepare();
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display string; any other value throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String ringtoneTypeName(int type) {
		String typeName;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	final void setTrackTitle(String text) {
		// Kept in statusText so onSaveInstanceState can store the text and onCreate can put it
		// back.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	final void expandPlaylist() {
		// Send an "expand playlist" message to the playlist manager
		Intent intent = new Intent("com.calnovex.adhan.Audio63340.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63340_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist newPlaylist = builder.setName("Audio63340/playlist_470087_503402_63340").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

		if (newPlaylist != null) {
			// The playlist is passed through a static slot, not the intent. The receiver picks up
			// the result with getCurrentPlaylist.
			Audio63340_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63340_track_files);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63340_track_titles);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63340_track_descriptions);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63340_track_types);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63340_playlist.json");
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Shows the spinner now, or on the next onCreateOptionsMenu if the refresh item does
			// not exist yet.
			showExpandingProgress();
		} else {
			// When the builder returns null, the list is refreshed with whatever playlist the
			// activity already has.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		// The stored name wins, and a missing key yields OFF through the default. The playlist,
		// then the service, then OFF are used only when no preferences object comes back.
		SharedPreferences settings = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}

	final PlayOrder getShuffleMode() {
		PlayOrder mode = null;
		// Same lookup order as getRepeatMode, with SEQUENTIAL as the default for a missing key and
		// the last fallback.
		SharedPreferences settings = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
		if (settings != null) {
			mode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlayOrder();
			} else {
				if (audioService != null) {
					mode = audioService.getPlayOrder();
				} else {
					mode = PlayOrder.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	/**
	 * Stores the first visible row and its pixel top so updateListView can call
	 * setSelectionFromTop. Example: row 7 first, scrolled 40 px above the list top, saves
	 * listIndex 7 and listTop -40. With a playlist, its player state name and current index are
	 * written too.
	 */
	private void savePlaybackPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View firstRow = getListView().getChildAt(0);
		// An empty list has no child row, so an offset of 0 is stored.
		int offset = firstRow == null ? 0 : firstRow.getTop();
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", offset);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	final boolean isPlayingThisPlaylist() {
		// True only when both exist and the service's list comes from the same source. The
		// playback controls use it to decide whether to act on the service or only move the local
		// cursor.
		return audioService != null && playlist != null && playlist.isSameSourceAs(audioService.getPlaylist());
	}

	// Starts the position ticker and shows the current time
	static void startPositionTicker(Audio63340 audio) {
		// Nothing starts unless both the ticker and the time view exist; the time view is made
		// visible as the ticker starts.
		if (audio.playbackTicker != null && audio.currentTimeView != null) {
			audio.playbackTicker.start();
			audio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isCellularPhone() {
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE makes this false,
		// which hides the ringtone menu entry and refuses ringtone requests.
		TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private Intent createShareIntent() {
		// The subject comes from the service's current track when it has one, else from the
		// activity playlist's current item through describeItem, else the "listening to" form of
		// the screen title.
		String subject = "";

		if (audioService != null && audioService.hasCurrentTrack()) {
			String trackTitle = audioService.getCurrentTrackName();
			// The no_track placeholder string is not treated as a real title.
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				subject = getString(R.string.listening_to, trackTitle);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.showsUri()) {
				if (subject.length() > 0) {
					subject += " ";
				}

				subject += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			subject = describeItem(playlist.getCurrentItem());
		}

		if (subject.length() == 0) {
			subject = getString(R.string.listening_to, ActionBarHelper.getTitleFor(this, themeIndex));
		}

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
		return sharingIntent;
	}

	private void showExpandingProgress() {
		// The action view replaces the refresh icon with an indeterminate spinner; progressPending
		// remembers the request until the menu item exists.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	// Moves the seek bar and the current time back to the start
	static void resetPosition(Audio63340 audio) {
		// The seek bar is looked up again if onStop cleared it.
		if (audio.seekBar == null) {
			audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
		}

		if (audio.seekBar != null) {
			audio.seekBar.setProgress(0);
		}

		audio.setCurrentTimeText("0:00");
	}

	final void hideExpandingProgress() {
		// Removing the action view brings back the refresh icon; the pending flag is cleared
		// either way, so a later menu build shows no spinner.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}

		progressPending = false;
	}

	final void refreshPlaybackControls() {
		// The seek bar is looked up fresh on each call. The controls are enabled only when the
		// service plays this activity's playlist. Max and progress use the service's position
		// units, and a -1 from getPosition or getDuration is shown as 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getCurrentTrackName());
					}

					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Progress updates are scheduled every 1000 ms, but only while the service
						// is playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on every refresh, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist() {
		// The playlist travels through the manager's static slot, because the intent carries only
		// the file name.
		Intent intent = new Intent("com.calnovex.adhan.Audio63340.PlaylistManager.action.SAVE", null, this, Audio63340_PlaylistManager.class);
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63340_playlist.json");
		Audio63340_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Stops the position ticker
	static void stopPositionTicker(Audio63340 audio) {
		if (audio.playbackTicker != null) {
			audio.playbackTicker.stop();
		}
		// A blink may have left the current time hidden.
		if (audio.currentTimeView != null) {
			audio.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Shows the current shuffle and repeat modes
	static void updateModeIndicators(Audio63340 audio) {
		// Reads both modes back from preferences, so the icons match whatever was stored last.
		audio.updateShuffleIndicator(audio.getShuffleMode());
		audio.updateRepeatIndicator(audio.getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityLifecycle.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Play hands the playlist to the service again and starts it at the playlist's current
		// index, or at 0 without a playlist. Pause and stop go straight to the service. Previous
		// and next act on the service only when it is playing this playlist; otherwise they move
		// the playlist's own cursor and redraw the rows.
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();

						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(TrackAdvanceReason.MANUAL);

						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggle: any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				RepeatMode mode = getRepeatMode();
				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	// Respond to menu (or long press) choices
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		// The menu item id carries the adapter position and the group id selects the action; an id
		// of -1 goes straight to the superclass.
		int position = item.getItemId();
		if (position != -1) {
			handled = true;
			// Adds listOffset to turn the adapter position into a playlist index, matching
			// onListItemClick.
			position += listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Shares one track's description as plain text, using the screen title when the
			// description is empty; no activity starts when sharing is disabled or the item is
			// missing.
			case 4: {
				Intent sharingIntent = null;
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);

						if (selectedItem != null) {
							String subject = describeItem(selectedItem);
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, ActionBarHelper.getTitleFor(this, themeIndex));
							}

							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}

				if (sharingIntent != null) {
					startActivity(sharingIntent);
				}
				break;
			}
			// Track info: the item is remembered and the progress dialog is shown, and
			// onPrepareDialog then starts the matching loader.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						pendingTrackInfoItem = selectedItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				break;
			// Downloads a cacheable, non-streamed track. The true here, and the false in group 12,
			// is the third requestDownload argument when the cache service is bound, and AUTOPLAY
			// in the DOWNLOAD intent otherwise.
			case 11: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getSource().isStreaming()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(selectedItem.getUri(), false, true);
						} else {
							Intent downloadIntent = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.calnovex.adhan.extra.FROM_URI", selectedItem.getUri());
							downloadIntent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getSource().isStreaming()) {
						if (audioCacheService != null) {
							audioCacheService.requestDownload(selectedItem.getUri(), false, false);
						} else {
							Intent downloadIntent = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.calnovex.adhan.extra.FROM_URI", selectedItem.getUri());
							downloadIntent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 13: {
				// A download can be cancelled only through a bound cache service; nothing is sent
				// otherwise.
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			}
			case 14: {
				playTrack(position);
				break;
			}
			case 15:
				playTrack(position);
				break;
			// Pause here, and stop in group 17, apply only when the chosen row is the current
			// track of the playlist the service is playing.
			case 16: {
				// Pause
				boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isCurrentTrack) {
					audioService.prepare();
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				// Stop
				boolean isCurrentTrack = audioService != null && playlist != null && playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isCurrentTrack) {
					audioService.prepare();
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Rewinds the track to 0 if it is current in the playlist the service is playing. When
			// the cache service is bound, its saved progress for the track is reset to 0 in either
			// case. Rows are redrawn only if something changed.
			case 18: {
				boolean needsUpdate = false;
				if (audioService != null && playlist != null) {
					boolean needsRewind = playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (needsRewind) {
						audioService.prepare();
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUrl(position), 0);
						}
						needsUpdate = true;
					} else {
						needsUpdate = audioCacheService != null;
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUrl(position), 0);
						}
					}

					if (needsUpdate) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file directly through the bound cache service, or by sending a
			// DELETE intent when it is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(position);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(selectedItem.getUri());
						} else {
							Intent deleteIntent = new Intent("com.calnovex.adhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.calnovex.adhan.extra.FROM_URI", selectedItem.getUri());
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default:
				handled = false;
				break;
			}
		}

		// Unknown groups leave handled false and fall through to the superclass.
		return handled || super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// Inflates the music controls into the stub; if inflation yields no view, the stub is
		// hidden.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			int controlsLayoutId = R.layout.music_controls;
			controlStub.setLayoutResource(controlsLayoutId);
			controlStub.setInflatedId(ViewStub.NO_ID);
			View inflatedView = controlStub.inflate();
			if (inflatedView == null)
				controlStub.setVisibility(View.GONE);
			else {
				TextView titleView = (TextView) inflatedView.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						int textColor = Color.parseColor("#bebebe");
						titleView.setTextColor(textColor);
					} catch (IllegalArgumentException e) {
						// Ignore errors
					}
				}

			}
		}

		// Play, pause, previous, next and the two mode indicators all route their clicks to
		// onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeIndexFor(this);
		}

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.configureBar(bar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, bar, themeIndex);
		}

		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadInto(backgroundImage, getResources(), R.drawable.audio63340_background_image);
		}

		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// Grey overlay with alpha 0x7F over 0x333333, about half opaque.
			frostingView.setBackgroundColor(0x7F333333);
		}

		// Restores the fields written by onSaveInstanceState; restoringTrackInfo is true when a
		// details fetch was pending or the dialog was open.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackInfoItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Reset on every create; updateListView syncs playback only after something sets it again.
		needsPlaybackSync = false;

		// When the manager is idle, chooses between loading the saved expandable playlist and
		// building one straight from the resource arrays.
		if (!Audio63340_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decide whether we will be able to expand our playlist
			playlistExpandable = Playlist.canLoadFromResources(this, R.array.Audio63340_track_types, R.array.Audio63340_track_files);

			if (playlistExpandable) {
				needsRefreshAction = true;
				// Tell the playlist manager to start loading the playlist
				requestPlaylistLoad(showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
			} else {
				// This path fills the list at once; the load path above leaves the list untouched
				// here.
				PlaylistBuilder builder = new PlaylistBuilder(this);
				playlist = builder.setName("Audio63340/playlist_470087_503402_63340").setResources(this, R.array.Audio63340_track_files, R.array.Audio63340_track_titles, R.array.Audio63340_track_descriptions, R.array.Audio63340_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

				// Update the list view
				updateListView(listView);
			}
		} else {
			// Decide whether the playlist can be re-expanded, if not reloading
			if (savedInstanceState == null) {
				// On a fresh start the flags are recomputed; after recreation they came from the
				// saved state.
				playlistExpandable = Playlist.canLoadFromResources(this, R.array.Audio63340_track_types, R.array.Audio63340_track_files);
				needsRefreshAction = playlistExpandable;
			}

			// A running expansion gets its spinner back.
			if (Audio63340_PlaylistManager.isExpanding(this)) {
				showExpandingProgress();
			}
		}

		// Set the volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycle.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ScreenHelper.configure(this);
		// Rotation of the default display, kept in displayRotation.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	// Create the "context menu" that allows the user to choose
	// how to use and share audio tracks
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		// The item id is the raw adapter position, and onContextItemSelected adds listOffset
		// itself. Entries are added only when the offset position is a valid playlist index.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.hasIndex(position)) {
			AudioItem selectedItem = playlist.getItem(position);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with a phone radio.
			if (ringtoneMenuEnabled && isCellularPhone()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case ABOUT_DIALOG:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		case TRACK_INFO_DIALOG:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new ClickDismissListener(this)).setOnCancelListener(new CancelDismissListener(this)).create();
			break;
		case PROGRESS_DIALOG: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog is handled by CancelTaskListener.
			progressDialog.setOnCancelListener(new CancelTaskListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share intent is computed when the menu is created, from the track that is current at
		// that moment.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is applied now.
		if (needsRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showExpandingProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityLifecycle.onDestroy(this);
		super.onDestroy();

		// Cancels any running details loader and drops the service and background image references
		// once the activity is gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView parent, View view, int position, long id) {
		// Negative playlist indexes are ignored, but the superclass is still called.
		int actualPosition = listOffset + position;
		if (actualPosition >= 0) {
			playTrack(actualPosition);
		}

		super.onListItemClick(parent, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}

			break;
		case R.id.refresh:
			// The scroll position is saved first so the list returns to the same rows after
			// expansion.
			savePlaybackPosition();
			expandPlaylist();
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			break;
		case R.id.share:
			startActivity(createShareIntent());
			break;
		// Shuffle choices return false, so ActionBarHelper and the superclass also get to see
		// them.
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Repeat choices count as handled only with a playlist; otherwise they are passed on.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
			break;
		default:
			handled = false;
			break;
		}

		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityLifecycle.onPause(this);

		super.onPause();

		// The scroll position and player state are saved on every pause.
		savePlaybackPosition();

		retainingConfiguration = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG) {
			// Each of the five detail sections shows its heading, divider and value only when the
			// value is non-empty, and hides all three otherwise. The title always shows, with a
			// placeholder when it is empty.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleTextView.setText(trackInfoTitle);
					else
						titleTextView.setText(getString(R.string.track_has_no_title));
				}

				// Show track artist, if any
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View headingLine = trackInfoView.findViewById(R.id.artist_line);
				TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (headingLine != null)
						headingLine.setVisibility(View.VISIBLE);

					if (valueView != null) {
						valueView.setText(trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (headingLine != null)
						headingLine.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}

				// Show track album, if any
				heading = trackInfoView.findViewById(R.id.album_heading);
				headingLine = trackInfoView.findViewById(R.id.album_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (headingLine != null)
						headingLine.setVisibility(View.VISIBLE);

					if (valueView != null) {
						valueView.setText(trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (headingLine != null)
						headingLine.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}

				// Show track year, if any
				heading = trackInfoView.findViewById(R.id.year_heading);
				headingLine = trackInfoView.findViewById(R.id.year_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (headingLine != null)
						headingLine.setVisibility(View.VISIBLE);

					if (valueView != null) {
						valueView.setText(trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (headingLine != null)
						headingLine.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}

				// Show Shoutcast info, if any
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (headingLine != null)
						headingLine.setVisibility(View.VISIBLE);
					if (valueView != null) {
						valueView.setText(trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (headingLine != null)
						headingLine.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}

				// Show description, if any
				heading = trackInfoView.findViewById(R.id.description_heading);
				headingLine = trackInfoView.findViewById(R.id.description_line);
				valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (headingLine != null)
						headingLine.setVisibility(View.VISIBLE);

					if (valueView != null) {
						valueView.setText(trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);

						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the current dialog setup finishes.
							scrollView.post(new ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (headingLine != null)
						headingLine.setVisibility(View.GONE);
					if (valueView != null)
						valueView.setVisibility(View.GONE);
				}
			}
		} else if (id == PROGRESS_DIALOG) {
			// Picks the loader by source: streamed items go to TrackInfoLoader with the URI,
			// bundled assets to MetadataLoaderTask with an asset file descriptor, and other files
			// to FileInfoTask with the URI. The task is stored in trackInfoTask so onDestroy can
			// cancel it.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.getSource().isStreaming()) {
					Audio63340StreamInfoCallback resultCallback = new Audio63340StreamInfoCallback(this, item);
					TrackInfoLoader newTask = new TrackInfoLoader(resultCallback);
					trackInfoTask = newTask;
					newTask.execute(item.getUri());
				} else {
					Audio63340TrackInfoCallback resultCallback = new Audio63340TrackInfoCallback(this, item);
					if (item.isAsset()) {
						String fileName;
						MetadataLoaderTask newTask = new MetadataLoaderTask(resultCallback);
						trackInfoTask = newTask;
						try {
							String baseName = item.getUri();
							// A dialog restored while the playlist loads again has no playlist yet;
							// its folder is the name the playlist is built with.
							String folder = playlist != null ? playlist.getFolder() : "Audio63340/playlist_470087_503402_63340";
							// Example: folder "Audio63340/playlist_470087_503402_63340" and URI
							// "a.mp3" open the asset
							// "Audio63340/playlist_470087_503402_63340/a.mp3"; an empty folder
							// uses the URI alone.
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + baseName;
							} else {
								fileName = baseName;
							}

							AssetFileDescriptor afd = getAssets().openFd(fileName);
							newTask.execute(afd);
						} catch (IOException e) {
							// If the asset cannot be opened, the task and pending item are cleared
							// and ShowTrackRunnable is posted; the return skips starting any task.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackRunnable(this, item));
							}

							return;
						}
					} else {
						FileInfoTask newTask = new FileInfoTask(resultCallback);
						trackInfoTask = newTask;
						newTask.execute(item.getUri());
					}
				}

			} else {
				// With no pending item, an error runnable is posted instead of a loader.
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable(this));
				}

				return;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Indicate current shuffle and repeat modes
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null) {
			SubMenu submenu = parentItem.getSubMenu();
			if (submenu != null) {
				PlayOrder mode = getShuffleMode();
				// Checks the submenu entry matching the stored shuffle mode.
				int submenuItemId = mode == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem submenuItem = submenu.findItem(submenuItemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null) {
			SubMenu submenu = parentItem.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				int submenuItemId = R.id.repeat_mode_off;
				// Any unmatched mode checks the repeat-off entry.
				switch (mode) {
				case OFF:
					submenuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					submenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					submenuItemId = R.id.repeat_mode_all;
					break;
				default:
					submenuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem submenuItem = submenu.findItem(submenuItemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. EXPANDED reruns expansion, SAVED
		// reloads the file with a one-day age, and any other status does nothing.
		if (!playlistExpandable) {
			return; // Nothing to do
		}
		ActivityLifecycle.onRestart();

		PlaylistStatus status = Audio63340_PlaylistManager.readStatus(this);
		if (status == PlaylistStatus.EXPANDED) {
			// Re-expand the playlist
			expandPlaylist();
		} else if (status == PlaylistStatus.SAVED) {
			// Reload the saved playlist
			requestPlaylistLoad(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Held until onResume, which applies it once and clears it.
		savedListState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (savedListState != null) {
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityLifecycle.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list state is also kept in savedListState for the next onResume.
		savedListState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", savedListState);

		// The keys written here match the ones onCreate reads back.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			// The scroll offset is read only while the dialog is showing and its view exists.
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityLifecycle.onStart(this);
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeIndex);

		sourceMode = PodcastPreferences.getPlaybackSource(this);

		// Binds with the START action and player type 0, the same type play uses in onClick.
		// bindRequested stops repeated starts from binding twice before the connection reports
		// back.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.calnovex.adhan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Create a new audio receiver if we have none now
		if (audioServiceReceiver == null) {
			// Track changes to the playback state
			IntentFilter filter = new IntentFilter("com.calnovex.adhan.broadcast.STATE_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.POSITION_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.TRACK_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// Each receiver is registered once here and unregistered and nulled in onStop, so the
			// next onStart registers a new one.
			audioServiceReceiver = new Audio63340AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Track results of setting ringtones
			IntentFilter filter = new IntentFilter("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calnovex.adhan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63340SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Track changes in the playlist
			IntentFilter filter = new IntentFilter("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63340PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Brings the seek bar and buttons in line with the service if it is already bound.
		refreshPlaybackControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio63340_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Unbinding also covers a bind that was requested but has not connected yet; both flags
		// are then cleared.
		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cleared so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		hideExpandingProgress();

		ActivityLifecycle.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

}
