/*
 * Shows a list screen for one fixed playlist whose tracks come from resource arrays and controls
 * playback of it through a bound AudioService. onCreate either builds the playlist directly or
 * asks Audio63344_PlaylistManager to load, expand and save it as a JSON file. onStart binds the
 * playback service and registers receivers for service, ringtone and playlist-manager broadcasts,
 * and onStop saves the playlist, unbinds and unregisters them. The static helpers take the
 * activity as a parameter and work on its package-private fields, such as playlist, audioService
 * and the time views, so those fields are shared state. Shuffle and repeat modes persist in the
 * "com.calnovex.adhan.AudioActivity" preferences, while list scroll position lives in this
 * activity's own preferences. Track info goes through dialog 3, which starts a background loader,
 * and dialog 2, which displays the fetched trackInfo strings.
 */
package com.calnovex.adhan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class Audio63344 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Default for the five context-menu and share flags below; each instance copies it when its
	 * fields are initialised.
	 */
	static boolean enabledByDefault = true;

	/**
	 * Shared by every instance; onCreate asks it whether the action bar home button should act as
	 * up.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	private Audio63344PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled with interruption allowed and cleared in onStop.
	 */
	private CancellableTask pendingTask;

	// Track information dialog
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, saved under "TrackInfoScrollY" so the
	 * dialog reopens at the same spot after recreation.
	 */
	int trackInfoScrollY;

	// Strings we save in the activity state bundle
	String trackInfoTitle;
	/**
	 * When one of these strings is null or empty, the track info dialog hides its heading, divider
	 * and text; the title shows a no-title string instead.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched; it is set before showDialog(3) and saved as
	 * "GettingTrackInfo" so the fetch can restart after recreation. It is cleared when an asset
	 * cannot be opened and in onDestroy.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running track info loader; only one is kept, and onDestroy cancels it.
	 */
	CancellableTask trackInfoTask;
	/**
	 * True when Playlist.canLoadFromResources accepts the resource arrays; it selects the
	 * manager's load, expand and save path over building the playlist directly, and it enables
	 * reloading in onRestart and saving in onStop.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Requests autoplay of track 0 the next time refreshListView runs with both a playlist and a
	 * bound service; onCreate clears it.
	 */
	boolean autoSelectPending;
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfiguration;
	/**
	 * List view state from the saved bundle, held until onResume applies it to the list.
	 */
	private Parcelable savedListState;
	/**
	 * The action bar refresh item, or null when the menu has no refresh action or has not been
	 * built yet; the progress spinner is shown on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu can
	 * show it later; saved as "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * onPrepareDialog fills dialog 2 only while this is set; it is saved as "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;
	/**
	 * Added to list row positions to get playlist indexes; with the value 0, a row number and a
	 * playlist index are the same.
	 */
	private int listOffset;

	// Playlist model
	Playlist playlist;
	CancellableTask pendingLoader;

	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Last text given to setTrackTitle, saved as "StatusText" and re-applied in onCreate.
	 */
	String statusText;

	/**
	 * Bound playback service, or null before the connection supplies it and after onDestroy;
	 * nearly every action checks it for null first.
	 */
	AudioService audioService;
	private Audio63344AudioServiceReceiver audioServiceReceiver;
	boolean cacheServiceBound;
	/**
	 * Used for downloads, deletions and progress resets; when it is null, the download and delete
	 * actions start AudioCacheService with an intent instead.
	 */
	AudioCacheService audioCacheService;
	private Audio63344SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * -1 means not yet resolved; onCreate fills it once from ActionBarHelper, and it is reused for
	 * theming and for the screen title in share text.
	 */
	int themeId = -1;

	/**
	 * Re-read from PodcastPreferences in each onStart.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;

	/**
	 * One toast reused by showStatus, so a new status replaces the text on screen instead of
	 * queueing behind the old one.
	 */
	private Toast statusToast = null;

	boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time while a
	 * connection is pending; onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean bindRequested = false;

	// Context menu settings
	private boolean ringtoneEnabled = enabledByDefault;
	/**
	 * Each flag both adds its row in onCreateContextMenu and gates the action in
	 * onContextItemSelected; the ringtone row also needs isPhoneDevice.
	 */
	private boolean notificationEnabled = enabledByDefault;
	private boolean alarmEnabled = enabledByDefault;
	private boolean shareTrackEnabled = enabledByDefault;	// also controls whether Share is in the context menu
	private boolean shareActionEnabled = enabledByDefault;	// controls whether Share is in the action bar

	boolean blinkOn = false;

	/**
	 * Created on the thread that builds the activity; the track info show and error tasks are
	 * posted on it, so they run after onPrepareDialog returns.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate, or -1 if no display was found.
	 */
	private int lastRotation = -1;

	/**
	 * playTrack and onStart bind playbackConnection, and onStop unbinds it.
	 */
	private ServiceConnection playbackConnection = new Audio63344PlaybackConnection(this);
	private ServiceConnection cacheConnection = new Audio63344CacheConnection(this);

	/** Blinks the current time while playback is paused */
	PositionTicker blinkTicker = new PositionTicker(new Audio63344BlinkTask(this));

	/** Updates the seek bar while playing */
	Runnable progressRunnable = new Audio63344ProgressTask(this);

	/** Builds the "listening to" text for the given item */
	private String describeItem(AudioItem item)
	{
		String description;
		if (item != null)
		{
			description = item.getTitle();
			if (description != null && description.length() > 0)
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details go inside one pair of parentheses in artist, album, year order,
				// separated by commas, with missing parts skipped. For example, artist "Band" and
				// year "1999" with no album give "Song (Band, 1999)", and an album alone gives
				// "Song (Album)".
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = description + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}
					description = details + ")";
				}
				// The URI follows the parenthesised details after one space.
				if (item.showsUri())
				{
					if (description.length() > 0)
					{
						description = description + " ";
					}
					description = description + item.getUri();
				}
			}
			else
			{
				// Without a title, the URI alone becomes the description, and showsUri is not
				// consulted on this path.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0)
				{
					description = item.getUri();
				}
				else
				{
					description = "";
				}
			}
		}
		else
		{
			description = "";
		}
		// An empty description stays empty, so that the callers fall back to the screen's title.
		return description.length() == 0 ? description : getString(R.string.listening_to, description);
	}

	/** Sets the ringtone, notification sound or alarm sound */
	private void setAsRingtone(int itemNum, int ringtoneType)
	{
		// Checks run in this order: external storage mounted, playlist present, index valid, item
		// not streaming, and for TYPE_RINGTONE a telephony-capable device. The first check that
		// fails shows a long toast, and nothing is started.
		String extstate = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extstate))
		{
			if (playlist != null)
			{
				final AudioItem selected = playlist.hasIndex(itemNum) ? playlist.getItem(itemNum) : null;
				if (selected != null)
				{
					if (selected.getSource().isStreaming())
					{
						CharSequence ringtoneName = getRingtoneTypeName(ringtoneType);

						String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else
					{
						// SetRingtoneService receives the item, the playlist folder and the type;
						// the receiver registered in onStart listens for its RINGTONE_SET and
						// ERROR broadcasts.
						Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
						ringtoneServiceIntent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_ITEM", selected);
						ringtoneServiceIntent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						ringtoneServiceIntent.putExtra("com.calnovex.adhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneServiceIntent);
					}
				}
				else
				{
					Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			CharSequence ringtoneName = getRingtoneTypeName(ringtoneType);

			// No external storage to save ringtone to
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAgeMillis through unchanged;
	 * callers use 86400000 (24 hours) or 0. The receiver registered in onStart listens for the
	 * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent i = new Intent("com.calnovex.adhan.Audio63344.PlaylistManager.action.LOAD", null, this, Audio63344_PlaylistManager.class);
		i.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63344_playlist.json");
		i.putExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

		startService(i);
	}

	/** Attaches the playlist to the list view and restores the list position */
	void refreshListView(ListView listView)
	{
		// A null list view skips everything, including autoplay.
		if (listView != null)
		{
			// The first call creates the adapter; later calls keep that adapter and swap in the
			// current playlist.
			if (getListAdapter() == null)
			{
				setListAdapter(new PlaylistAdapter(this
									,playlist
									,R.layout.audio_list_row_audio63344
									));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			// Restores the row and pixel offset written by saveListPosition; with nothing saved,
			// the list goes to row 0 at offset 0.
			SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
			if (listPrefs != null)
			{
				int index = listPrefs.getInt("listIndex", 0);
				int top = listPrefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Start the first track if autoplay is pending
			if (autoSelectPending && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSameSourceAs(audioService.getPlaylist());
				// Java binds && tighter than ||, so this means the service is idle, or it is
				// stopped while holding a different playlist. A stopped service that already holds
				// this playlist does not autoplay.
				if (audioService.isIdle() || audioService.isStopped() && !isSamePlaylist)
				{
					playTrack(0);
				}
				// Cleared after one attempt even when the service was busy, so each request
				// autoplays at most once.
				autoSelectPending = false;
			}
		}
	}

	/** Updates the shuffle indicator */
	private void updateShuffleIndicator(PlayOrder shuffleMode)
	{
		ImageView shufflerView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shufflerView != null)
		{
			Drawable drawable;
			// Any mode other than SHUFFLE shows the off icon.
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
				shufflerView.setImageDrawable(drawable);
				break;
			case SHUFFLE:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
				shufflerView.setImageDrawable(drawable);
				break;
			default:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
				shufflerView.setImageDrawable(drawable);
				break;
			}
		}
	}

	/** Sets the shuffle mode */
	private void setShuffleMode(PlayOrder shuffleMode, String statusMessage)
	{
		// The local playlist is reshuffled on every switch to SHUFFLE, even when it was already
		// shuffled.
		if (playlist != null)
		{
			playlist.setPlayOrder(shuffleMode);
			if (shuffleMode == PlayOrder.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist runningPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (runningPlaylist != null)
		{
			runningPlaylist.setPlayOrder(shuffleMode);

			// The service's playlist is reshuffled only when isSameContentAs reports that it differs
			// from the local one. With no local playlist it is always reshuffled.
			if (shuffleMode == PlayOrder.SHUFFLE)
			{
				boolean isUnchanged = false;
				if (playlist != null)
				{
					isUnchanged = runningPlaylist.isSameContentAs(playlist);
				}
				if (!isUnchanged)
				{
					runningPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Written with commit, which stores the value before returning, under the key
		// getShuffleMode reads.
		SharedPreferences state = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor ed = state.edit();
			if (ed != null)
			{
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}

		// Menu callers pass null, so only taps on the indicator boxes show a toast.
		if (statusMessage != null && statusMessage.length() > 0)
		{
			showStatus(statusMessage);
		}
	}

	/** Updates the repeat indicator */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeaterView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeaterView != null)
		{
			Drawable drawable;
			switch (repeatMode)
			{
			case OFF:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
				repeaterView.setImageDrawable(drawable);
				break;
			case ONE_TRACK:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
				repeaterView.setImageDrawable(drawable);
				break;
			case ALL_TRACKS:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
				repeaterView.setImageDrawable(drawable);
				break;
			default:
				drawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
				repeaterView.setImageDrawable(drawable);
				break;
			}
		}
	}

	/** Sets the repeat mode */
	private void setRepeatMode(RepeatMode repeatMode, String statusMessage)
	{
		// Unlike shuffle, repeat mode is set on the service itself rather than on its playlist,
		// and the service is updated even when it is playing another playlist.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.setRepeatMode(repeatMode);
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences state = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor ed = state.edit();
			if (ed != null)
			{
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0)
		{
			showStatus(statusMessage);
		}
	}

	/** Displays the indicated status text in a simple toast popup */
	private void showStatus(String statusMessage)
	{
		if (statusMessage != null && statusMessage.length() > 0)
		{
			// Created lazily once and reused; setText on the same toast updates it instead of
			// queueing another.
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(statusMessage);
				statusToast.show();
			}
		}
	}

	/** Update the currently visible play button */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		// Only show the pause button if this playlist is the one playing
		isPlaying = isPlaying && isPlaylistPlaying();

		// The buttons are looked up lazily and kept; when both exist, exactly one of the pair ends
		// up visible.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * cache path for that URI.
	 */
	static boolean isCached(Audio63344 activity, String uri)
	{
		return activity.audioCacheService != null && uri != null && uri.length() > 0
				&& new File(activity.audioCacheService.getPath(uri)).exists();
	}

	/** Starts playing the indicated track of this playlist */
	void playTrack(int index)
	{
		// The index is recorded on the local playlist before the service check, so the selection
		// moves even when no service is bound.
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// Playback needs an adapter row at this index and a bound service; prepare and
		// setPlayOnLoad(false) run before the play intent carrying TRACK_INDEX is started.
		if (getListAdapter().getItem(index) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", index);
			startService(intent);
			// refreshPlaybackUi calls setTrackTitle only while this field is null, so clearing it
			// makes the next refresh show the service's track name.
			trackTitleView = null;
			// When no service is bound yet, it binds with the same intent and the connection does
			// the rest; otherwise the UI is refreshed at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/** Hands the new playlist to the service, keeping the playing track and state */
	static void syncServicePlaylist(Audio63344 activity, Playlist newPlaylist)
	{
		// Does nothing without a bound service or a new playlist; when the service holds no
		// playlist, the new one is handed over as is.
		if (activity.audioService != null && newPlaylist != null)
		{
			Playlist runningPlaylist = activity.audioService.getPlaylist();
			if (runningPlaylist != null)
			{
				Playlist.prepareForMerge();
				// When the service already plays the local playlist, the index search is skipped
				// and only the player state is carried over.
				if (!runningPlaylist.equalsPlaylist(activity.playlist))
				{
					// A playlist from another source leaves the service untouched, because this
					// returns before setPlaylist and prepare.
					if (!runningPlaylist.isSameSourceAs(newPlaylist))
					{
						return;
					}
					// The running index is kept only when its item is the track the service
					// reports as current. Otherwise, or when it is -1, the playing track is
					// searched for in the new playlist, first by item and then by URI.
					int currTrackIndex = runningPlaylist.getCurrentIndex();
					if (currTrackIndex == -1 || !AudioItem.sameTrack(runningPlaylist.getItem(currTrackIndex), activity.audioService.getCurrentItem()))
					{
						// Find where the playing item is in the new playlist
						AudioItem pendingTrack = activity.audioService.getCurrentItem();
						if (pendingTrack != null)
						{
							currTrackIndex = newPlaylist.indexOfItem(pendingTrack);
							if (currTrackIndex == -1)
							{
								// Not found, try again with just the uri
								currTrackIndex = newPlaylist.indexOfUri(pendingTrack.getUri());
							}
						}
						else
						{
							currTrackIndex = -1;
						}
					}
					// If hasIndex rejects the result, such as -1 when the track was not found, the
					// new playlist keeps its own current index.
					if (newPlaylist.hasIndex(currTrackIndex))
					{
						newPlaylist.setCurrentIndex(currTrackIndex);
					}
				}
				// Copies the service's player state onto the new playlist before it replaces the
				// running one.
				newPlaylist.setPlayerState(activity.audioService.getPlayerState());
			}
			activity.audioService.setPlaylist(newPlaylist);
			activity.audioService.prepare();
		}
	}

	/** Sets the total time text box contents */
	private void setTotalTimeText(String s)
	{
		if (timeTotalView == null)
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(s);
		}
	}

	/**
	 * Maps only the three RingtoneManager types and throws IllegalArgumentException for any other;
	 * setAsRingtone is called with these three only.
	 */
	private String getRingtoneTypeName(int type)
	{
		final String retstr;
		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			retstr = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			retstr = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			retstr = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return retstr;
	}

	/** Sets the current time text box contents */
	void setCurrentTimeText(String s)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(s);
		}
	}

	/** Sets the track title text box contents */
	final void setTrackTitle(String s)
	{
		// Recorded even when the view is missing, so onSaveInstanceState still saves the text.
		statusText = s;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(s);
		}
	}

	final void expandPlaylist()
	{
		Intent i = new Intent("com.calnovex.adhan.Audio63344.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63344_PlaylistManager.class);
		// The playlist built here has only a name, modes and owner; it reaches the manager through
		// the static setCurrentPlaylist before the EXPAND intent, which carries the four resource
		// array ids.
		Playlist loadedPlaylist = new PlaylistBuilder(this)
									.setName("Audio63344/playlist_470087_503402_63344")
									.setLoadMode(PlaylistLoadMode.AUTOMATIC)
									.setPlayOrder(getShuffleMode())
									.setRepeatMode(getRepeatMode())
									.setOwner(getClass().getName())
									.build();
		if (loadedPlaylist != null)
		{
			Audio63344_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
			i.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63344_track_files);
			i.putExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63344_track_titles);
			i.putExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63344_track_descriptions);
			i.putExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63344_track_types);
			i.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63344_playlist.json");
			i.putExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(i);

			// The refresh spinner stays up until hideRefreshProgress runs.
			showRefreshProgress();
		}
		else
		{
			// When the build fails, the current playlist is shown again.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListView(getListView());
		}
	}

	/** get the present repeat mode */
	final RepeatMode getRepeatMode()
	{
		RepeatMode retval = null;
		SharedPreferences state = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		if (state != null)
		{
			// The stored string must be a RepeatMode constant name, which setRepeatMode writes
			// with name(); when nothing is stored, OFF is used.
			retval = RepeatMode.valueOf(state.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		if (retval == null)
		{
			if (playlist != null)
			{
				retval = playlist.getRepeatMode();
			}
			else if (audioService != null)
			{
				retval = audioService.getRepeatMode();
			}
			else
			{
				retval = RepeatMode.OFF;
			}
		}
		return retval;
	}

	/** get the present shuffle mode */
	final PlayOrder getShuffleMode()
	{
		PlayOrder retval = null;

		SharedPreferences state = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		if (state != null)
		{
			// The stored string must be a PlayOrder constant name, which setShuffleMode writes;
			// when nothing is stored, SEQUENTIAL is used.
			retval = PlayOrder.valueOf(state.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		}
		if (retval == null)
		{
			if (playlist != null)
			{
				retval = playlist.getPlayOrder();
			}
			else if (audioService != null)
			{
				retval = audioService.getPlayOrder();
			}
			else
			{
				retval = PlayOrder.SEQUENTIAL;
			}
		}

		return retval;
	}

	/** Save the position of the list box */
	private void saveListPosition()
	{
		// Index of the first visible row and that row's top edge in pixels; for example, index 5
		// with top -20 means row 5 is scrolled 20 pixels off the top.
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = view == null ? 0 : view.getTop();
		// getPreferences is private to this activity, separate from the
		// "com.calnovex.adhan.AudioActivity" file that holds the modes.
		SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
		if (state != null)
		{
			SharedPreferences.Editor ed = state.edit();
			if (ed != null)
			{
				ed.putInt("listIndex", index);
				ed.putInt("listTop", top);
				if (playlist != null)
				{
					// The player state and current track index are stored next to the list
					// position.
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	/** Checks whether the service is playing this playlist */
	final boolean isPlaylistPlaying()
	{
		// Uses isSameSourceAs, not object identity, so a reloaded playlist object still counts as
		// the one playing.
		return audioService != null && playlist != null && playlist.isSameSourceAs(audioService.getPlaylist());
	}

	static void stopBlinking(Audio63344 activity)
	{
		// Does nothing until the time view has been looked up; restoring VISIBLE keeps the blink
		// from leaving the time hidden.
		if (activity.blinkTicker != null && activity.timeCurrentView != null)
		{
			activity.blinkTicker.stop();
			activity.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/** Checks if the device can make phone calls */
	private boolean isPhoneDevice()
	{
		boolean isPhoneDevice;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Without a TelephonyManager the device counts as a phone; otherwise any phone type other
		// than PHONE_TYPE_NONE counts.
		if (telephonyManager == null)
		{
			isPhoneDevice = true;
		}
		else
		{
			int phoneType = telephonyManager.getPhoneType();
			isPhoneDevice = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isPhoneDevice;
	}

	/**
	 * Creates the share intent based on the current play state
	 */
	private Intent createShareIntent()
	{
		String shareText = "";
		// The service's track is used whenever the service is prepared, whichever playlist it
		// plays; the "no track" placeholder string is not shared.
		if (audioService != null && audioService.isPrepared())
		{
			final String trackTitle = audioService.getCurrentTrackName();
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
			{
				shareText = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUri())
			{
				if (shareText.length() > 0)
				{
					shareText += " ";
				}
				shareText += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			shareText = describeItem(playlist.getCurrentItem());
		}

		// Last fallback is "listening to" with the screen title, for example when the track has
		// neither a title nor a URI.
		if (shareText.length() == 0)
		{
			shareText = getString(R.string.listening_to, ActionBarHelper.getTitleFor(this, themeId));
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

		return shareIntent;
	}

	/**
	 * set the refresh icon to a progress bar and start animating
	 */
	private void showRefreshProgress()
	{
		// If the menu is not built yet, the request is kept in progressPending and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	static void resetProgress(Audio63344 activity)
	{
		// Looks the seek bar up if needed, then sets it to 0 and the current time to "0:00".
		if (activity.seekBar == null)
		{
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null)
		{
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}

	/**
	 * remove the progress bar and show the refresh icon
	 */
	final void hideRefreshProgress()
	{
		// Also clears any pending request, so a later menu creation does not show the spinner
		// again.
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/** Updates the seek bar, times and buttons from the service state */
	final void refreshPlaybackUi()
	{
		// Looked up on every call, so this still works after onStop cleared the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar is enabled only while the service plays this playlist; otherwise it is
			// disabled and the times are left as they are.
			if (audioService != null && isPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// Max and progress both come from the service, so the bar fills in proportion
					// to position over duration; -1 from either one shows "0:00".
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getCurrentTrackName());
					}
					int currspot = audioService.getPosition();
					if (currspot != -1)
					{
						seekBar.setProgress(currspot);
						setCurrentTimeText(TimeFormat.format(currspot));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormat.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// While playing, progressRunnable is posted to run after one second.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// A new seek listener is attached on each refresh.
				seekBar.setOnSeekBarChangeListener(new PlaybackSeekListener(this));

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// No audio service to control, so disable the progress bar
				seekBar.setEnabled(false);
			}
		}
	}

	final void savePlaylist()
	{
		// The playlist reaches the manager through the static setCurrentPlaylist before the SAVE
		// intent starts, as in expandPlaylist.
		Intent i = new Intent("com.calnovex.adhan.Audio63344.PlaylistManager.action.SAVE", null, this, Audio63344_PlaylistManager.class);
		i.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63344_playlist.json");
		Audio63344_PlaylistManager.setCurrentPlaylist(playlist);

		startService(i);
	}

	static void startBlinking(Audio63344 activity)
	{
		if (activity.blinkTicker != null)
		{
			activity.blinkTicker.start();
		}
	}

	static void updateModeIndicators(Audio63344 activity)
	{
		// Reads both modes from preferences and redraws their indicators.
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// ActivityLifecycle sees the back press before the superclass handles it.
		ActivityLifecycle.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the local playlist to the service and sends its current index (0
					// when there is no playlist) with player type 0.
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this playlist, prev and next are sent to it as intents.
				// Otherwise only the local cursor moves and the list redraws to show the new
				// current row, without starting playback.
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(TrackAdvanceReason.MANUAL);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// The shuffle box toggles between SEQUENTIAL and SHUFFLE; the repeat box cycles
				// OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				if (getShuffleMode() == PlayOrder.SEQUENTIAL)
				{
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				switch (getRepeatMode())
				{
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

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		// Menu items carry the list row as their id; an id of -1 is passed to the superclass.
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Worked example: a long press on row 3 adds items with id 3, and with listOffset 0 the
		// playlist index is 3.
		int position = listOffset + itemId;
		// Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, and 11 to 19 the
		// download, cancel, play, pause, stop, restart and delete actions; any other group goes to
		// the superclass.
		switch (item.getGroupId())
		{
		case 1:
			// When the flag is off, the selection is still consumed and the method returns true.
			if (ringtoneEnabled)
			{
				setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (notificationEnabled)
			{
				setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (alarmEnabled)
			{
				setAsRingtone(position, RingtoneManager.TYPE_ALARM);
			}
			break;
		case 4:
			if (shareTrackEnabled)
			{
				Intent shareIntent;
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(position);
					// A null item shows the could-not-get-item toast, and no share starts.
					if (selected != null)
					{
						String shareText = describeItem(selected);
						if (shareText.length() == 0)
						{
							shareText = getString(R.string.listening_to, ActionBarHelper.getTitleFor(this, themeId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					shareIntent = null;
				}
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;
		case 6:
			// Track info
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(position);
				if (selected != null)
				{
					pendingTrackItem = selected;
					// Dialog 3 is the progress dialog; its onPrepareDialog starts fetching info
					// for pendingTrackItem.
					showDialog(3);
				}
			}
			break;
		case 11:
			// Download and play
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(position);
				// Only cacheable, non-streaming items are downloaded. The bound cache service is
				// called directly; otherwise AudioCacheService is started with a DOWNLOAD intent
				// whose AUTOPLAY extra is true here and false for group 12.
				if (selected != null && selected.isCacheable() && !selected.getSource().isStreaming())
				{
					if (audioCacheService != null)
					{
						audioCacheService.requestDownload(selected.getUri(), false, true);
					}
					else
					{
						Intent intent = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.calnovex.adhan.extra.FROM_URI", selected.getUri());
						intent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			break;
		case 12:
			// Download only
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(position);
				if (selected != null && selected.isCacheable() && !selected.getSource().isStreaming())
				{
					if (audioCacheService != null)
					{
						audioCacheService.requestDownload(selected.getUri(), false, false);
					}
					else
					{
						Intent intent = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.calnovex.adhan.extra.FROM_URI", selected.getUri());
						intent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case 13:
			// Cancelling goes only through the bound cache service.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem selected = playlist.getItem(position);
				if (selected != null)
				{
					audioCacheService.cancelDownload(selected.getUri());
				}
			}
			break;
		case 14:
			// Groups 14 and 15 both play the row's track.
			playTrack(position);
			break;
		case 15:
			playTrack(position);
			break;
		case 16:
			// Pause and stop act only on the row that is the current track of the playlist the
			// service plays; other rows are ignored.
			if (audioService != null && playlist != null && playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.prepare();
				audioService.setPlayOnLoad(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
			{
				audioService.prepare();
				audioService.setPlayOnLoad(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Restart from the beginning
			if (audioService != null && playlist != null)
			{
				boolean changed;
				// On the current track, the service seeks to 0 and the cached progress resets; on
				// other rows only the cached progress resets. The list redraws only when something
				// changed.
				if (playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.prepare();
					audioService.setPlayOnLoad(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUrl(position), 0);
					}
					changed = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setProgress(playlist.getItemUrl(position), 0);
					changed = true;
				}
				else
				{
					changed = false;
				}
				if (changed)
				{
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete the cached copy
			if (playlist != null)
			{
				AudioItem selected = playlist.getItem(position);
				if (selected != null)
				{
					// Deletion goes through the bound cache service or, when it is unbound,
					// through a DELETE intent to AudioCacheService.
					if (audioCacheService != null)
					{
						audioCacheService.deleteCached(selected.getUri());
					}
					else
					{
						Intent intent = new Intent("com.calnovex.adhan.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.calnovex.adhan.extra.FROM_URI", selected.getUri());
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView titleView = (TextView) controls.findViewById(R.id.track_title);
				if (titleView != null)
				{
					try
					{
						// parseColor throws IllegalArgumentException for a string it cannot parse,
						// and that is caught here.
						titleView.setTextColor(Color.parseColor("#bebebe"));
					}
					catch (IllegalArgumentException e)
					{
						// Keep the default text color
					}
				}
			}
		}

		// Each button and indicator box routes to onClick; any view that is not found is skipped.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null)
		{
			shuffleBox.setOnClickListener(this);
		}
		View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null)
		{
			repeatBox.setOnClickListener(this);
		}

		// Resolved once per instance.
		if (themeId == -1)
		{
			themeId = ActionBarHelper.getThemeIndexFor(this);
		}
		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null)
		{
			ActionBarHelper.configureBar(supportActionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, supportActionBar, themeId);
		}

		ListView listView = getListView();
		// Registering the list lets long presses open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			ImageLoader.loadInto(backgroundImage, getResources(), R.drawable.audio63344_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null)
		{
			// 0x7F333333 is dark grey at about half opacity, laid over the background image.
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// Reads back what onSaveInstanceState wrote; restoringTrackInfo is true when a fetch
			// was pending or the dialog was showing.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		autoSelectPending = false;
		// When the manager is idle, onCreate starts the work itself; otherwise it only restores
		// flags and the spinner and leaves the playlist to the manager's broadcast.
		if (!Audio63344_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistIsExpandable = Playlist.canLoadFromResources(this, R.array.Audio63344_track_types, R.array.Audio63344_track_files);
			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				// Accept a saved playlist up to a day old unless track info is being restored
				requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// A playlist that cannot be loaded through the manager is built here from the
				// resources and shown at once.
				playlist = new PlaylistBuilder(this)
								.setName("Audio63344/playlist_470087_503402_63344")
								.setResources(this
										,R.array.Audio63344_track_files
										,R.array.Audio63344_track_titles
										,R.array.Audio63344_track_descriptions
										,R.array.Audio63344_track_types)
								.setLoadMode(PlaylistLoadMode.AUTOMATIC)
								.setPlayOrder(getShuffleMode())
								.setRepeatMode(getRepeatMode())
								.setOwner(getClass().getName())
								.build();
				refreshListView(listView);
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// On a fresh start both flags come from the resources; after recreation the values
				// from the bundle are kept.
				needRefreshAction = playlistIsExpandable = Playlist.canLoadFromResources(this, R.array.Audio63344_track_types, R.array.Audio63344_track_files);
			}
			if (Audio63344_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityLifecycle.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		ScreenHelper.configure(this);

		Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			// getRotation returns one of the Surface rotation constants.
			lastRotation = defaultDisplay.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		// The cast holds because the menu is registered only on the list view.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = info.position + listOffset;
		// Rows beyond the end of the playlist get no menu items at all.
		if (playlist != null && playlist.hasIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
				// Each item id is the list row, not the playlist index; onContextItemSelected adds
				// listOffset back.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone row needs a phone as well as the flag, the same device check
			// setAsRingtone repeats.
			if (ringtoneEnabled && isPhoneDevice())
			{
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareTrackEnabled)
			{
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case ActionBarHelper.ABOUT_DIALOG:
			// onCreateDialog builds each dialog once; the content shown each time comes from
			// onPrepareDialog.
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		// Dialog ids: 0 is the about dialog, 2 is track info, and 3 is the progress dialog shown
		// while the info is fetched.
		case 2:
			// Track information
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// trackInfoView is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
						.setOnCancelListener(new Audio63344DialogCancelListener(this))
						.create();
			break;
		case 3:
		{
			// Getting track information
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TrackInfoProgressCancelListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater supportInflater = getSupportMenuInflater();
		supportInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			final MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider) shareActionItem.getActionProvider();
				if (shareProvider != null)
				{
					shareProvider.setShareHistoryFileName("share_history.xml");
					// The provider gets its intent once, at menu creation, so it reflects the
					// track at that moment.
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		supportInflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction)
		{
			// refreshMenuItem is set only when the refresh action is kept, and a pending spinner
			// request is replayed here.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		ActivityLifecycle.onDestroy(this);
		super.onDestroy();
		// The loader is cancelled and the item, service and image references are released.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (backgroundImage != null)
		{
			// Clears the drawables so the view no longer holds them.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView listView, View view, int position, long id)
	{
		// Negative indexes are ignored, and the superclass is called either way.
		int index = listOffset + position;
		if (index >= 0)
		{
			playTrack(index);
		}
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before expanding, so refreshListView can restore it
			// afterwards.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// Shuffle entries leave handled false, so after the mode changes the item still goes
			// on to ActionBarHelper and then to the superclass.
			setShuffleMode(PlayOrder.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.repeat_mode_off:
			// Without a local playlist, the repeat entries change nothing and fall through.
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		// Short-circuit order: ActionBarHelper sees the item only when the switch did not handle
		// it, and the superclass only when neither did.
		return handled || ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		ActivityLifecycle.onPause(this);

		super.onPause();

		// The list position is saved on each pause, so refreshListView can restore it later.
		saveListPosition();

		retainingConfiguration = false;
	}

	/**
	 * Re-display track info if the info is available
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Each section (artist, album, year, shoutcast, description) shows its heading,
				// line and text together, or hides all three when its string is empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleView.setText(trackInfoTitle);
						}
						else
						{
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					boolean isArtistTrackInfoAvailable = trackInfoArtist != null && trackInfoArtist.length() > 0;
					if (isArtistTrackInfoAvailable)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					boolean isAlbumTrackInfoAvailable = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
					if (isAlbumTrackInfoAvailable)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					boolean isYearTrackInfoAvailable = trackInfoYear != null && trackInfoYear.length() > 0;
					if (isYearTrackInfoAvailable)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					boolean isShoutcastTrackInfoAvailable = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
					if (isShoutcastTrackInfoAvailable)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					boolean isDescriptionTrackInfoAvailable = trackInfoDescription != null && trackInfoDescription.length() > 0;
					if (isDescriptionTrackInfoAvailable)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// Restore the scroll position of the dialog
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the current layout pass has
								// placed the text.
								scrollView.post(new TrackInfoScrollRunnable(this, scrollView));
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Streaming items go to TrackInfoLoader with the URI, assets to MetadataLoaderTask
				// with an AssetFileDescriptor, and other files to FileInfoTask with the path; each
				// loader is stored in trackInfoTask.
				final AudioItem item = pendingTrackItem;
				if (item != null)
				{
					if (item.getSource().isStreaming())
					{
						Audio63344MetadataCallback metadataCallback = new Audio63344MetadataCallback(this, item);
						TrackInfoLoader task = new TrackInfoLoader(metadataCallback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
					else
					{
						Audio63344TrackInfoCallback callback = new Audio63344TrackInfoCallback(this, item);
						// Assets are read through a file descriptor, other files by path
						if (item.isAsset())
						{
							MetadataLoaderTask task = new MetadataLoaderTask(callback);
							trackInfoTask = task;
							try
							{
								String filespec = item.getUri();
								// A dialog restored while the playlist loads again has no playlist
								// yet; its folder is the name the playlist is built with.
								String folder = playlist != null ? playlist.getFolder() : "Audio63344/playlist_470087_503402_63344";
								// Example: folder "F" and filespec "a.mp3" give "F/a.mp3"; a null
								// or empty folder leaves the filespec as is.
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filespec : filespec;
								// openFd throws IOException when the asset cannot be opened, which
								// is handled below.
								task.execute(getAssets().openFd(assetPath));
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// After an IOException the pending state is cleared before
								// Audio63344ShowTrackInfoTask runs, so it is not retried after recreation.
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null)
								{
									handler.post(new Audio63344ShowTrackInfoTask(this, item));
								}
							}
						}
						else
						{
							FileInfoTask task = new FileInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.getUri());
						}
					}
				}
				else if (handler != null)
				{
					// With no pending item, Audio63344TrackErrorTask is posted instead.
					handler.post(new Audio63344TrackErrorTask(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Checks the submenu entry that matches the stored mode, so the radio state
				// follows preferences each time the menu opens.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId;
				switch (getRepeatMode())
				{
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Nothing happens on restart unless the playlist is expandable. EXPANDED runs the
		// expansion again, SAVED reloads a copy up to 24 hours old, and other statuses do nothing.
		if (playlistIsExpandable)
		{
			ActivityLifecycle.onRestart();

			PlaylistStatus oldPlaylistStatus = Audio63344_PlaylistManager.getStatus(this);
			if (oldPlaylistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (oldPlaylistStatus == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);

		// Android calls this between onStart and onResume; the state is stored here and applied in
		// onResume.
		savedListState = state.getParcelable("listState");
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (savedListState != null)
		{
			// Applied once and then cleared, so a later resume does not reset the scroll.
			getListView().onRestoreInstanceState(savedListState);
			savedListState = null;
		}

		ActivityLifecycle.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// onPause sets this back to false.
		retainingConfiguration = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// The same list state goes into the field and into the bundle under "listState".
		savedListState = getListView().onSaveInstanceState();
		state.putParcelable("listState", savedListState);

		if (pendingTrackItem != null)
		{
			// These keys match the ones onCreate reads back.
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Get the present scroll position for the track information view if available
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		// Store strings for re-display during rotation
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		ActivityLifecycle.onStart(this);

		// Reset our theme
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

		playbackSource = PodcastPreferences.getPlaybackSource(this);

		// Skips binding while a bind from playTrack or an earlier onStart is still pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// Binds AudioService with a START intent and player type 0; playbackConnection
			// receives the connection.
			Intent intent = new Intent("com.calnovex.adhan.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// it, so the next onStart registers it again.
		if (audioServiceReceiver == null)
		{
			IntentFilter audioServiceFilter = new IntentFilter("com.calnovex.adhan.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.calnovex.adhan.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.calnovex.adhan.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.calnovex.adhan.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63344AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.calnovex.adhan.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63344SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerFilter = new IntentFilter("com.calnovex.adhan.Audio63344.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.calnovex.adhan.Audio63344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.calnovex.adhan.Audio63344.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.calnovex.adhan.Audio63344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.calnovex.adhan.Audio63344.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63344PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Refreshes from whatever service state exists; with no audioService set, the seek bar is
		// disabled.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the playlist if this is a web version
		if (playlistIsExpandable &&
			!Audio63344_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		if (serviceBound || bindRequested)
		{
			// Unbinds whether the service was bound or still binding, then clears both flags so
			// onStart binds again.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityLifecycle.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
}
