/*
 * Shows one fixed playlist as a list with playback controls, and keeps that list in step with the
 * playback service. The playlist is either built at once from resource arrays or, when those
 * resources allow it, loaded, expanded and saved by Audio63342_PlaylistManager through start
 * intents, with results arriving as broadcasts. onStart binds AudioService and registers three
 * receivers, and onStop undoes both, so calls that use audioService first check it for null. Taps
 * and context-menu choices become start intents to the audio, ringtone and cache services.
 * Shuffle, repeat, list scroll and dialog state are kept in preferences and the saved-instance
 * bundle.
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
import android.content.res.AssetManager;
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

/**
 * List activity for one fixed playlist. It drives AudioService through start intents and a
 * binding, and follows its state through broadcasts. Shuffle and repeat choices are kept in the
 * named preferences file "com.calnovex.adhan.AudioActivity". The list scroll position is kept in this
 * activity's own preferences.
 */
public class Audio63342 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Set false in onCreate. When true, refreshList checks the service's autoplay flag and clears
	 * this flag only once audioService is present, so the check is retried on a later refresh
	 * until the service is there.
	 */
	boolean needsPlaylistSync;
	Playlist playlist;
	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int lastRotation = -1;
	boolean cacheServiceBound;
	private boolean retainingInstance;
	/**
	 * Static, so one value is shared by every instance of this activity within the process and
	 * outlives recreation.
	 */
	static boolean selectTrackOnConnect = true;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	private TextView trackTitleView;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private Parcelable listState;
	private Audio63342AudioServiceReceiver audioReceiver;
	private Audio63342SetRingtoneReceiver ringtoneReceiver;
	private Audio63342PlaylistManagerReceiver playlistManagerReceiver;
	SeekBar seekBar;
	boolean blinkOn = false;
	/**
	 * -1 means no theme has been chosen yet; onCreate then asks ActionBarHelper for the theme
	 * index.
	 */
	int themeStyle = -1;
	/**
	 * Added to a list row position to get the playlist index, both in list clicks and in
	 * context-menu handling.
	 */
	private int listOffset;
	private PlaybackSource playerSourceType = PlaybackSource.STREAM;
	private Toast statusToast = null;
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * True from the bindService call until onStop. It keeps onStart from binding a second time
	 * while the connection is still pending, and onStop unbinds when either this flag or
	 * serviceBound is set.
	 */
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress must show before the options menu exists; onCreateOptionsMenu
	 * applies it once refreshMenuItem is found.
	 */
	private boolean refreshPending;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item altogether.
	 */
	private boolean needRefreshAction;
	private CacheRefreshTask loadTask;
	private final Handler handler = new Handler();
	private ServiceConnection playbackConnection = new Audio63342AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio63342CacheConnection(this);
	/**
	 * Last text given to setTrackTitle. It is saved under StatusText and put back on screen in
	 * onCreate.
	 */
	String statusText;
	PositionTicker blinkTicker = new PositionTicker(new Audio63342BlinkTask(this));
	Runnable positionUpdater = new Audio63342ProgressTask(this);
	AudioCacheService cacheService;
	CancellableTask playlistTask;
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Read from the track info dialog's scroll view when state is saved, and restored from the
	 * bundle in onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details dialog 3 is loading. It is saved as GettingTrackInfo so a recreated
	 * activity can pick the request up again.
	 */
	AudioItem pendingInfoItem;
	/**
	 * Held so onDestroy can cancel a details load that is still running.
	 */
	CancellableTask infoTask;

	/**
	 * Builds the "listening to" text for one item. It is the title, then the non-empty album,
	 * artist and year in parentheses, then the URI if the item shows it. Example: title "T",
	 * album "A", artist "B", no year, showsUri false gives "T (A, B)". An empty title uses
	 * only the URI, with no extras. A null item gives an empty title.
	 */
	private String buildTrackLabel(AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			trackTitle = item.getTitle();
			if (trackTitle == null || trackTitle.length() <= 0) {
				String uri = item.getUri();
				trackTitle = (uri != null && uri.length() > 0 ? item.getUri() : "");
			} else {
				String albumTitle = item.getAlbum();
				String artistName = item.getArtist();
				String year = item.getYear();
				boolean albumGiven = (albumTitle != null && albumTitle.length() > 0);
				boolean artistGiven = (artistName != null && artistName.length() > 0);
				boolean yearGiven = (year != null && year.length() > 0);
				if (albumGiven || artistGiven || yearGiven) {
					trackTitle += " (";
					if (albumGiven) {
						trackTitle += albumTitle;
						if (artistGiven) {
							trackTitle += ", " + artistName;
						}
						if (yearGiven) {
							trackTitle += ", " + year;
						}
					} else if (artistGiven) {
						trackTitle += artistName;
						if (yearGiven) {
							trackTitle += ", " + year;
						}
					} else if (yearGiven) {
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.showsUri()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.getUri();
				}
			}
		}
		// A non-empty label is wrapped in R.string.listening_to. An empty one is returned
		// unchanged so callers can test for length zero and choose a fallback.
		return trackTitle.length() == 0 ? trackTitle : getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, item at position, item not
	 * streaming, and telephony present when the type is TYPE_RINGTONE. The first failing check
	 * shows a long toast and sends nothing. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the type, and its RINGTONE_SET or ERROR broadcast matches the filter
	 * ringtoneReceiver is registered with.
	 */
	private void setAsRingtone(int position, int ringtoneType) {
		boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if (externalStorageAvailable) {
			if (playlist != null) {
				// The hasIndex guard turns an out-of-range position into the could-not-get-item
				// toast instead of a lookup.
				AudioItem selectedItem = (playlist.hasIndex(position) ? playlist
						.getItem(position) : null);
				if (selectedItem != null) {
					if (selectedItem.getSource().isStreaming()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this,
								SetRingtoneService.class);
						serviceIntent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_ITEM",
								selectedItem);
						serviceIntent.putExtra(
								"com.calnovex.adhan.SetRingtoneService.AUDIO_FOLDER",
								playlist.getFolder());
						serviceIntent.putExtra(
								"com.calnovex.adhan.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist file, passing maxAgeMillis as
	 * MAX_AGE_MILLISECS. Callers pass either 0 or one day (24*60*60*1000 = 86,400,000 ms). The
	 * manager's result actions are the ones playlistManagerReceiver is registered for in onStart.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.calnovex.adhan.Audio63342.PlaylistManager.action.LOAD", null, this,
				Audio63342_PlaylistManager.class);
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME",
				"Audio63342_playlist.json");
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// ActivityLifecycle is told about the back press before super runs, since super may finish
		// the activity.
		ActivityLifecycle.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
			// The service gets this playlist and is prepared before the play intent is sent.
			// Playback then starts from this list at its current index, or at 0 when there is no
			// playlist.
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					// PLAYER_TYPE 0 is the same value the bind intent in onStart carries.
					intent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.prev: {
				// When the service is playing this playlist, the service moves to the previous
				// track. Otherwise only the local current index moves, and the adapter redraws to
				// show the new selection. The next case below works the same way.
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
				break;
			}
			case R.id.next: {
				if (isPlayingPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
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
				break;
			}

			// SEQUENTIAL switches to SHUFFLE; any other order switches back to SEQUENTIAL.
			case R.id.indicator_shuffle_box: {
				PlayOrder currentMode = getShuffleMode();
				if (currentMode == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, 
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			case R.id.indicator_repeat_box: {
				RepeatMode currentMode = getRepeatMode();
				// Repeat cycles through three modes: OFF to ONE_TRACK, then ALL_TRACKS, then back
				// to OFF. Each step shows a toast.
				switch (currentMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, 
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
				break;
			}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean rc = true;
		// The item id holds the list row that onCreateContextMenu gave each item. An id of -1 is
		// passed straight to super.
		int listPosition = item.getItemId();
		if (listPosition != -1) {
			listPosition += listOffset;
			// Groups 1, 2, 3, 4 and 6 match the items onCreateContextMenu adds. The allowed flags
			// are checked again here before acting.
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					setAsRingtone(listPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationAllowed) {
					setAsRingtone(listPosition,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmAllowed) {
					setAsRingtone(listPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareAllowed) {
					String trackTitle = null;
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(listPosition);
						if (selectedItem != null) {
							trackTitle = buildTrackLabel(selectedItem);
							// An item with neither a title nor a URI is shared as "listening to"
							// plus the action bar title.
							if (trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to,
										ActionBarHelper.getTitleFor(this, themeStyle));
							}
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (trackTitle != null) {
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Stores the item and then calls showDialog(3). The progress dialog's onPrepareDialog
			// starts the loader for pendingInfoItem.
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listPosition);
					if (selectedItem != null) {
						pendingInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listPosition);
					if (selectedItem != null) {
						// A download is requested only for cacheable, non-streaming items. It goes
						// through cacheService when that is set, otherwise through a DOWNLOAD
						// start intent to AudioCacheService. AUTOPLAY is true here; group 12 below
						// is the same path with false.
						if (selectedItem.isCacheable()) {
							if (!selectedItem.getSource().isStreaming()) {
								if (cacheService != null) {
									cacheService.requestDownload(selectedItem
											.getUri(), false, true);
								} else {
									Intent intent = new Intent(
											"com.calnovex.adhan.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.calnovex.adhan.extra.FROM_URI",
											selectedItem.getUri());
									intent.putExtra(
											"com.calnovex.adhan.extra.AUTOPLAY",
											true);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listPosition);
					if (selectedItem != null) {
						if (selectedItem.isCacheable()) {
							if (!selectedItem.getSource().isStreaming()) {
								if (cacheService != null) {
									cacheService.requestDownload(selectedItem
											.getUri(), false, false);
								} else {
									Intent intent = new Intent(
											"com.calnovex.adhan.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.calnovex.adhan.extra.FROM_URI",
											selectedItem.getUri());
									intent.putExtra(
											"com.calnovex.adhan.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs cacheService; unlike download and delete, there is no
				// start-intent fallback.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(listPosition);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(listPosition);
				break;
			case 15:
				playTrack(listPosition);
				break;
			// Acts only when the row is the current index of a playlist with the same source as
			// the service's. Play-on-load is turned off before the pause intent; group 17 does the
			// same with a stop intent.
			case 16:
				if (audioService != null
						&& playlist != null) {
					boolean isCurrentTrack = (playlist
							.isSameSourceAs(audioService.getPlaylist()) && playlist
							.isCurrentIndex(listPosition));
					if (isCurrentTrack) {
						audioService.prepare();
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null
						&& playlist != null) {
					boolean isCurrentTrack = playlist.isSameSourceAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(listPosition);
					if (isCurrentTrack) {
						audioService.prepare();
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Rewinds a track. For the service's current track it seeks to 0 and, when
				// cacheService is set, resets the cached progress. For any other row it only
				// resets the cached progress, which needs cacheService. The adapter redraws only
				// when one of these ran.
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = (playlist.isSameSourceAs(audioService.getPlaylist()) && playlist
							.isCurrentIndex(listPosition));
					boolean needsUpdate = false;
					if (isCurrentTrack) {
						audioService.prepare();
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUrl(listPosition),
									0);
						}
						needsUpdate = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUrl(listPosition),
								0);
						needsUpdate = true;
					}
					if (needsUpdate) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Deletes the cached copy through cacheService when set, otherwise through a
				// DELETE start intent to AudioCacheService.
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(listPosition);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(selectedItem
									.getUri());
						} else {
							Intent intent = new Intent(
									"com.calnovex.adhan.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.calnovex.adhan.extra.FROM_URI",
									selectedItem.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				rc = super.onContextItemSelected(item);
				break;
			}
		} else {
			rc = super.onContextItemSelected(item);
		}
		return rc;
	}

	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException. The callers shown pass only these three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);

		}
		return ringtoneTypeName;
	}

	/** sets up the activity when we first enter it */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls come from a ViewStub. View.NO_ID keeps the id
		// declared in music_controls instead of replacing it.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			View controlRoot = controlStub.inflate();
			if (controlRoot == null) {
				controlStub.setVisibility(View.GONE);
			} else {
				TextView titleView = (TextView) controlRoot
						.findViewById(R.id.track_title);
				if (titleView != null) {
					try {
						titleView.setTextColor(Color
								.parseColor("#bebebe"));
					} catch (IllegalArgumentException ignored) {
					}
				}
			}
		}
		// playButton and pauseButton are looked up only after the stub is inflated. They are
		// cached here and reused by updatePlayPauseButtons.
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
		ImageButton tempButton = (ImageButton) findViewById(R.id.prev);
		if (tempButton != null) {
			tempButton.setOnClickListener(this);
		}
		tempButton = (ImageButton) findViewById(R.id.next);
		if (tempButton != null) {
			tempButton.setOnClickListener(this);
		}
		View box = findViewById(R.id.indicator_shuffle_box);
		if (box != null) {
			box.setOnClickListener(this);
		}
		box = findViewById(R.id.indicator_repeat_box);
		if (box != null) {
			box.setOnClickListener(this);
		}
		// themeStyle is chosen only once; a later onCreate on the same instance keeps the value
		// already set.
		if (themeStyle == -1) {
			themeStyle = ActionBarHelper.getThemeIndexFor(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean useLogoForHomeButton = false;
			// "classic" is the style name passed to the helper to decide whether home acts as up.
			boolean showHomeAsBack = homeAsUpHelper.shouldUseHomeAsUp(this, "classic");
			ActionBarHelper.configureBar(actionBar, useLogoForHomeButton, showHomeAsBack);
			ActionBarHelper.applyTheme(this, actionBar, themeStyle);
		}
		ListView lv = getListView();
		// Registering the list routes long presses to onCreateContextMenu and
		// onContextItemSelected.
		registerForContextMenu(lv);
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadInto(backgroundImage, getResources(), R.drawable.audio63342_background_image);
		}
		View view = findViewById(R.id.background_frosting);
		if (view != null) {
			view.setBackgroundColor(0x7f333333);
		}
		boolean trackInfoPending = false;
		// Restores the details dialog, status text and refresh flags. A dialog that was showing or
		// still loading marks trackInfoPending, which changes the load age below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingInfoItem != null || showingTrackInfo);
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
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		needsPlaylistSync = false;
		// When the manager is not already loading or expanding, this instance decides how to get
		// the playlist. Expandable resources go through the manager; otherwise the list is built
		// in place.
		if (!Audio63342_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.canLoadFromResources(this,
					R.array.Audio63342_track_types,
					R.array.Audio63342_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is passed when the track info dialog is involved, and one day
				// otherwise.
				requestPlaylistLoad(showingTrackInfo || trackInfoPending ? 0
						: 24 * 60 * 60 * 1000);
			} else {
				// Built straight from the four resource arrays. Order and repeat mode come from
				// preferences, the owner is this class name, and refreshList then attaches it to
				// the list.
				playlist = new PlaylistBuilder(this).setName(
						"Audio63342/playlist_470087_503402_63342")
						.setResources(this,
								R.array.Audio63342_track_files,
								R.array.Audio63342_track_titles,
								R.array.Audio63342_track_descriptions,
								R.array.Audio63342_track_types).setLoadMode(
								PlaylistLoadMode.AUTOMATIC).setPlayOrder(
								getShuffleMode()).setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName()).build();
				refreshList(lv);
			}
		} else {
			// The manager is busy. A recreated instance already has its flags from the bundle,
			// while a fresh one works them out here without starting another request.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.canLoadFromResources(this,
						R.array.Audio63342_track_types,
						R.array.Audio63342_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Progress is shown right away, or deferred through refreshPending until the menu
			// exists.
			if (Audio63342_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Makes the volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityLifecycle.onCreate(this, (LinearLayout)
				findViewById(R.id.contentLayout));
		ScreenHelper.configure(this);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// info.position is the raw row; listOffset is added to it to look up the playlist. The
		// menu items keep the raw row as their id, and onContextItemSelected adds the offset
		// again.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int trackNumber = info.position + listOffset;
		if (playlist != null) {
			if (playlist.hasIndex(trackNumber)) {
				AudioItem item = playlist.getItem(trackNumber);
				if (item != null) {
					menu.setHeaderTitle(item.getTitle());
					menu.add(6, info.position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone choice also needs telephony, matching the check in setAsRingtone.
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, info.position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, info.position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, info.position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, info.position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		switch (id) {
		case ActionBarHelper.ABOUT_DIALOG:
			dialog = AboutDialogs.createAboutDialog(this);
			break;
		// trackInfoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
		// children. A managed dialog is created once and reused, so its content is filled in
		// onPrepareDialog, not here.
		case 2:
			inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info,
					null);
			AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(
					this);
			trackInfoBuilder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new Audio63342DialogClickListener(this))
					.setOnCancelListener(new Audio63342DialogCancelListener(this));
			dialog = trackInfoBuilder.create();
			break;
		// An indeterminate progress dialog shown while details load. Its cancel listener takes
		// over when the user backs out.
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Audio63342LoadCancelListener(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share provider's intent is built when the menu is created, so it reflects the track
		// current at that moment.
		if (showShareAction) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) item
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					shareProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, menu);
		// refreshMenuItem is kept for showRefreshProgress and hideRefreshProgress. A pending
		// progress request is applied now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshProgress();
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
		// The details loader is cancelled and the pending item cleared, so a late result has no
		// item to act on.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		// Clearing both drawables drops the activity's references to the background image.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/** Invoked when the user selects an item from the List */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows that map below zero after the offset is added are ignored, though super still runs.
		int trackNumber = position + listOffset;
		if (trackNumber >= 0) {
			playTrack(trackNumber);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = false;
		// Cases that set rc true are handled here. The shuffle cases leave rc false, so the item
		// is also passed to ActionBarHelper and then to super.
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
			rc = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			rc = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			rc = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(PlayOrder.SHUFFLE, null);
			rc = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(PlayOrder.SEQUENTIAL, null);
			rc = false;
			break;
		case R.id.repeat_mode_off:
			// The repeat choices need a playlist. Without one, rc stays false and the item goes to
			// ActionBarHelper and super.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				rc = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				rc = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				rc = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			rc = true;
			break;
		}
		// Any item not handled above goes first to ActionBarHelper; if that also declines it,
		// super decides.
		if (!rc && !ActionBarHelper.handleMenuItem(this, item)) {
			rc = super.onOptionsItemSelected(item);
		} else {
			rc = true;
		}
		return rc;
	}

	@Override
	protected void onPause() {
		ActivityLifecycle.onPause(this);
		super.onPause();
		// The scroll position is written on every pause, so refreshList can restore it after a
		// reload or recreation.
		saveListPosition();
		// Cleared on pause and set again in onRetainNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled only while showingTrackInfo is true; otherwise it keeps whatever it
		// showed before.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						// An empty or null title shows the track_has_no_title text, so the title
						// line is never blank.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleView.setText(trackInfoTitle);
						} else {
							String noTitleText = getString(R.string.track_has_no_title);
							titleView.setText(noTitleText);
						}
					}
					View artistHeadingView = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, shoutcast and description each follow one pattern: a
					// heading, a divider line and a text view are shown together when the value is
					// non-empty, and all three are hidden otherwise.
					if (trackInfoArtist != null
							&& trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView
							.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView
									.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView
									.setText(trackInfoShoutcast);
							shoutcastTextView
									.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView
									.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView
									.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView
									.setText(trackInfoDescription);
							descriptionTextView
									.setVisibility(View.VISIBLE);
							// The scroll task is posted to the scroll view, so it runs later on
							// the UI thread, after the description text has been set.
							ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new ScrollToPositionTask(this,
										scrollView));
							}
						}
					} else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView
									.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Starts the loader that suits the item's source. The task is kept in infoTask so it
			// can be cancelled. Without a pending item, an error task is posted instead.
			final AudioItem audioItem = pendingInfoItem;
			if (audioItem != null) {
				AudioSource playbackLocation = audioItem
						.getSource();
				// Streaming items are read from their URI by TrackInfoLoader. Assets are read
				// through an AssetFileDescriptor, and other local files through FileInfoTask with
				// the URI.
				if (playbackLocation.isStreaming()) {
					Audio63342MetadataCallback callback = new Audio63342MetadataCallback(this,
							audioItem);
					TrackInfoLoader task = new TrackInfoLoader(callback);
					infoTask = task;
					task.execute(audioItem.getUri());
				} else {
					Audio63342TrackInfoCallback callback = new Audio63342TrackInfoCallback(this, audioItem);
					if (audioItem.isAsset()) {
						MetadataLoaderTask task = new MetadataLoaderTask(callback);
						infoTask = task;
						try {
							AssetManager assets = getAssets();
							String fileName = audioItem.getUri();
							// The asset path is folder + "/" + uri, or just the uri when the
							// folder is null or empty. Example: folder "audio" and uri "a.mp3"
							// give "audio/a.mp3". A dialog restored while the playlist loads again
							// has no playlist yet; its folder is the name the playlist is built with.
							String path = playlist != null ? playlist.getFolder() : "Audio63342/playlist_470087_503402_63342";
							if (path == null || "".equals(path)) {
								path = fileName;
							} else {
								path += "/" + fileName;
							}
							AssetFileDescriptor afd = assets.openFd(path);
							task.execute(afd);
						} catch (IOException e) {
							// When the asset cannot be opened, the pending request is cleared and
							// Audio63342ShowTrackInfoTask is posted instead of a load.
							e.printStackTrace();
							infoTask = null;
							pendingInfoItem = null;
							if (handler != null) {
								handler.post(new Audio63342ShowTrackInfoTask(this,
												audioItem));
							}
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						infoTask = task;
						task.execute(audioItem.getUri());
					}
				}
			} else if (handler != null) {
				handler.post(new Audio63342TrackErrorTask(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown. It checks the shuffle and repeat radio items that
		// match the stored preferences, falling back to the off items.
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				final PlayOrder shuffleMode = getShuffleMode();
				int shuffleItemId;
				if (shuffleMode == PlayOrder.SEQUENTIAL) {
					shuffleItemId = R.id.shuffle_mode_off;
				} else {
					shuffleItemId = R.id.shuffle_mode_on;
				}
				mi = sub.findItem(shuffleItemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			SubMenu sub = mi.getSubMenu();
			if (sub != null) {
				int repeatItemId;
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					repeatItemId = R.id.repeat_mode_off;
					break;
				}
				mi = sub.findItem(repeatItemId);
				if (mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are reloaded. An EXPANDED status starts another expand; a
		// SAVED status requests a load with a one-day max age.
		if (playlistExpandable) {
			ActivityLifecycle.onRestart();
			PlaylistStatus playlistStatus = Audio63342_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Applied and cleared in onResume, so the list scroll state is restored only once.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityLifecycle.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved both in the bundle and in the field, next to the preference-based position written
		// by saveListPosition.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while it is showing, so a recreated dialog
		// can return to the same place.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycle.onStart(this);
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeStyle);
		// The playback source preference is read again on every start.
		playerSourceType = PodcastPreferences.getPlaybackSource(this);
		// Binds with a START action intent and BIND_AUTO_CREATE. bindRequested covers the time
		// before the connection callback sets serviceBound.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent intent = new Intent(
						"com.calnovex.adhan.audio.action.START", null, this,
						AudioService.class);
				intent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start/stop pair registers it exactly once.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calnovex.adhan.broadcast.STATE_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.POSITION_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.TRACK_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio63342AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calnovex.adhan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calnovex.adhan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio63342SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63342PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// If the service is not bound yet, audioService is null and this only disables the seek
		// bar.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable
				&& !Audio63342_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		// Unbinding on either flag also releases a bind that was still pending. Both flags are
		// reset so the next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so the next use looks them up again. For trackTitleView, that
		// also makes refreshPlaybackUi reset the title from the service.
		trackTitleView = null;
		seekBar = null;
		// Also clears refreshPending, so a stopped activity does not carry over a progress
		// request.
		hideRefreshProgress();
		ActivityLifecycle.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void setShuffleMode(PlayOrder playOrder,
			final String messageText) {
		// Applies the order to the local playlist and to the service's playlist, then stores it
		// under PLAYLIST_MODE. The service playlist is shuffled only when isSameContentAs(playlist) is
		// false. A null or empty message shows no toast.
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			// Shuffling happens each time SHUFFLE is set, so choosing it again reshuffles the
			// local list.
			if (playOrder == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		// The service's own playlist follows the same order and is shuffled as well.
		if (currentPlaylist != null) {
			currentPlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				boolean needsShuffle = true;
				if (playlist != null) {
					needsShuffle = !currentPlaylist
							.isSameContentAs(playlist);
				}
				if (needsShuffle) {
					currentPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playOrder);
		// Stored by enum name under PLAYLIST_MODE, which getShuffleMode reads back with valueOf.
		SharedPreferences prefs = this.getSharedPreferences("com.calnovex.adhan.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", playOrder.name());
				ed.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	private void setRepeatMode(RepeatMode repeatMode,
			final String messageText) {
		// The service, the local playlist, the indicator and the stored REPEAT_MODE name are
		// updated together. Menu callers pass a null message, so only button taps show a toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this
				.getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (messageText != null && messageText.length() > 0) {
			showToast(messageText);
		}
	}

	/**
	 * One Toast is created on first use and reused, with its text replaced on each call. Null or
	 * empty text shows nothing.
	 */
	private void showToast(String messageText) {
		if (messageText != null && messageText.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (statusToast != null) {
				statusToast.setText(messageText);
				statusToast.show();
			}
		}
	}

	void updateShuffleIndicator(PlayOrder playOrder) {
		// Any order other than SHUFFLE shows the shuffle-off icon.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (playOrder) {
			case SEQUENTIAL: {
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off);
				imageView.setImageDrawable(drawable);
				break;
			}
			case SHUFFLE: {
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_on);
				imageView.setImageDrawable(drawable);
				break;
			}
			default: {
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_indicator_shuffle_off);
				imageView.setImageDrawable(drawable);
				break;
			}
			}
		}
	}

	void updateRepeatIndicator(RepeatMode repeatMode) {
		// ALL_TRACKS and ONE_TRACK have their own icons; everything else shows repeat-off.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (repeatMode) {
			case ALL_TRACKS: {
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_indicator_repeat_all);
				imageView.setImageDrawable(drawable);
				break;
			}
			case ONE_TRACK: {
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_indicator_repeat_one);
				imageView.setImageDrawable(drawable);
				break;
			}
			case OFF: {
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off);
				imageView.setImageDrawable(drawable);
				break;
			}
			default: {
				Drawable drawable = getResources().getDrawable(
						R.drawable.ic_indicator_repeat_off);
				imageView.setImageDrawable(drawable);
				break;
			}
			}
		}
	}

	void updatePlayPauseButtons(boolean playerPlaying) {
		// Pause shows only when the player is playing and the service's playlist has the same
		// source as this one. In every other case play shows and pause is hidden.
		final boolean playlistPlaying = (playerPlaying && isPlayingPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playlistPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playlistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the local current index, then reads the item at that index from the list adapter, so an
	 * adapter must already be attached, as refreshList does. Nothing starts without an item or a
	 * bound service.
	 */
	void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				// Play-on-load is turned off before the play intent, which names the track by
				// TRACK_INDEX.
				audioService.setPlayOnLoad(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", index);
				startService(intent);
				// Nulling trackTitleView makes refreshPlaybackUi take the title from the service
				// again.
				trackTitleView = null;
				// Without a live binding, the play intent is also used to bind. Otherwise the
				// controls are refreshed right away.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	void setTrackTitle(String titleText) {
		// The text is stored in statusText even when the view is missing, so it can be saved and
		// shown later.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	final void refreshList(ListView view) {
		if (view != null) {
			// The first call creates the adapter with the row layout. Later calls only swap the
			// playlist into the existing PlaylistAdapter.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						R.layout.audio_list_row_audio63342));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			int itemIndex = 0;
			int itemY = 0;
			// Restores the row and pixel offset written by saveListPosition, defaulting to the top
			// (0, 0).
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				itemIndex = prefs.getInt("listIndex", 0);
				itemY = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(itemIndex, itemY);
			}
			// When a sync is pending and the service asks for autoplay, playback starts from track
			// 0.
			if (needsPlaylistSync) {
				if (playlist != null) {
					if (audioService != null) {
						boolean isSamePlaylist = playlist
								.isSameSourceAs(audioService.getPlaylist());
						boolean startPlayback = false;
						if (audioService.shouldAutoplay()) {
							startPlayback = true;
						} else if (audioService.shouldAutoplay()
								&& !isSamePlaylist) {
							startPlayback = true;
						}
						if (startPlayback) {
							playTrack(0);
						}
						needsPlaylistSync = false;
					}
				}
			}
		}
	}

	private boolean hasTelephony() {
		// Returns true when no TelephonyManager is available. Otherwise a device whose phone type
		// is PHONE_TYPE_NONE has no telephony.
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	private Intent createShareIntent() {
		String messageText = "";
		// With a current track in the service, the text is its name wrapped in listening_to,
		// skipped when the name equals the no_track string. The item's URI is appended when
		// showsUri is true.
		if (audioService != null && audioService.hasCurrentTrack()) {
			String titleText = audioService.getCurrentTrackName();
			if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
				messageText = getString(R.string.listening_to, titleText);
			}
			AudioItem audioItem = audioService.getCurrentItem();
			if (audioItem != null && audioItem.showsUri()) {
				if (messageText.length() > 0) {
					messageText += " ";
				}
				messageText += audioItem.getUri();
			}
		} else {
			if (playlist != null) {
				int index = playlist.getCurrentIndex();
				// Without a service track, the local playlist's current item is labelled, unless
				// the current index is -1.
				if (index != -1) {
					AudioItem item = playlist.getCurrentItem();
					messageText = buildTrackLabel(item);
				}
			}
		}
		// When nothing produced text, the share text is "listening to" plus the action bar title.
		if (messageText.length() == 0) {
			messageText = getString(R.string.listening_to, ActionBarHelper
					.getTitleFor(this, themeStyle));
		}
		Intent intent = new Intent(
				Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, messageText);
		return intent;
	}

	/**
	 * Asks the manager service to expand the playlist from the resource arrays named in the extras
	 * and then save it to the JSON file. Progress is shown until hideRefreshProgress is called.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.calnovex.adhan.Audio63342.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio63342_PlaylistManager.class);
		// A new empty playlist with the stored order and repeat mode, handed over through the
		// static setter before the start intent goes out. This local variable hides the field.
		Playlist playlist = new PlaylistBuilder(this).setName(
				"Audio63342/playlist_470087_503402_63342")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(
						getRepeatMode()).setOwner(getClass().getName()).build();
		if (playlist != null) {
			Audio63342_PlaylistManager.setCurrentPlaylist(playlist);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63342_track_files);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63342_track_titles);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63342_track_descriptions);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63342_track_types);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME",
					"Audio63342_playlist.json");
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.calnovex.adhan.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE",
					RepeatMode.OFF.name());
			// The stored name is converted back with valueOf, defaulting to OFF. Since valueOf
			// never returns null, the fallback chain below runs only when the preferences object
			// is null.
			repeatMode = RepeatMode.valueOf(repeatModeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.getRepeatMode();
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	final PlayOrder getShuffleMode() {
		PlayOrder playlistMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.calnovex.adhan.AudioActivity",
				MODE_PRIVATE);
		if (prefs != null) {
			String playlistModeName = prefs.getString("PLAYLIST_MODE",
					PlayOrder.SEQUENTIAL.name());
			// Same scheme as getRepeatMode, with SEQUENTIAL as the default and the fallback used
			// only without preferences.
			playlistMode = PlayOrder.valueOf(playlistModeName);
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.getPlayOrder();
			} else if (audioService != null) {
				playlistMode = audioService.getPlayOrder();
			} else {
				playlistMode = PlayOrder.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	private void saveListPosition() {
		// Saves the first visible row and the top of its view, which is negative when that row is
		// partly scrolled off. For example, row 5 at -12 restores the same partial view through
		// setSelectionFromTop. The playlist's player state and current index are stored as well.
		int index = getListView().getFirstVisiblePosition();
		int y = 0;
		View view = getListView().getChildAt(0);
		if (view != null) {
			y = view.getTop();
		}
		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", index);
				ed.putInt("listTop", y);
				if (playlist != null) {
					ed.putString("playerState", playlist
							.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				ed.commit();
			}
		}
	}

	private void showRefreshProgress() {
		// Shows the spinner in the refresh item when the menu exists; otherwise it records
		// refreshPending so onCreateOptionsMenu can show it later.
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshPending = false;
	}

	final void refreshPlaybackUi() {
		// The seek bar is looked up again on every call, because onStop drops it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service plays this playlist; otherwise it is
			// just disabled.
			if (audioService != null
					&& isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getCurrentTrackName());
					}
					int currentPosition = audioService.getPosition();
					// A position of -1 counts as unknown and shows 0 and "0:00". A duration of -1
					// likewise shows "0:00" as the total.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormat
								.format(currentPosition));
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
						// While the service is playing, positionUpdater is posted to run after
						// 1000 ms.
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new seek listener is attached on each refresh.
				seekBar.setOnSeekBarChangeListener(new Audio63342SeekBarListener(this));
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	void savePlaylist() {
		// The playlist is handed over through the static setter before the SAVE intent is sent.
		Intent intent = new Intent(
				"com.calnovex.adhan.Audio63342.PlaylistManager.action.SAVE", null, this,
				Audio63342_PlaylistManager.class);
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME",
				"Audio63342_playlist.json");
		Audio63342_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	final boolean isPlayingPlaylist() {
		// True only when the service is bound, a local playlist exists, and the service's playlist
		// has the same source.
		return audioService != null
				&& playlist != null
				&& playlist.isSameSourceAs(audioService.getPlaylist());
	}

	/** tells whether the item with the given uri has a cached file */
	boolean isCached(String uri) {
		// A null or empty URI, or a missing cacheService, gives false without touching the file
		// system.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	/** hands the given playlist to the audio service, keeping the service's current track selected */
	void syncServicePlaylist(Playlist newPlaylist) {
		// With no playlist in the service, newPlaylist is handed over directly. Otherwise
		// prepareForMerge runs first, and a service playlist from a different source returns early
		// without any handover.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepareForMerge();
				// This comparison is against the playlist field, not newPlaylist. When they are
				// equal, the index mapping is skipped and only the player state is copied.
				if (!currentPlaylist.equalsPlaylist(playlist)) {
					if (!currentPlaylist.isSameSourceAs(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					// The service's current index is kept when its item is the same track as the
					// service's current item. Otherwise newPlaylist is searched for that item,
					// then for its URI. For example, an index of -1 with the item's URI found at 2
					// gives 2. The index is applied only if newPlaylist has it.
					if (index == -1
							|| !AudioItem.sameTrack(currentPlaylist.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOfItem(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.hasIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied before the handover so the new list shows
				// the same playing or paused state.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}

	void stopTimeBlink() {
		// Stopping the blink leaves the current-time view visible, so it cannot stay hidden
		// mid-blink. Nothing happens while that view has not been looked up yet.
		if (blinkTicker != null && timeCurrentView != null) {
			blinkTicker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlink() {
		if (blinkTicker != null) {
			blinkTicker.start();
		}
	}

	void resetPosition() {
		// Puts the seek bar at 0 and the time text at "0:00", looking up the seek bar first if
		// onStop dropped it.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
}
