/*
 * Shows one fixed audio playlist as a list screen with play, pause, previous, next, seek, shuffle
 * and repeat controls, and drives AudioService mostly by sending it service intents while reading
 * its state through the bound reference. The playlist is either built at once from resource arrays
 * or, when Playlist.canLoadFromResources allows it, requested from Audio63346_PlaylistManager,
 * which answers with broadcasts caught by a receiver registered in onStart. onStart binds the
 * audio service and registers three receivers; onStop undoes both, asks the manager to save the
 * playlist and drops cached views so they are looked up again. Shuffle and repeat modes live in a
 * shared preferences file and are copied onto both this playlist and the service's playlist.
 * Long-pressing a row offers ringtone, notification and alarm setting through SetRingtoneService,
 * sharing, and a track-info dialog whose data is loaded by background tasks.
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

@SuppressWarnings("unused")
public class Audio63346 extends SherlockListActivity
		implements View.OnClickListener {
	static boolean selectTrackOnConnect = true;
	/**
	 * Static, so one helper is shared by every instance of this activity; onCreate asks it whether
	 * the action bar should use home-as-up for the "classic" style.
	 */
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	
	/**
	 * These four flags are checked twice: when onCreateContextMenu decides which entries to add,
	 * and again in onContextItemSelected before acting on a selection.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is kept and given an intent, or
	 * removed from the menu.
	 */
	private boolean shareOptionEnabled = true;	
	boolean blinkOn = false;
	/**
	 * Holds the display rotation read at the end of onCreate; -1 means it has not been read yet.
	 */
	private int displayRotation = -1;
	/**
	 * -1 means no theme has been resolved yet; onCreate resolves it once and the same index is
	 * used for the action bar, titles and share text.
	 */
	int themeIndex = -1;
	/**
	 * Non-null only after onCreateOptionsMenu has kept the refresh entry; the indeterminate
	 * progress view is attached to this item.
	 */
	private MenuItem refreshMenuItem;
	private boolean playlistIsExpandable;
	/**
	 * Set when progress is requested before the refresh menu item exists; onCreateOptionsMenu
	 * replays it, and it is saved across recreation as "StartProgressWhenActionReady".
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps its refresh entry; true once the playlist can be loaded
	 * through the playlist manager.
	 */
	private boolean needRefreshAction;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
	 * and cleared.
	 */
	private Parcelable listState;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The track-info fields below are written to the instance state and read back in onCreate, so
	 * dialog 2 can be filled again after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track-info dialog's scroll view, captured in onSaveInstanceState
	 * while the dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	/**
	 * Item whose details dialog 3 is loading; set before showDialog(3) because onPrepareDialog
	 * reads it to pick a loader.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running track-info loader; cancelled in onDestroy.
	 */
	CancellableTask trackInfoTask;
	Playlist playlist;
	/**
	 * When true, the next updateListAdapter with a bound service may start track 0, then clears
	 * it; it stays true if the service is not yet bound.
	 */
	boolean playlistNeedsSync;
	/**
	 * Added to a list position to obtain a playlist index, in clicks and in both context-menu
	 * methods.
	 */
	private int listOffset;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CancellableTask loadTask;
	private Audio63346PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set by the service connection; onDestroy clears it, and most uses test it for null first.
	 */
	AudioService audioService;
	private Audio63346AudioServiceReceiver audioServiceReceiver;
	/**
	 * The same connection object is passed to bindService and unbindService, which Android
	 * requires for the unbind to match.
	 */
	private ServiceConnection audioServiceConnection = new Audio63346AudioServiceConnection(this);
	AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new Audio63346CacheServiceConnection(this);
	CancellableTask pendingTask;
	PositionTicker positionTicker = new PositionTicker(new TickerCallback(this));
	/**
	 * Posted on the seek bar one second later by updateSeekBar while the service reports playing.
	 */
	Runnable seekUpdater = new SeekUpdateRunnable(this);
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity, after the current callback returns.
	 */
	private final Handler handler = new Handler();
	SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private Toast toast = null;
	/**
	 * Together with bindRequested this keeps onStart from binding twice and lets onStop unbind a
	 * bind that was requested but not yet connected.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	boolean audioCacheBound;
	private Audio63346SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, and saved as
	 * "StatusText" so onCreate can restore it.
	 */
	String statusText;
	
	/**
	 * If the menu has not been created yet the request is only remembered in progressPending;
	 * onCreateOptionsMenu calls this again once refreshMenuItem exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Clears progressPending as well, so a menu created later does not bring the spinner back.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}
	
	/**
	 * Builds "title (album, artist, year)", leaving out empty parts, then appends the URI when the
	 * item asks for it. Example: title "A", album "B", no artist, year "2001" gives "A (B, 2001)".
	 * With no title, only the URI is used. The result is wrapped in the listening_to string; an
	 * empty one stays empty, so that the callers fall back to the screen's title.
	 */
	private String buildItemTitle(AudioItem audioItem) {
		String result = "";
		
		if (audioItem != null) {
			String title = audioItem.getTitle();
			
			if (title != null && title.length() > 0) {
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String year = audioItem.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				result = title;
				
				if (hasAlbum || hasArtist || hasYear) {
					result += " (";

					if (hasAlbum) {
						result += album;

						if (hasArtist) {
							result += ", " + artist;
						}
						
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasArtist) {
						result += artist;

						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}

					result += ")";
				}
				
				if (audioItem.showsUri()) {
					if (result.length() > 0) {
						result += " ";
					}
					
					result += audioItem.getUri();
				}
			} else {
				// With no title the URI stands alone; a null or empty URI leaves the result empty.
				String url = audioItem.getUri();
				
				if (url != null && url.length() > 0) {
					result = audioItem.getUri();
				}
			}
		}
		
		return result.length() == 0 ? result : getString(R.string.listening_to, result);
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, item found, item not
	 * streamed, and telephony present for the ringtone type. Only then is SetRingtoneService
	 * started with the item, the playlist folder and the type; its outcome comes back on the
	 * RINGTONE_SET or ERROR broadcasts registered in onStart. The type must be one of the three
	 * RingtoneManager types, because getRingtoneTypeName throws for any other value when a message
	 * needs it.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
				
			if (playlist != null) {
				// An index outside the playlist leaves audioItem null, which ends in the "could
				// not get selected item" toast below.
				if (playlist.hasIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				
				if (audioItem != null) {
					if (audioItem.getSource().isStreaming()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
					
						intent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.calnovex.adhan.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	// Request playlist to be loaded or expanded if necessary.
	
	private void requestPlaylistLoad(long ageLimit) {
		Intent intent = new Intent("com.calnovex.adhan.Audio63346.PlaylistManager.action.LOAD", null, this,
				Audio63346_PlaylistManager.class);
	
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63346_playlist.json");
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageLimit);
		startService(intent);
	}
	
	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist, so the list keeps
	 * its adapter object. Scroll position comes from the "listIndex" and "listTop" keys written by
	 * savePlaybackPosition, defaulting to row 0 at offset 0; note it is applied to getListView()
	 * rather than the listView argument. Then, if a sync is pending and the service is bound,
	 * track 0 is started when the service is idle or has a current track from another source: for
	 * example, with another playlist's track loaded, playlistMatches is false and playTrack(0)
	 * runs, while with a track from this source loaded, nothing is started.
	 */
	void updateListAdapter(ListView listView) {
		PlaylistAdapter listAdapter;
		SharedPreferences settings;
		int index;
		int top;

		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63346));
			} else {
				listAdapter = (PlaylistAdapter) getListAdapter();
						
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
		
			settings = getPreferences(MODE_PRIVATE);
		
			if (settings != null) {
				index = settings.getInt("listIndex", 0);
				top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
			
			if (playlistNeedsSync && playlist != null && audioService != null) {
				boolean playlistMatches = playlist.isSameSourceAs(audioService.getPlaylist());
				
				if (audioService.isIdle()
						|| audioService.hasCurrentTrack() && !playlistMatches) {
					playTrack(0);
				}
				
				playlistNeedsSync = false;
			}
		}
	}
	
	/**
	 * Only SHUFFLE shows the "on" icon; SEQUENTIAL and any other order show "off". Does nothing
	 * when the layout has no indicator view.
	 */
	private void updateShuffleIndicator(PlayOrder playlistMode) {
		ImageView shuffleIndicator;
		
		shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
				default:
					shuffleIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
			}
		}
	}
	
	/**
	 * Applies the order to this activity's playlist and to the service's playlist, then persists
	 * it as PLAYLIST_MODE in the shared "com.calnovex.adhan.AudioActivity" preferences that
	 * getPlaylistMode reads. The options-menu paths pass a null message, so only the indicator tap
	 * shows a toast.
	 */
	private void setShuffleMode(PlayOrder playlistMode, String toastMessage) {
		Playlist playerPlaylist;
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		
		if (playlist != null) {
			playlist.setPlayOrder(playlistMode);
			
			// Shuffling is done at the moment the mode is chosen, not when playback next advances.
			if (playlistMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		} else {
			playerPlaylist = null;
		}
		
		if (playerPlaylist != null) {
			playerPlaylist.setPlayOrder(playlistMode);
			
			if (playlistMode == PlayOrder.SHUFFLE) {
				// When the service's playlist has the same content as this one, which was just
				// shuffled, it is not shuffled again; with no local playlist it is always
				// shuffled.
				if (playlist != null ? !playerPlaylist.isSameContentAs(playlist) : true) {
					playerPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(playlistMode);
		
		settings = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		
		if (settings != null) {
			editor = settings.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						playlistMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Maps OFF, ONE_TRACK and ALL_TRACKS to their own icons; any other value falls back to the
	 * "off" icon.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator;
		
		repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null) {
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
					break;
				default:
					repeatIndicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
					break;
			}
		}
	}
	
	/**
	 * Pushes the mode to the service and to this playlist, updates the icon, and stores it as
	 * REPEAT_MODE in the same preferences file getRepeatMode reads, so the choice survives
	 * restarts.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		
		settings = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		
		if (settings != null) {
			editor = settings.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE",
						repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		// The lifecycle helper is notified before the default handling, which may finish the
		// activity.
		ActivityLifecycle.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * One Toast is created lazily and then reused, so a new message replaces the text of that
	 * toast instead of stacking new ones; null or empty strings are ignored.
	 */
	private void showToast(String string) {
		if (string != null && string.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(string);
				toast.show();
			}
		}
	}
	
	/**
	 * Pause is visible only when the service is playing and holds this playlist; otherwise play is
	 * visible. For example, while another playlist plays, isPlaylistActive is false and the play
	 * button shows. Button views are looked up lazily and cached.
	 */
	void updatePlayPauseButtons(boolean playerIsPlaying) {
		boolean isPlaying = playerIsPlaying && isPlaylistActive();
		
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	// True if the cache service has a cached file for the given URI.
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getPath(uri)).exists();
	}
	
	/**
	 * The position is used both as the playlist index and as the adapter position, so the list
	 * adapter must already be set, as updateListAdapter does. The service receives the playlist,
	 * is prepared with play-on-load off, and is then started with the play action and TRACK_INDEX;
	 * nothing happens while the service is not bound.
	 */
	void playTrack(int position) {
		AudioItem audioItem;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		audioItem = (AudioItem) getListAdapter().getItem(position);
		
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setPlayOnLoad(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next updateSeekBar call setTrackTitle
				// with the service's new track name.
				trackTitleView = null;
				
				// If not bound yet, binds with the same play intent; when bound, the seek bar is
				// refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}
	
	/**
	 * Gives newPlaylist to the service while keeping the service's currently loaded track selected
	 * where possible. If the service holds a playlist that isSameSourceAs does not match, it
	 * returns without changing the service.
	 */
	void syncPlaylistToService(Playlist newPlaylist) {
		int index = -1;
		
		if (audioService != null && newPlaylist != null) {
			Playlist lastPlaylist = audioService.getPlaylist();
		
			if (lastPlaylist != null) {
				Playlist.prepareForMerge();
				// The index is recovered only when the service's playlist differs from this
				// activity's playlist field; otherwise newPlaylist keeps its own current index.
				if (!lastPlaylist.equalsPlaylist(playlist)) {
					// If the player's playlist is different from the one we're about to use
					// from now on...
					
					if (!lastPlaylist.isSameSourceAs(newPlaylist)) {
						// The player holds another playlist; leave it alone.
						
						return;
					} else {
						// Try to keep the track that's currently loaded in the player as the
						// currently selected track.
					
						index = lastPlaylist.getCurrentIndex();
							
						// Example: if the service's old playlist has index 3 and item 3 is the
						// service's current item, index 3 is reused; if that index is -1 or names
						// another track, the current item is searched in newPlaylist, first as an
						// item and then by URI, and -1 results when neither matches.
						if (index == -1
								|| !AudioItem.sameTrack(lastPlaylist.getItem(index),
										audioService.getCurrentItem())) {
							// If we can't find the current track by position, search for the
							// item and then for its URI instead.
						
							AudioItem currentItem = audioService.getCurrentItem();
								
							if (currentItem != null) {
								index = newPlaylist.indexOfItem(currentItem);
										
								if (index == -1) {
									index = newPlaylist.indexOfUri(currentItem.getUri());
								}
							} else {
								index = -1;
							}
						}
					}
					
					// hasIndex filters -1 and out-of-range values, so a failed search leaves
					// newPlaylist's own current index unchanged.
					if (newPlaylist.hasIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// The player state is copied whenever the service already held a playlist, whether
				// or not the index was changed.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			
			// Also reached when the service held no playlist, in which case newPlaylist is
			// installed as it is.
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}
	
	/**
	 * Supplies the localized type name used in the failure toasts of setRingtone; any value other
	 * than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String result;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return result;
	}
	
	/**
	 * The view is looked up lazily and cached; the text is dropped if the layout has no such view.
	 */
	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}
	
	void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	/**
	 * statusText is recorded before the view check so the title is saved across recreation even
	 * when the view is missing.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * Builds an empty playlist shell that carries the stored play order, repeat mode and owner,
	 * hands it to the manager through a static setter, and only then sends EXPAND with the
	 * resource array ids and file name, so the manager finds the shell when the intent arrives.
	 * SAVE_AFTER_EXPANDING asks the manager to write the result to the same file. If the builder
	 * returns null, the user is told and the list is refreshed with the current playlist.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(
				"com.calnovex.adhan.Audio63346.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio63346_PlaylistManager.class);
		PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
		Playlist builtPlaylist;
		
		builtPlaylist = playlistBuilder.setName("Audio63346/playlist_470087_503402_63346")
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		
		if (builtPlaylist != null) {
			Audio63346_PlaylistManager.setCurrentPlaylist(builtPlaylist);
			
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio63346_track_files);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio63346_track_titles);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio63346_track_descriptions);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio63346_track_types);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63346_playlist.json");
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this,
					R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * The stored REPEAT_MODE wins, defaulting to OFF. RepeatMode.valueOf either returns a constant
	 * or throws for an unknown name, so the fallback to the playlist, then the service, then OFF
	 * runs only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		SharedPreferences settings;
		RepeatMode repeatMode = null;
		
		settings = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		
		if (settings != null) {
			repeatMode = RepeatMode.valueOf(
					settings.getString("REPEAT_MODE",
							RepeatMode.OFF.name()));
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
	
	/**
	 * Same order as getRepeatMode: the stored PLAYLIST_MODE, defaulting to SEQUENTIAL, and the
	 * playlist, service or SEQUENTIAL only when no preferences object is returned.
	 */
	final PlayOrder getPlaylistMode() {
		SharedPreferences settings;
		PlayOrder playlistMode = null;
		
		settings = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		
		if (settings != null) {
			playlistMode = PlayOrder.valueOf(
					settings.getString("PLAYLIST_MODE",
							PlayOrder.SEQUENTIAL.name()));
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

	// To retain the current location in the playlist between application
	// launches, store the position of the first row in the list in the
	// activity's shared preferences.
	//
	private void savePlaybackPosition() {
		// itemTop is the first visible row's offset from the top of the list, which is negative
		// when that row is partly scrolled off; an empty list gives 0. These keys go to this
		// activity's own preferences file, separate from the shared file that holds the modes.
		int firstPosition = getListView().getFirstVisiblePosition();
		View item = getListView().getChildAt(0);
		int itemTop = item == null ? 0 : item.getTop();
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor;
		
		if (settings != null) {
			editor = settings.edit();
			
			if (editor != null) {
				editor.putInt("listIndex", firstPosition);
				editor.putInt("listTop", itemTop);
				
				// Player state and current index are written only when a playlist exists; the
				// scroll keys are written either way.
				if (playlist != null) {
					editor.putString("playerState",
							playlist.getPlayerState().name());
					editor.putInt("currentTrack",
							playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service is bound and holds this activity's playlist, judged by
	 * isSameSourceAs. Playback controls and broadcast handling depend on this check.
	 */
	final boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& (playlist.isSameSourceAs(audioService.getPlaylist()));
	}
	
	/**
	 * Starts only once the current-time view has been looked up, because the ticker's display is
	 * shown through it.
	 */
	void startPositionTicker() {
		if (positionTicker != null && timeCurrentView != null) {
			positionTicker.start();
			timeCurrentView.setVisibility(View.VISIBLE); 
		}
	}
	
	void stopPositionTicker() {
		if (positionTicker != null) {
			positionTicker.stop();
		}
		// A blink may have left the current time hidden.
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
	 * telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager;
		
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * The shared text comes from the first available source: the service's current track name
	 * (skipping the no_track placeholder) plus the URI when the item asks for it, then this
	 * playlist's current item through buildItemTitle, and finally the screen title. For example,
	 * with no service track and no playlist index, the result is listening_to applied to the
	 * action bar title.
	 */
	private Intent createShareIntent() {
		String nowPlaying = "";
		String trackName;
		Intent shareIntent;
		
		if (audioService != null && audioService.hasCurrentTrack()) {
			trackName = audioService.getCurrentTrackName();
			
			if (trackName != null && trackName.length() > 0
					&& !trackName.equals(getString(R.string.no_track))) {
				nowPlaying += getString(R.string.listening_to, trackName);
			}
			
			AudioItem currentItem = audioService.getCurrentItem();
			
			if (currentItem != null && currentItem.showsUri()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				
				nowPlaying += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = buildItemTitle(playlist.getCurrentItem());
		}
		
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getTitleFor(this, themeIndex));
		}
		
		shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		
		return shareIntent;
	}

	/**
	 * Looks up the seek bar lazily, then shows position 0 and "0:00".
	 */
	void resetPlaybackDisplay() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * The seek bar is looked up again on every call because onStop drops the cached reference.
	 * While the service holds this playlist, the bar's maximum is the duration and its progress
	 * the position; a position of -1 shows 0 and "0:00", and a duration of -1 shows "0:00" as the
	 * total. While playing, seekUpdater is posted one second later. A new seek listener is set on
	 * each call, and the bar is disabled whenever another playlist, or none, is in the service.
	 */
	final void updateSeekBar() {
		int duration;
		int seekPosition;
		
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		if (seekBar != null) {
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				
				if (audioService.hasCurrentTrack()) {
					duration = audioService.getDuration();
					seekBar.setMax(duration);
					
					// The title is refreshed only when the cached view was cleared, as playTrack
					// and onStop do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getCurrentTrackName());
					}
					
					seekPosition = audioService.getPosition();
					
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormat.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					duration = audioService.getDuration();
					
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				seekBar.setOnSeekBarChangeListener(new Audio63346SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current playlist to the manager through the static setter before the SAVE intent,
	 * so the service saves this object to the playlist file.
	 */
	final void savePlaylist() {
		Intent intent = new Intent(
				"com.calnovex.adhan.Audio63346.PlaylistManager.action.SAVE",
				null, this,
				Audio63346_PlaylistManager.class);
		
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63346_playlist.json");
		Audio63346_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Redraws both indicators from the stored preferences rather than from the playlist objects.
	 */
	void refreshIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	/**
	 * Play hands this playlist to the service and starts it at the current index, or 0 without a
	 * playlist. Pause and stop are sent to the service without checking which playlist it holds.
	 * Previous and next go to the service only while it holds this playlist; otherwise they move
	 * the local playlist's cursor and redraw the list so the highlighted row follows.
	 */
	@Override
	public void onClick(View view) {
		int id;
		Intent playIntent;
		
		if (view != null) {
			id = view.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();

					// Force the list view to refresh.
					
					BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
					
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistActive()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(TrackAdvanceReason.MANUAL);

					// Force list to redraw.
					
					BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
					
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Tapping shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
					setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Tapping repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming
				// the new mode.
				switch (getRepeatMode()) {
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

	/**
	 * The menu item id is the list position given in onCreateContextMenu, so listOffset is added
	 * here to reach the playlist index. Groups 1 to 3 set ringtone, notification or alarm sounds,
	 * 4 shares, 6 opens the track-info progress dialog, 14 and 15 play, 16 and 17 pause or stop
	 * the current track, 18 rewinds, 19 deletes a cached file, 11 and 12 download with or without
	 * autoplay, and 13 cancels a download.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int id;
		int index;
		Intent intent;
		AudioItem audioInfo;
		AudioItem audioItem;
		boolean changed = false;
		boolean result = true;
		
		id = item.getItemId();
		
		// A -1 id carries no list position, so the item is left to the default handling.
		if (id != -1) {
			index = listOffset + id;
			
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
						setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						setRingtone(index, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						if (playlist != null) {
							audioInfo = playlist.getItem(index);
							
							if (audioInfo != null) {
								String title = buildItemTitle(audioInfo);
								
								// An empty title falls back to the screen title, just as
								// createShareIntent does.
								if (title.length() == 0) {
									title = getString(
											R.string.listening_to, ActionBarHelper.getTitleFor(this, themeIndex));
								}
								
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, title);
							} else {
								intent = null;
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							intent = null;
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						audioInfo = playlist.getItem(index);
						
						if (audioInfo != null) {
							// Must be set before showDialog(3), because onPrepareDialog starts the
							// loader for this item.
							gettingTrackInfoItem = audioInfo;
							showDialog(3);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					break;
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							// Pause and stop act only when the service holds this playlist and the
							// chosen row is its current track.
							if (playlist.isSameSourceAs(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(index)) {
									audioService.prepare();
									audioService.setPlayOnLoad(false);
									startService(new Intent(audioService.getPauseAction(),
											null, this, audioService.getClass()));
								}
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSameSourceAs(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(index)) {
									audioService.prepare();
									audioService.setPlayOnLoad(false);
									startService(new Intent(audioService.getStopAction(),
											null, this, audioService.getClass()));
								}
							}
						}
					}
					break;
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.isSameSourceAs(audioService.getPlaylist())) {
								if (playlist.isCurrentIndex(index)) {
									audioService.prepare();
									audioService.setPlayOnLoad(false);
									audioService.seekTo(0);
									changed = true;
								}
								// Example: with this playlist in the service and the row current,
								// the player seeks to 0 and the cached progress is reset; with
								// another playlist in the service, only the cached progress is
								// reset. Either way the list is redrawn so the row reflects it.
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getItemUrl(index),
											0);
									changed = true;
								}
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUrl(index),
										0);
								changed = true;
							}
						
							if (changed) {
								BaseAdapter baseAdapter = (BaseAdapter) getListAdapter();
								
								if (baseAdapter != null) {
									baseAdapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem menuItem = playlist.getItem(index);
						
						if (menuItem != null) {
							// With the cache service bound the call is direct; otherwise the
							// service is started with a DELETE intent carrying the URI.
							if (audioCacheService != null) {
								audioCacheService.deleteCached(menuItem.getUri());
							} else {
								Intent clearIntent = new Intent("com.calnovex.adhan.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								clearIntent.putExtra("com.calnovex.adhan.extra.FROM_URI",
										menuItem.getUri());
								startService(clearIntent);
							}
						}
					}
					break;
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						
						// Only cacheable items that are not streamed can be downloaded; other rows
						// are ignored without a message.
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isStreaming()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.getUri(), false, true);
							} else {
								Intent downloadDirectIntent = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downloadDirectIntent.putExtra("com.calnovex.adhan.extra.FROM_URI", audioItem.getUri());
								downloadDirectIntent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", true);
								startService(downloadDirectIntent);
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						
						if (audioItem != null && audioItem.isCacheable() && !audioItem.getSource().isStreaming()) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.getUri(), false, false);
							} else {
								Intent downDirectIntent = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								downDirectIntent.putExtra("com.calnovex.adhan.extra.FROM_URI", audioItem.getUri());
								downDirectIntent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", false);
								startService(downDirectIntent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem menuItem = playlist.getItem(index);
						
						if (menuItem != null) {
							// Cancelling needs the bound cache service; there is no intent
							// fallback here.
							audioCacheService.cancelDownload(menuItem.getUri());
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		// The controls layout is put into the stub at runtime; NO_ID as the inflated id lets the
		// inflated view keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			
			View musicControlsView = stub.inflate();
		
			if (musicControlsView == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView textView = (TextView) musicControlsView.findViewById(R.id.track_title);
				
				if (textView != null) {
					try {
						// parseColor throws IllegalArgumentException for strings it cannot read;
						// the default color is then kept.
						textView.setTextColor(Color.parseColor("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}
		
		// The activity is the single click listener; onClick tells the controls apart by view id.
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

		ImageButton button;
		
		button = (ImageButton) findViewById(R.id.prev);
		
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		button = (ImageButton) findViewById(R.id.next);
		
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		View shuffleButton = findViewById(R.id.indicator_shuffle_box);
		
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		View repeatButton = findViewById(R.id.indicator_repeat_box);
		
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		// Resolved only once, so a value already set is kept.
		if (themeIndex == -1) {
			themeIndex = ActionBarHelper.getThemeIndexFor(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		
		if (actionBar != null) {
			boolean useHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "classic");
			
			ActionBarHelper.configureBar(actionBar, false, useHomeAsUp);
			ActionBarHelper.applyTheme(this, actionBar, themeIndex);
		}

		ListView listView = getListView();
		// Long-presses on list rows reach onCreateContextMenu, whose menu info is therefore an
		// AdapterContextMenuInfo.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		
		if (backgroundImage != null) {
			ImageLoader.loadInto(backgroundImage, getResources(), R.drawable.audio63346_background_image);
		}
		
		View backgroundFrosting = findViewById(R.id.background_frosting);
		
		if (backgroundFrosting != null) {
			// ARGB value with alpha 0x7f, so the grey frosting over the background image is about
			// half transparent.
			backgroundFrosting.setBackgroundColor(0x7f333333);
		}
		
		boolean restoredTrackInfoTask = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a track-info load was under way, so the playlist is then
			// requested with a zero age limit.
			restoredTrackInfoTask = gettingTrackInfoItem != null;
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
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		playlistNeedsSync = false;
		
		// When the manager is idle, a loadable playlist is requested from the manager, or one is
		// built at once from the resource arrays and shown. When it is already loading or
		// expanding, no new request is sent; a fresh start recomputes whether the refresh action
		// is needed, and a running expansion shows the spinner.
		if (!Audio63346_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.canLoadFromResources(this,
					R.array.Audio63346_track_types,
					R.array.Audio63346_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				requestPlaylistLoad(
						!showingTrackInfo && !restoredTrackInfoTask ?
								86400000L : 0L);
			} else {
				PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
				
				playlist = playlistBuilder.setName("Audio63346/playlist_470087_503402_63346")
						.setResources(this,
								R.array.Audio63346_track_files,
								R.array.Audio63346_track_titles,
								R.array.Audio63346_track_descriptions,
								R.array.Audio63346_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlayOrder(getPlaylistMode())
						.setRepeatMode(getRepeatMode())
						.setOwner(getClass().getName())
						.build();
				updateListAdapter(listView);
			}
		} else {
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.canLoadFromResources(this,
						R.array.Audio63346_track_types,
						R.array.Audio63346_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			
			if (Audio63346_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
 		ActivityLifecycle.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		
		ScreenHelper.configure(this);
 		
		// Records the rotation the activity was created in.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Entries use info.position as their item id; onContextItemSelected adds listOffset again.
	 * Nothing is added when there is no playlist or the index is outside it, and the track-info
	 * entry needs a non-null item. The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		int index;
		AdapterView.AdapterContextMenuInfo info;
		AudioItem audioItem;
		
		info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		index = info.position + listOffset;
		
		if (playlist != null && playlist.hasIndex(index)) {
			audioItem = playlist.getItem(index);
			
			if (audioItem != null) {
				menu.setHeaderTitle(
						audioItem.getTitle());
				menu.add(6, info.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(
						R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, info.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Managed dialogs: onCreateDialog runs once per id and onPrepareDialog before each showing,
	 * which is why content is filled and loaders are started there. Dialog 2 keeps its inflated
	 * view in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it; dialog 3 is
	 * an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		LayoutInflater inflater;
		
		switch (id) {
			case ActionBarHelper.ABOUT_DIALOG:
				dialog = AboutDialogs.createAboutDialog(this);
				break;

			case 2: {
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder trackInfoBuilder =
						new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new TrackInfoPositiveListener(this))
								.setOnCancelListener(new TrackInfoCancelListener(this));

				dialog = trackInfoBuilder.create();
			}
			break;
				
			case 3: {
				ProgressDialog dlg = new ProgressDialog(this);
				
				dialog = dlg;
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				dlg.setOnCancelListener(new ProgressCancelListener(this));
			}
			break;
	
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		
		return dialog;
	}

	/**
	 * The share provider gets an intent built when the menu is created, so it reflects the track
	 * playing at that moment.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareOptionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				ShareActionProvider shareActionProvider =
						(ShareActionProvider) (shareItem.getActionProvider());
				
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(createShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// refreshMenuItem is assigned before showRefreshProgress runs, so a progress request made
		// earlier is now attached to the item.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track-info load, drops the service reference and clears the background
	 * image drawables so the bitmap is no longer held.
	 */
	@Override
	protected void onDestroy() {
		ActivityLifecycle.onDestroy(this);
		super.onDestroy();
		
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		gettingTrackInfoItem = null;
		
		audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	// When a list item is clicked...
	//
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		// A negative index is ignored; the default click handling still runs.
		int index = listOffset + position;
		
		if (index >= 0) {
			playTrack(index);
		}
		
		super.onListItemClick(listView, view, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result false passes the item on to ActionBarHelper and then to the default handling,
		// which the shuffle entries use after applying their mode; the || chain stops at the first
		// handler that returns true.
		boolean result = true;
		
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;
				
			case R.id.refresh:
				// The scroll position is saved before the playlist is expanded and reloaded.
				savePlaybackPosition();
				expandPlaylist();
				break;
			
			case R.id.share:
				startActivity(createShareIntent());
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(PlayOrder.SHUFFLE, null);
				result = false;
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(PlayOrder.SEQUENTIAL, null);
				result = false;
				break;
			
			case R.id.repeat_mode_off:
				// Repeat modes can be set from the menu only once a playlist exists.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;
				
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;
			
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;
			
			case R.id.goto_current_track:
				// This entry always reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			
			default:
				result = false;
				break;
		}
		
		return result || ActionBarHelper.handleMenuItem(this, item) ||
				super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		ActivityLifecycle.onPause(this);
		super.onPause();
		// Saves the list position on every pause, so the next updateListAdapter can scroll back to
		// it.
		savePlaybackPosition();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView textView;
		View view;
		StreamInfoCallback remoteDescriptionCallback;
		FileInfoCallback localDescriptionCallback;
		
		// Dialog 2 shows the loaded fields; each optional field is hidden together with its
		// heading and divider line when empty, and a missing title shows track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null) {
							// Posting delays the scroll until after the description is laid out,
							// so trackInfoScrollY can be reached.
							scrollView.post(new Audio63346ScrollToPosition(this, scrollView));
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (gettingTrackInfoItem != null) {
				AudioItem item = gettingTrackInfoItem;
				
				if (item.getSource().isStreaming()) {
					remoteDescriptionCallback = new StreamInfoCallback(this, item);
					TrackInfoLoader trackInfoLoader = new TrackInfoLoader(remoteDescriptionCallback);
					trackInfoTask = trackInfoLoader;
					trackInfoLoader.execute(item.getUri());
				} else {
					localDescriptionCallback = new FileInfoCallback(this, item);
					
					if (item.isAsset()) {
						MetadataLoaderTask metadataLoaderTask = new MetadataLoaderTask(localDescriptionCallback);
						trackInfoTask = metadataLoaderTask;
						AssetFileDescriptor fd;
						
						try {
							String filename = item.getUri();
							// A dialog restored while the playlist loads again has no playlist yet;
							// its folder is the name the playlist is built with.
							String playlistFolder = playlist != null ? playlist.getFolder() : "Audio63346/playlist_470087_503402_63346";
							
							// With folder "F" and URI "a.mp3" the asset path becomes "F/a.mp3"; an
							// empty folder leaves the URI as the path.
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								filename = playlistFolder + "/" + filename;
							}
							
							fd = getAssets().openFd(filename);
							metadataLoaderTask.execute(fd);
						} catch (IOException e) {
							// On failure the task and item are cleared, and the item is handed to
							// Audio63346ShowTrackInfoTask through the handler, so it runs after
							// this dialog callback returns.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Audio63346ShowTrackInfoTask(this, item));
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(localDescriptionCallback);
						trackInfoTask = fileInfoTask;
						fileInfoTask.execute(item.getUri());
					}
				}
			} else {
				// Without an item nothing can be loaded, so the error task is posted to run after
				// this callback.
				if (handler != null) {
					handler.post(new Audio63346TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null) {
				PlayOrder playlistMode = getPlaylistMode();
				MenuItem subItem = subMenu.findItem(
						playlistMode == PlayOrder.SEQUENTIAL ? 
								R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			
			if (subMenu != null) {
				int itemId;
				RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				
				MenuItem subItem = subMenu.findItem(itemId);
				
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only a loadable playlist is refreshed: EXPANDED sends a new expansion, SAVED requests a
		// load with a one-day age limit, and other statuses do nothing.
		if (playlistIsExpandable) {
			ActivityLifecycle.onRestart();
			
			PlaylistStatus status = Audio63346_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, where the list view applies it.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			// Applied once and then cleared, so a later resume does not reset the scroll.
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
		// Called when the activity is about to be killed or suspended, when
		// the user hits the Home button, and possibly in other situations.
		
		super.onSaveInstanceState(outState);
		
		// The keys written here are the ones onCreate and onRestoreInstanceState read back.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// no offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service with the START action and player type 0, registers the three
	 * receivers, and refreshes the seek bar, which stays disabled until the service holds this
	 * playlist. Each receiver is registered only when its field is null, matching the
	 * unregister-and-clear in onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityLifecycle.onStart(this);
		IntentFilter filter;
		
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeIndex);
		
		// Re-read on each start so a change made elsewhere takes effect when the screen returns.
		playbackSource = PodcastPreferences.getPlaybackSource(this);
		
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			bindService(new Intent("com.calnovex.adhan.audio.action.START", null, this, AudioService.class)
					.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0),
					audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.calnovex.adhan.broadcast.STATE_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.POSITION_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.TRACK_CHANGED");
			filter.addAction("com.calnovex.adhan.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio63346AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calnovex.adhan.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Audio63346SetRingtoneReceiver(this);
		
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Audio63346PlaylistManagerReceiver(this);
		
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// The playlist is saved on stop unless the manager is already saving or expanding, so a
		// second write is not queued.
		if (playlistIsExpandable) {
			if (!Audio63346_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// A requested but unconnected bind is also unbound, so the connection is never left
		// registered after stop.
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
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
		
		// Views are dropped so updateSeekBar and setTrackTitle look them up again after the next
		// start; the spinner is hidden and its pending request cleared.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityLifecycle.onStop(this);
	}	

	@Override
	protected void onUserLeaveHint() {
	}
}
