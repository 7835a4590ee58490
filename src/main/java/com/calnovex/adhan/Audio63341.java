/*
 * A list screen that plays a fixed set of audio tracks through a bound AudioService and offers
 * per-track actions for ringtones, sharing, caching and track info. The playlist comes from one of
 * two places. If the resource arrays cannot be expanded, onCreate builds it directly from them.
 * Otherwise Audio63341_PlaylistManager loads, expands and saves a JSON file and reports back by
 * broadcasts, which Audio63341PlaylistManagerReceiver receives. onStart binds the audio service
 * and registers three receivers; onStop saves, unbinds and unregisters them, so these links are
 * only live between the two calls. Shuffle and repeat modes are kept in a shared preferences file
 * and pushed to both the activity's playlist and the one the service plays.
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
 * Listens for clicks on the transport buttons and the two mode indicator boxes, which onCreate
 * wires to this activity.
 */
public class Audio63341 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * True while the track info dialog is up; saved and restored with the instance state so a
	 * recreated activity rebuilds the dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info dialog, captured in onSaveInstanceState only while the
	 * dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings feed onPrepareDialog; an empty or null value hides that section of the
	 * dialog. All six are carried across recreation in the bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Item whose info was asked for from the context menu. onPrepareDialog reads it to choose a
	 * loader, and it is saved as "GettingTrackInfo" so a half-finished request survives
	 * recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * The loader now running, kept so that onDestroy can cancel it.
	 */
	CancellableTask trackInfoTask;
	/**
	 * When true, the next refreshList call that finds a service may start playback at track 0. It
	 * is cleared after that check, so the start happens at most once.
	 */
	boolean pendingInitialSync;
	/**
	 * True when the resource arrays can be expanded through the playlist manager. This decides
	 * whether onStop saves the list and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * List view state taken from the restored bundle and applied in onResume, after the list
	 * exists.
	 */
	private Parcelable listState;
	/**
	 * The refresh action item, or null when the menu is not built yet or the item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a request for the refresh spinner made before the options menu existed;
	 * onCreateOptionsMenu applies it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all; it is true only when the
	 * playlist can be expanded.
	 */
	private boolean needRefreshAction;
	private View trackInfoView;
	/**
	 * Added to list positions to turn them into playlist indices in the click and context menu
	 * handlers. It starts at 0.
	 */
	private int listOffset;
	static boolean selectTrackOnConnect = true;
	/**
	 * -1 means not resolved yet; onCreate looks the value up through ActionBarHelper.
	 */
	int themeMode = -1;	
	Playlist playlist;
	CancellableTask listHolder;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlaybackSource playbackSource = PlaybackSource.STREAM;
	SeekBar seekBar;
	/**
	 * One toast is reused, so quick taps replace its text instead of stacking new toasts.
	 */
	private Toast toast = null;
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	String statusText;
	AudioService audioService;
	AudioCacheService cacheService;
	/**
	 * serviceBinding is set before bindService is called, so onStart and playTrack do not bind
	 * twice while a connection is pending. onStop clears both flags after unbinding.
	 */
	boolean serviceConnected = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the entries built in onCreateContextMenu and the actions taken in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = true;
	boolean blinkOn = false;
	/**
	 * Posts the follow-up dialog or error toast from onPrepareDialog's failure paths, so they run
	 * after the current dialog callback returns.
	 */
	private final Handler handler = new Handler();
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int displayRotation = -1;
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio63341CacheServiceConnection(this);
	private Audio63341PlaylistManagerReceiver playlistReceiver;
	private Audio63341AudioServiceReceiver audioReceiver;
	private Audio63341SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private Audio63341CacheSyncTask loadTask;
    /**
     * Blinks the elapsed time while paused. It is started and stopped from the state broadcasts
     * through startBlinking and stopBlinking.
     */
    PositionTicker blinkTicker = new PositionTicker(new BlinkRunnable(this));
    /**
     * updateSeekBar posts this on the seek bar with a one-second delay while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressRunnable(this);
    boolean cacheServiceBound;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
	 */
	final static int ABOUT_DIALOG = 0;
	final static int TRACK_INFO_DIALOG = 2;
	final static int WAITING_FOR_TRACK_INFO = 3;
	
	// Context menu groups
	private final static int CONTEXT_SET_AS_RINGTONE = 1;
	private final static int CONTEXT_SET_AS_NOTIFICATION_SOUND = 2;
	private final static int CONTEXT_SET_AS_ALARM_SOUND = 3;
	private final static int CONTEXT_SHARE = 4;
	/**
	 * Group ids pick the action in onContextItemSelected, while each entry's item id carries the
	 * list position it was built for.
	 */
	private final static int CONTEXT_TRACK_INFO = 6;
	private final static int CONTEXT_CACHE_AND_PLAY = 11;
	private final static int CONTEXT_CACHE = 12;
	private final static int CONTEXT_STOP_DOWNLOAD = 13;
	private final static int CONTEXT_PLAY = 14;
	private final static int CONTEXT_PLAY_TRACK = 15;
	private final static int CONTEXT_PAUSE = 16;
	private final static int CONTEXT_STOP = 17;
	private final static int CONTEXT_RESET_POSITION = 18;
	private final static int CONTEXT_DELETE_FROM_CACHE = 19;
    
    /**
     * Builds the "listening to" text for an item. Example: title "Fajr", no artist, album "Calls"
     * and year "2010" give "Fajr (Calls, 2010)". With no title the uri alone is used, and a null
     * item gives an empty name. A name goes through R.string.listening_to; an empty one stays
     * empty, so that the callers fall back to the screen's title.
     */
    private String buildTrackLabel(AudioItem item) {
		
    	String name = "";
		
		if (item != null) {
			name = item.getTitle();
			if (name != null && name.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear= (year != null && year.length() > 0);
				// The parentheses are added only when at least one of artist, album or year is
				// present. Example: title "Fajr", artist "A", no album, year "2010" gives "Fajr
				// (A, 2010)".
				if (hasArtist || hasAlbum || hasYear) {
					     
					name = name + " (";
					if (hasArtist) { 
						name = name + artist;
						if (hasAlbum)
							name = name + ", " + album;
						if (hasYear)
							name = name + ", " + year;
					} else if (hasAlbum) {
						name = name + album;
						if (hasYear)
							name = name + ", " + year;
					} else if (hasYear) {
						name = name + year;
					}
					name = name + ")";
				}
				// showsUri appends the uri after a space. Example: "Fajr (A)" and uri "x.mp3" give
				// "Fajr (A) x.mp3".
				if (item.showsUri()) {
					if (name.length() > 0)
						name = name + " ";
					name = name + item.getUri();
				}
			} else {
				// With no title the uri stands alone, and showsUri is not consulted. A missing uri
				// leaves the name empty.
				String path = item.getUri();
				if (path != null && path.length() > 0)
					name = item.getUri();
				else
					name = "";
			}
		}
		
		// An empty name skips the listening_to wrapper, so callers can test for length 0 and use
		// their own fallback.
		if (name.length() > 0)
			name = getString(R.string.listening_to, name);
		return name;
	}
    
	/**
	 * Hands the track to SetRingtoneService; the answer comes back through Audio63341SetRingtoneReceiver.
	 * The checks run in this order, each with its own toast: external storage mounted, a playlist
	 * present, a valid index, not a stream, and telephony when type is TYPE_RINGTONE. type must be
	 * one of the three RingtoneManager types, or getRingtoneTypeName throws.
	 */
	private void setAsRingtone(int track, int type) {
		
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			
			if (this.playlist != null) {
				
				AudioItem item = null;
				// hasIndex keeps an out-of-range track from reaching getItem; such a track ends in
				// the could_not_get_selected_item toast.
				if (this.playlist.hasIndex(track))
					item = this.playlist.getItem(track);
				
				if (item != null) {
					
					if (item.getSource().isStreaming()) {
						
						// Can't put a buffered stream on the ringtone
						Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)),
							Toast.LENGTH_LONG).show();
						
					} else {
					
						// The phone check applies only to TYPE_RINGTONE. Notification and alarm
						// sounds are sent on devices without telephony too.
						boolean phoneCapable = isPhoneCapable();
						if (!phoneCapable && type == RingtoneManager.TYPE_RINGTONE) {
							
							// Can't set telephony ringtone on a device without telephony
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							
						} else {
							
							// Kick off the service
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The service gets the item, the playlist folder it lives in and the
							// sound type; its result is reported through the RINGTONE_SET or ERROR
							// broadcasts registered in onStart.
							intent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
							intent.putExtra("com.calnovex.adhan.SetRingtoneService.RINGTONE_TYPE", type);
							this.startService(intent);
						}					
					}
					
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			
		} else
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Asks the manager service to LOAD the JSON playlist file, with maxAge in milliseconds.
	 * onCreate passes 86400000 (one day) on a normal start and 0 while track info is being
	 * restored, and onRestart passes one day. The outcome arrives as a LOADED or NOT_LOADED
	 * broadcast, which the filter set up in onStart accepts.
	 */
	private void loadPlaylist(long maxAge) {
		
		Intent intent = new Intent(
				"com.calnovex.adhan.Audio63341.PlaylistManager.action.LOAD",
				null, this, Audio63341_PlaylistManager.class);
		
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63341_playlist.json");
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	} 
	
	/**
	 * Binds this.playlist to the list. On the first call it creates the PlaylistAdapter; later
	 * calls swap the playlist into the existing one. It then restores the position stored by
	 * saveListPosition and may start the first track.
	 */
	void refreshList(ListView listView) {
    	
		if (listView != null) {
    		
    		PlaylistAdapter list = null;
    		if (this.getListAdapter() == null) {
    			list = new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio63341);
    			this.setListAdapter(list);
    		} else {
    			list = (PlaylistAdapter)this.getListAdapter();
    			if (list != null)
    				list.setPlaylist(this.playlist);
    		}
    		
    		// Restore the position
    		SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    		if (prefs != null) {
    			
    			// listIndex and listTop default to 0, so with nothing saved the list opens at its
    			// top. Example: saved 4 and -30 put row 4 thirty pixels above the list's top edge.
    			int listIndex = prefs.getInt("listIndex", 0);
    		    int listTop = prefs.getInt("listTop", 0);		    
    		    ListView view = this.getListView();
    		    view.setSelectionFromTop(listIndex, listTop);
    		}

    		// Play the queued item
    		if (this.pendingInitialSync && this.playlist != null && this.audioService != null) {
    				
    	        // Start from the beginning unless the service already holds this playlist
    	        boolean isSamePlaylist = this.playlist.isSameSourceAs(this.audioService.getPlaylist());
    	        // Track 0 is played only when the service is idle, or when it is stopped on a
    	        // different playlist. A stopped service on this same playlist keeps its position.
    	        if (this.audioService.isIdle() || 
    	        		(this.audioService.isStopped() && !isSamePlaylist)) {
    		       	this.playTrack(0);
    		    }
    			this.pendingInitialSync = false;
    		}
    	}
    }
	
	/**
	 * Any mode other than SHUFFLE shows the off icon.
	 */
	private void updateShuffleIndicator(PlayOrder mode) {
		
		ImageView shuffleIndicator =
			(ImageView)this.findViewById(R.id.indicator_shuffle);
    	if (shuffleIndicator != null) {
	    	switch (mode) {
	    		case SEQUENTIAL:
	    			shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
	    			break;
	    		case SHUFFLE:
	    			shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
	    			break;
	    		default:
	    			shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
	    			break;
	    	}
    	}
    }
	
	/**
	 * Applies mode to this activity's playlist and to the list the service plays, then updates the
	 * icon. The mode is stored under PLAYLIST_MODE in the shared "com.calnovex.adhan.AudioActivity"
	 * file that getPlaylistMode reads. Switching to SHUFFLE reshuffles each distinct list once.
	 * The toast is skipped when null or empty.
	 */
	private void setPlaylistMode(PlayOrder mode, String toast) {
		
        // Store the play mode on the Playlist objects
		
        if (this.playlist != null) {
            
        	this.playlist.setPlayOrder(mode);
        	if (mode == PlayOrder.SHUFFLE)
        		this.playlist.shuffle();
        }
        
        // The service may hold a different Playlist object from this.playlist, so the mode is
        // applied to both.
        Playlist playingList = null;
        if (this.audioService != null)
        	playingList = this.audioService.getPlaylist();
        
        if (playingList != null) {
        	
            playingList.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE) {
	        	// Only need to reshuffle if the playback list is a different playlist
	        	// object. If it is the same object, the earlier call will
	        	// have already done it
	        	boolean different = this.playlist != null ? !playingList.isSameSourceAs(this.playlist) : true;
	        	if (different)
	        		playingList.shuffle();       
            }
        }
       
        // Apply the new play mode to the indicator
        this.updateShuffleIndicator(mode);
        
        // Store the setting in preferences so that other open
        // players update
        SharedPreferences prefs = this.getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
        
		if (toast != null && toast.length() > 0)
			this.showToast(toast);
	}
	
	private void updateRepeatIndicator(RepeatMode mode) {
		
		ImageView repeatIndicator =
			(ImageView)this.findViewById(R.id.indicator_repeat);
    	if (repeatIndicator != null) {
	    	switch (mode) {
	    		case OFF:
	    			repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
	    			break;
	    		case ONE_TRACK:
	    			repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
	    			break;
	    		case ALL_TRACKS:
	    			repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
	    			break;
	    		default:
	    			repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
	    			break;
	    	}
    	}
    }
	
	/**
	 * Mirrors setPlaylistMode. The mode goes to the service, then to this activity's playlist and
	 * the indicator, and is stored under REPEAT_MODE in the same shared preferences file.
	 */
	private void setRepeatMode(RepeatMode mode, String toast) {
		
		// Store the mode on the service and the playlist
        
        if (this.audioService != null)
        	this.audioService.setRepeatMode(mode);
        
        if (this.playlist != null)
        	this.playlist.setRepeatMode(mode);
       
        // Apply the new mode to the indicator
        this.updateRepeatIndicator(mode);

        // Store the setting in preferences so that other open
        // players update
        SharedPreferences prefs = this.getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
        
		if (toast != null && toast.length() > 0)
			this.showToast(toast);
	}
	
	/**
	 * Null or empty text is ignored. Otherwise the single reused toast gets the new text and is
	 * shown again.
	 */
	private void showToast(String text) {
		
		if (text != null && text.length() > 0) {
			
	        if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        
	        if (this.toast != null) {
	        	this.toast.setText(text);
	        	this.toast.show();
	        }
		}
	}
	
	/**
	 * The pause button is shown only when the caller reports playing and the service's playlist
	 * has the same source as this one. The play button is shown in every other case, so another
	 * list playing in the service leaves this screen showing play.
	 */
	void updatePlayPauseButtons(boolean playing) {
		
		if (playing && this.isPlayingPlaylist())
			playing = true;
		else
			playing = false;
		
		// The buttons are looked up lazily and cached. Exactly one of the two is made visible.
		if (this.playButton == null)
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		
		if (this.playButton != null) {
			if (playing)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		
		if (this.pauseButton != null) {
			if (playing)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}
	
	// True when the cache service holds a downloaded copy of the uri
	static boolean isCached(Audio63341 activity, String uri) {
		return activity.cacheService != null && uri != null && uri.length() > 0
				&& new File(activity.cacheService.getPath(uri)).exists();
	}
	
	/**
	 * Requires the list adapter, because the item is fetched through getListAdapter. The track is
	 * made current on the playlist, the playlist is handed to the service, and a play intent with
	 * TRACK_INDEX is sent. When the service is not yet connected, the same intent is used to bind
	 * it; otherwise the seek bar is refreshed at once.
	 */
	void playTrack(int index) {
		
		// Get the item
		if (this.playlist != null)
			this.playlist.setCurrentIndex(index);
		
		AudioItem item = (AudioItem)this.getListAdapter().getItem(index);
        
        if (item != null && this.audioService != null) {
        	
        	// Kick off the service
        	this.audioService.setPlaylist(this.playlist);
        	this.audioService.prepare();
            	
        	// Tell the service to play the track
    		this.audioService.setPlayOnLoad(false);
        		
        	Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
    		playIntent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", index);
            this.startService(playIntent);
        	
        	// Reset any previous playing item and force
        	// the display to update
        	this.trackTitleView = null;
        	
        	// Get the music controls going
        	if (!this.serviceConnected) {
        		// Marked before bindService so onStart does not start a second bind before the
        		// connection callback runs.
        		this.serviceBinding = true;
                this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        	} else
        		this.updateSeekBar();
        }
	}
	
	// Hands the playlist to the service, keeping the service's current track where possible
	static void adoptPlaylist(Audio63341 activity, Playlist playlist) {
		
		if (activity.audioService != null && playlist != null) {
			
			Playlist playingList = activity.audioService.getPlaylist();
			if (playingList != null) {
				
				// If the service's list already equals this activity's playlist, the index is left
				// alone. If it comes from another source entirely, the method returns without
				// handing anything to the service.
				Playlist.prepareForMerge();
				if (!playingList.equalsPlaylist(activity.playlist)) {
					
					if (!playingList.isSameSourceAs(playlist))
						return;
					
					int index = playingList.getCurrentIndex();
					// The service's index is trusted only while it still points at the item the
					// service reports as current. Otherwise the item is searched for in the new
					// list, first as an item and then by uri, and -1 leaves the new list's index
					// unchanged. Example: the service plays an item that sits at index 5 in the
					// new list, so index 5 becomes current.
					if (index == -1 || !AudioItem.sameTrack(playingList.getItem(index), activity.audioService.getCurrentItem())) {
						AudioItem item = activity.audioService.getCurrentItem();
						if (item != null) {
							index = playlist.indexOfItem(item);
							if (index == -1)
								index = playlist.indexOfUri(item.getUri());
						} else
							index = -1;
					}
					if (playlist.hasIndex(index))
						playlist.setCurrentIndex(index);
				}
				// The new list inherits the service's player state before the service takes it
				// over.
				playlist.setPlayerState(activity.audioService.getPlayerState());
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.prepare();
		}
	}
		
	private void setTotalTime(String total) {
		
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		
		if (this.totalTimeView != null)
			this.totalTimeView.setText(total);
	}
	
	/**
	 * Maps the three RingtoneManager types to labels for the toasts. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		
		String name = null;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				name = this.getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = this.getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	
    /**
     * Looks the view up lazily and caches it until onStop drops it.
     */
    void setCurrentTime(String position) {
		
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			this.currentTimeView.setText(position);
	}
    
    /**
     * statusText keeps the text even when the view is absent. It is saved in onSaveInstanceState
     * and compared with the no_track text by Audio63341AudioServiceReceiver.
     */
    final void setTrackTitle(String text) {
    	
    	this.statusText = text;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			this.trackTitleView.setText(text);
	}
     
    /**
     * Builds a named, empty-handed playlist carrying the current play order and repeat mode, and
     * hands it to the manager through its static holder. It then sends EXPAND with the four
     * resource arrays and SAVE_AFTER_EXPANDING, and shows the refresh spinner until the manager
     * reports back. If the builder returns null, a toast is shown and the current list is simply
     * redrawn.
     */
    final void expandPlaylist() {
    	
    	// Ask the playlist manager to expand the playlist from the resources
		Intent intent = new Intent(
	    		"com.calnovex.adhan.Audio63341.PlaylistManager.action.EXPAND",
	    		null, this.getApplicationContext(), Audio63341_PlaylistManager.class);
	    	    	
		// Compile the playlist
		PlaylistBuilder builder = new PlaylistBuilder(this);
		Playlist newPlaylist = builder.setName("Audio63341/playlist_470087_503402_63341").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();  
		if (newPlaylist != null) {
			 
			// Hand the playlist to the manager service through its static holder
			Audio63341_PlaylistManager.setCurrentPlaylist(newPlaylist);
		
	    	// These are the same four arrays that onCreate uses for a non-expandable list and for
	    	// canLoadFromResources.
	    	intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63341_track_files);
	    	intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63341_track_titles);
	    	intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63341_track_descriptions);
	    	intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63341_track_types);
	    	intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63341_playlist.json");
	    	intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    	this.startService(intent);
	    	this.showRefreshProgress();
		} else {
			// Continue with the list as it is
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView view = this.getListView();
			this.refreshList(view);
		}
    }
     
    /**
     * The stored name is parsed with valueOf, which throws IllegalArgumentException for a name
     * that is not a RepeatMode. With nothing stored the default "OFF" applies. The playlist or
     * service fallback is reached only if getSharedPreferences returns null.
     */
    final RepeatMode getRepeatMode() {
		
		RepeatMode result = null;
		
		// Try the preferences first, then fall back to the
		// playlist, the service or the default
		SharedPreferences prefs = this.getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			result = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		
		if (result == null) {	
			if (this.playlist != null)
				result = this.playlist.getRepeatMode();
			else if (this.audioService != null)
				result = this.audioService.getRepeatMode();
			else
				result = RepeatMode.OFF;
		}
		return result;
	}
    
    /**
     * Works the same way as getRepeatMode: nothing stored gives SEQUENTIAL, and a stored name must
     * match a PlayOrder constant or valueOf throws.
     */
    final PlayOrder getPlaylistMode() {
		
		PlayOrder result = null;
		
		// Try the preferences first, then fall back to the
		// playlist, the service or the default
		SharedPreferences prefs = this.getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
			result = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
		
		if (result == null) {	
			if (this.playlist != null)
				result = this.playlist.getPlayOrder();
			else if (this.audioService != null)
				result = this.audioService.getPlayOrder();
			else
				result = PlayOrder.SEQUENTIAL;
		}
		return result;
	}
    
    /**
     * Stores the first visible row and that row's pixel offset from the top, along with the player
     * state and current track. These go in this activity's private preferences, separate from the
     * shared mode file. Example: row 3 scrolled halfway up a 60-pixel row stores 3 and -30. An
     * empty list stores 0 for the offset.
     */
    private void saveListPosition() {
    	// Save the position of the list
    	int index = getListView().getFirstVisiblePosition();
    
    	View view = getListView().getChildAt(0);
    	int top = (view == null) ? 0 : view.getTop();
    
    	SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putInt("listIndex", index);
    			editor.putInt("listTop", top);
    			
    			// Save the state and position
    			if (this.playlist != null) {
    				editor.putString("playerState", this.playlist.getPlayerState().name());
    				editor.putInt("currentTrack", this.playlist.getCurrentIndex());
    			}
    			
    			editor.commit();
    		}
    	}
    }
     
    /**
     * Compares sources, not object identity, so a reloaded copy of the same playlist still counts
     * as playing.
     */
    final boolean isPlayingPlaylist() {
    	return (this.audioService != null &&
    		this.playlist != null &&
    		this.playlist.isSameSourceAs(this.audioService.getPlaylist()));
    }  
 
	/**
	 * Does nothing until the current time view has been looked up, for example by setCurrentTime.
	 */
	static void startBlinking(Audio63341 activity) {
		
		if (activity.blinkTicker != null && activity.currentTimeView != null) {
			activity.blinkTicker.start();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}
 
	/**
	 * A missing TelephonyManager counts as capable. Only PHONE_TYPE_NONE rules telephony out.
	 */
	private boolean isPhoneCapable() {
		
		TelephonyManager telMgr =
			(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		
		// If reports unknown, assume it can (on a phone) to
		// be optimistic
		boolean phoneCapable = 
			telMgr == null ||
			telMgr.getPhoneType() !=
			TelephonyManager.PHONE_TYPE_NONE;
		
		return phoneCapable;
	}
   
    /**
     * Builds the share text in order of preference. First comes the service's current track name,
     * skipped when it equals the no_track text, with the uri appended when the item showsUri. Next
     * is the label of the playlist's current item. Last is the screen title wrapped in
     * listening_to.
     */
    private Intent buildShareIntent() {
		
		String text = "";
		
		if (this.audioService != null && this.audioService.isPrepared()) {
			
			String artistAndTitle = this.audioService.getCurrentTrackName();
			if (artistAndTitle != null && artistAndTitle.length() > 0) {
				String noTrack = this.getString(R.string.no_track);
				if (!artistAndTitle.equals(noTrack))
					text = this.getString(R.string.listening_to, artistAndTitle);
			}
			AudioItem item = this.audioService.getCurrentItem();
			if (item != null) {
				boolean showsUri = item.showsUri();
				if (showsUri) {
					if (text.length() > 0)
						text = text + " ";
					text = text + item.getUri();
				}
			}
			
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			
			text = this.buildTrackLabel(this.playlist.getCurrentItem());
		}
		
		if (text.length() == 0) {
			String title = ActionBarHelper.getTitleFor(this, this.themeMode);
			text = this.getString(R.string.listening_to, title);
		}
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
    
    /**
     * If the menu item is not there yet, the request is remembered in progressPending instead.
     */
    private void showRefreshProgress() {
		
		if (this.refreshMenuItem != null) {
			
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		
		} else
			this.progressPending = true;
    }
   
    /**
     * Sets the seek bar to 0 and the elapsed time to "0:00". The seek bar is looked up if it is
     * not cached.
     */
    static void resetProgress(Audio63341 activity) {
		
		if (activity.seekBar == null)
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		
		if (activity.seekBar != null)
			activity.seekBar.setProgress(0);
		
		activity.setCurrentTime("0:00");
	}
    
    /**
     * Clears progressPending too, so a later onCreateOptionsMenu does not show the spinner again.
     */
    final void hideRefreshProgress() {
		
		if (this.refreshMenuItem != null)
			this.refreshMenuItem.setActionView(null);
		this.progressPending = false;
    }
	
	/**
	 * Looks the seek bar up on every call. The bar is enabled only while the service plays this
	 * playlist; then the maximum is set to the duration, progress to the position, and both times
	 * are formatted. -1 from the service shows "0:00". While playing, progressRunnable is posted
	 * for one second later, and a fresh listener is attached on each call.
	 */
	final void updateSeekBar() {
		// Set the total and current time
		
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		
		if (this.seekBar != null) {
			
	        if (this.audioService != null && this.isPlayingPlaylist()) {
	        	
	        	this.seekBar.setEnabled(true);
	        	
	        	if (this.audioService.isPrepared()) {
	        		
	        		// The max is the duration reported by the service
	        		this.seekBar.setMax(this.audioService.getDuration());
	        		
	        		// Title
	        		if (this.trackTitleView == null)
	        			this.setTrackTitle(this.audioService.getCurrentTrackName());
	        		
	        		// Set the current position of the service as the progress
	        		// of the seek bar and display the elapsed time
	        		
	        		int position = this.audioService.getPosition();
	        		if (position != -1) {
	        			this.seekBar.setProgress(position);
	        			String text =
	        				TimeFormat.format(position);
	        			this.setCurrentTime(text);
	            	} else {
	            		// Unknown
	            		this.seekBar.setProgress(0);
	            		this.setCurrentTime("0:00");
	            	}
	        		
	        		// Set total time
	        		
	        		int duration = this.audioService.getDuration();
	        		if (duration != -1)
	        			this.setTotalTime(TimeFormat.format(duration));
		        	else
		        		// Unknown
		        		this.setTotalTime("0:00");
	        		        
	        		// Resume ticking progress if playing
	        		if (this.audioService.isPlaying())
		           		this.seekBar.postDelayed(this.progressRunnable, 1000);
	        	
	        	} else {
	        		
	        		// Reset the display
	        		this.seekBar.setProgress(0);
	        	}
	        	
	        	// Attach a new listener to pass events through
	        	this.seekBar.setOnSeekBarChangeListener(new Audio63341SeekBarListener(this));
	        	this.updatePlayPauseButtons(this.audioService.isPlaying());
	        	
	        } else {
	        		this.seekBar.setEnabled(false);
	        }
		}
    }
    
    /**
     * The manager receives the playlist through its static holder before the SAVE intent is sent,
     * so the holder must be set first.
     */
    final void savePlaylist() {
		
    	// Ask the playlist manager to store the playlist in the JSON file
		Intent intent = new Intent(
				"com.calnovex.adhan.Audio63341.PlaylistManager.action.SAVE",
	    		null, this, Audio63341_PlaylistManager.class);
		
    	intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63341_playlist.json");
    	Audio63341_PlaylistManager.setCurrentPlaylist(this.playlist);
    	this.startService(intent);
    }
	
	/**
	 * The elapsed time is made visible again whatever state the blink left it in.
	 */
	static void stopBlinking(Audio63341 activity) {
		
		if (activity.blinkTicker != null)
			activity.blinkTicker.stop();
		if (activity.currentTimeView != null)
			activity.currentTimeView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Redraws both indicators from the stored modes, not from the playlist objects.
	 */
	static void refreshModes(Audio63341 activity) {
		
		activity.updateShuffleIndicator(activity.getPlaylistMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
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
		
		if (v != null) {
						
			int id = v.getId();
			// Play hands this playlist to the service and sends the current index, or 0 when there
			// is no playlist, so each press reloads that track.
			if (id == R.id.play) {

	        	if (this.audioService != null) {
	        	
		        	// Kick off the service
        			this.audioService.setPlaylist(this.playlist);
	            	this.audioService.prepare(); 
	            	
	            	Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
	            	
	            	// Load the current track each time play is clicked
	            	int currentTrack = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
	    			intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", currentTrack);
				
	            	// Set the player type
	            	intent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
	            	this.startService(intent);
	        	}
				
	        } else if (id == R.id.pause) {	        	
	            	
	            if (this.audioService != null) {
	        		Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
	        		this.startService(intent);
	        	}
	            
	        } else if (id == R.id.stop) {
	        		
	            if (this.audioService != null) {
	            	Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
			    	this.startService(intent);
	            }
	    			
	        } else if (id == R.id.prev) {
	        		
	        	// Previous and next go to the service only while it plays this list. Otherwise the
	        	// playlist's index moves locally and the list is redrawn to show the new current
	        	// row.
	        	if (this.isPlayingPlaylist()) {
	        		// The service is playing the current list
	            	
			    	Intent goBackIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
			    	this.startService(goBackIntent);
			    	
	        	} else if (this.playlist != null) {
			    
	        		// Stopped, so just move backward in the list
	                this.playlist.previous();
		    		
		    		BaseAdapter list = ((BaseAdapter)this.getListAdapter());
		    		if (list != null)
		    			list.notifyDataSetChanged();
			    
		        } else
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            
	        } else if (id == R.id.next) {
	        	
	            if (this.isPlayingPlaylist()) {
	        		
	        		// The service is playing the current list
			    	Intent goForwardIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
			    	this.startService(goForwardIntent);
			    	
	        	} else if (this.playlist != null) {
	        		// Stopped, so just move forward in the list
		    		this.playlist.advance(TrackAdvanceReason.MANUAL);
		    		
		    		BaseAdapter list = ((BaseAdapter)this.getListAdapter());
		    		if (list != null)
		    			list.notifyDataSetChanged();
			    
		        } else
		        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            
	        } else if (id == R.id.indicator_shuffle_box) {
	        		
	        	// Shuffle toggles between the two orders; any order that is not SEQUENTIAL is
	        	// switched to SEQUENTIAL.
	        	PlayOrder mode = this.getPlaylistMode();
				if (mode == PlayOrder.SEQUENTIAL)
					this.setPlaylistMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));	
				else
					this.setPlaylistMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
	        		
	        } else if (id == R.id.indicator_repeat_box) {
				
	           	// Repeat cycles through OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF,
	           	// with a toast for each step.
	           	RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case OFF:
						this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
	        }
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		
		boolean consumed = false;
		
		// onCreateContextMenu stores the list position as the item id, so listOffset is added here
		// to get the playlist index. An id of -1 and unknown groups go to the superclass. Every
		// group handled below reports the item as consumed.
		int index = item.getItemId();
		if (index != -1) {
			
			index = this.listOffset + index;
		
			switch (item.getGroupId()) {
			
			case CONTEXT_TRACK_INFO:
				if (this.playlist != null) {
						
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						// The loader is picked and started when the waiting dialog is prepared in
						// onPrepareDialog, not here.
						this.pendingTrack = audioItem;
						this.showDialog(WAITING_FOR_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_SET_AS_RINGTONE:
				if (this.ringtoneEnabled) {
					this.setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case CONTEXT_SET_AS_NOTIFICATION_SOUND:
				if (this.notificationEnabled) {
					this.setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case CONTEXT_SET_AS_ALARM_SOUND:
				if (this.alarmEnabled) {
					this.setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case CONTEXT_SHARE:
				if (this.shareEnabled) {
				
					// Share dialog
					Intent intent = null;
					
					if (this.playlist != null) {
						
						AudioItem item2 = this.playlist.getItem(index);
						if (item2 != null) {
						
							// An item with neither title nor uri gives an empty label, so the
							// screen title is shared instead.
							String text = this.buildTrackLabel(item2);
							if (text.length() == 0) {
								String title = ActionBarHelper.getTitleFor(this, this.themeMode);
								text = this.getString(R.string.listening_to, title);
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					
					if (intent != null)
						this.startActivity(intent);
				}	
				break;
			case CONTEXT_CACHE_AND_PLAY:					
				if (this.playlist != null) {
					
					AudioItem from = this.playlist.getItem(index);
					// Only cacheable items that are not streams are downloaded. The bound cache
					// service is used when present; otherwise a DOWNLOAD intent starts it. This
					// case passes true where CONTEXT_CACHE passes false, both to requestDownload
					// and as AUTOPLAY.
					if (from != null && from.isCacheable() && !from.getSource().isStreaming()) {
						
						if (this.cacheService != null) {
							this.cacheService.requestDownload(from.getUri(), false, true);
							
						} else {
							// Start the service to transfer the file
							Intent intent = new Intent(
									"com.calnovex.adhan.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.calnovex.adhan.extra.FROM_URI", from.getUri());
							intent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", true);
							this.startService(intent);
						}
					}
				}
				break;				
			case CONTEXT_CACHE:
				if (this.playlist != null) {
					
					AudioItem from = this.playlist.getItem(index);
					if (from != null && from.isCacheable() && !from.getSource().isStreaming()) {
						
						if (this.cacheService != null)
							this.cacheService.requestDownload(from.getUri(), false, false);
						else {
							// Start the service to transfer the file
							Intent intent = new Intent(
								"com.calnovex.adhan.AudioCache.action.DOWNLOAD",
								null, this.getApplicationContext(), AudioCacheService.class);
			
							intent.putExtra("com.calnovex.adhan.extra.FROM_URI", from.getUri());
							intent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			case CONTEXT_STOP_DOWNLOAD:
				if (this.playlist != null && this.cacheService != null) {
					
					AudioItem item2a = this.playlist.getItem(index);
					if (item2a != null) {
						this.cacheService.cancelDownload(item2a.getUri());
					}
				}
				break;
			case CONTEXT_PLAY:
					this.playTrack(index);
					break;	
			case CONTEXT_PLAY_TRACK:
					this.playTrack(index);
					break;
			case CONTEXT_PAUSE:
				if (this.audioService != null && this.playlist != null) {
					                   
		            // Only when the selected item is the one playing
		            if (this.playlist.isSameSourceAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            	                    	
		            	this.audioService.prepare();
		                this.audioService.setPlayOnLoad(false);
		            	        			    	           	    	        	    	
		            	Intent pauseIntent = new Intent(
		            			this.audioService.getPauseAction(),
		            			null,
		            			this,
		            			this.audioService.getClass());
		            	       	
		    	    	this.startService(pauseIntent);
		            }
				}
				break;
				
			case CONTEXT_STOP:
				if (this.audioService != null && this.playlist != null) {
	            	// Only when the selected item is the one playing
	                if (this.playlist.isSameSourceAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
            	                    	
	                	this.audioService.prepare();
	                    this.audioService.setPlayOnLoad(false);
	                	
			    	    Intent stopIntent = new Intent(
			    	    		this.audioService.getStopAction(),
			    	    		null,
			    	    		this,
			    	    		this.audioService.getClass());
			    	    	
			    	    this.startService(stopIntent);
	                }
				}
				break;
					
			case CONTEXT_RESET_POSITION:
				{
					// reset stays false when nothing changed, so the list is redrawn only after a
					// seek or a cache progress update. For the playing track, both the player
					// position and the cache progress are set to 0. For any other row, only the
					// cache progress changes, which needs the cache service.
					boolean reset = false;
					if (this.audioService != null && this.playlist != null) {
	                    
	                    boolean isSamePlaylist = this.playlist.isSameSourceAs(this.audioService.getPlaylist());
	                    if (isSamePlaylist && this.playlist.isCurrentIndex(index)) {
			                    	
	                    	this.audioService.prepare();
	                        this.audioService.setPlayOnLoad(false);
			                    	
	                        // Reset for playing again                    	
			            	this.audioService.seekTo(0);
			            	
	                        // Pass this to the cache manager so that the track info
	    					// can be updated as well
	    	               	if (this.cacheService != null) {
	                    		this.cacheService.setProgress(this.playlist.getItemUrl(index), 0);
	    	               	}
		                    	
	                        reset = true;	                  
	                    
	                    } else {
	                    	
	                    	// Some other item is selected, so pass this to the cache
	                    	// manager so that the track info can be updated as well
			               	if (this.cacheService != null) {
                    			this.cacheService.setProgress(this.playlist.getItemUrl(index), 0);
                    			reset = true;
			               	}
	                    }
		                    
	                    if (reset) {
			            	BaseAdapter list = ((BaseAdapter)this.getListAdapter());
			        		if (list != null) {
			        			list.notifyDataSetChanged();
			                }
	                    }
					}
				}
				break;
					
			case CONTEXT_DELETE_FROM_CACHE:
				if (this.playlist != null) {
					
					AudioItem audioItem = this.playlist.getItem(index);
					if (audioItem != null) {
						
						// With no bound cache service, a DELETE intent starts the service to
						// remove the file.
						if (this.cacheService != null) {
							this.cacheService.deleteCached(audioItem.getUri());
						
						} else {
							// Start the service to delete the file
							Intent intent = new Intent(
									"com.calnovex.adhan.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
											
							intent.putExtra("com.calnovex.adhan.extra.FROM_URI", audioItem.getUri());
							this.startService(intent);
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
		}
			consumed = true;
		} else
			consumed = super.onContextItemSelected(item);
		
		return consumed;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
    	
        this.setContentView(R.layout.audio_list);
        
        // Inflate the music controls
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
        	stub.setLayoutResource(R.layout.music_controls);
        	// With View.NO_ID, the inflated view keeps the id given in the music_controls
        	// layout.
        	stub.setInflatedId(View.NO_ID);
        	View view = stub.inflate();
        	if (view == null)
        		stub.setVisibility(View.GONE);
        	else {
        		TextView trackTitle =
        			(TextView)view.findViewById(R.id.track_title);
            	if (trackTitle != null) {
            		// If Color.parseColor rejects the color, the title keeps its default color.
            		try {
			            int color = Color.parseColor("#bebebe");
            			trackTitle.setTextColor(color);
            		} catch (IllegalArgumentException e) {}
            	}
            }
        }
          
        if (this.playButton == null)
        	this.playButton = (ImageButton)this.findViewById(R.id.play);
        if (this.playButton != null) {
        	this.playButton.setOnClickListener(this);
        }
        
        if (this.pauseButton == null)
        	this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
        	this.pauseButton.setOnClickListener(this);
        }
        
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
        	prevButton.setOnClickListener(this);
        }
        
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
        	nextButton.setOnClickListener(this);
        }
              
        View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
        	shuffleBox.setOnClickListener(this);
        }
        
        View repeatBox = this.findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
        	repeatBox.setOnClickListener(this);
        }
               
        // themeMode is resolved before the action bar is configured, because applyTheme reads it.
        if (this.themeMode == -1)
    		this.themeMode = ActionBarHelper.getThemeIndexFor(this);
        
        // Set up the action bar
        ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.configureBar(actionBar, false, Audio63341.homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, actionBar, this.themeMode);
		}
		
		ListView listView = this.getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		this.registerForContextMenu(listView);
		
    	// Set the background images
		this.backgroundImage =
			(ImageView)this.findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.loadInto(this.backgroundImage, this.getResources(), R.drawable.audio63341_background_image);
		}
		
		View v = this.findViewById(R.id.background_frosting);
		if (v != null) {
			// ARGB color: alpha 0x7f, about half opaque, over gray 0x333333.
			v.setBackgroundColor(0x7f333333);
		}
  		
		boolean gettingTrackInfo = false;
		
		if (savedInstanceState != null) {
			
			this.showingTrackInfo =
				savedInstanceState.getBoolean("ShowingTrackInfo");
			
			// Track info may still have been loading when the state was saved
			this.pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// Either flag counts as track info in progress. It lowers the maximum playlist age
			// passed to loadPlaylist below.
			gettingTrackInfo = this.pendingTrack != null || this.showingTrackInfo;
			
			this.trackInfoTitle =
				savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum =
				savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist =
				savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear =
				savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast =
				savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription =
				savedInstanceState.getString("TrackInfoDescription");
			
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			this.statusText =
				savedInstanceState.getString("StatusText");
			// Restoring the title also fills statusText again through setTrackTitle.
			if (this.statusText != null)
				this.setTrackTitle(this.statusText);
			
			this.progressPending =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Cleared on every create; nothing below starts an initial play.
		this.pendingInitialSync = false;
        
        // When the manager is idle, this screen decides how to get its list. An expandable list is
        // loaded from JSON and arrives by broadcast. Otherwise it is built from the resource
        // arrays and shown at once. While the manager is busy its broadcast will deliver the list,
        // so only the flags are set on a fresh start and the spinner is shown if it is expanding.
        if (!Audio63341_PlaylistManager.isLoadingOrExpanding(this)) {
        
	        this.playlistExpandable =
	            Playlist.canLoadFromResources(this, R.array.Audio63341_track_types, R.array.Audio63341_track_files);    
	        if (this.playlistExpandable) {
	        	
	        	// Load the stored playlist; accept one up to a day old unless track info is being restored
	        	this.needRefreshAction = true;
	        	// Example: a normal start passes 86400000 ms (24 hours); a start with track info
	        	// pending passes 0.
	        	this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
	        	
	        } else {
	        	
			    this.playlist = new PlaylistBuilder(this).setName("Audio63341/playlist_470087_503402_63341").setResources(this, R.array.Audio63341_track_files, R.array.Audio63341_track_titles, R.array.Audio63341_track_descriptions, R.array.Audio63341_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(this.getPlaylistMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
			    this.refreshList(listView);
		    }
        } else {
        	if (savedInstanceState == null) {
	             this.playlistExpandable =
	                    Playlist.canLoadFromResources(this, R.array.Audio63341_track_types, R.array.Audio63341_track_files);
	    		 this.needRefreshAction = this.playlistExpandable;
        	}
	    	 
	    	if (Audio63341_PlaylistManager.isExpanding(this))
	    		this.showRefreshProgress();
        }
	    					
		// Volume keys control the music stream
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityLifecycle.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
		
		ScreenHelper.configure(this);
		// Records the current rotation after the screen helper has configured the window.
		WindowManager winManager = (WindowManager)this.getSystemService(WINDOW_SERVICE);
		Display disp = winManager.getDefaultDisplay();
		if (disp != null)
			this.displayRotation = disp.getRotation();
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Entries are added only for a position that maps to a playlist index. Each entry's item
		// id is info.position, not the index, because onContextItemSelected adds listOffset again.
		int index = info.position + this.listOffset;
		
		if (this.playlist != null && this.playlist.hasIndex(index)) { 
			
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// The track info entry needs a real item, so a null item gets only the generic
				// header.
				menu.add(CONTEXT_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		
			if (this.ringtoneEnabled)
			{
				// The ringtone entry also requires telephony, matching the check in setAsRingtone.
				boolean isPhoneCapable = this.isPhoneCapable();
				if (isPhoneCapable)
					menu.add(CONTEXT_SET_AS_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			}
		
			if (this.notificationEnabled)
				menu.add(CONTEXT_SET_AS_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
			
			if (this.alarmEnabled)
				menu.add(CONTEXT_SET_AS_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
			
			if (this.shareEnabled)
				menu.add(CONTEXT_SHARE, info.position, 0, R.string.audio_context_menu_share);
		}
	}
    
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		
		switch (id) {
			
			case ABOUT_DIALOG:
				dialog = AboutDialogs.createAboutDialog(this);
				break;
				
			// A new view is inflated each time the dialog is created and kept in trackInfoView,
			// where onPrepareDialog fills it and onSaveInstanceState reads its scroll.
			case TRACK_INFO_DIALOG:
				{
				
				// Build the view
				this.trackInfoView =
					LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				AlertDialog.Builder builder =
					new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new Audio63341ClickDismissListener(this)).setOnCancelListener(new Audio63341CancelDismissListener(this));
							
				dialog = builder.create();
				}
				break;
				
			case WAITING_FOR_TRACK_INFO:
				{ 
					// Cancelling the waiting dialog goes to Audio63341CancelTaskListener.
					ProgressDialog dlg = new ProgressDialog(this);
					dialog = dlg;
					dlg.setMessage(this.getString(R.string.getting_track_info));
					dlg.setIndeterminate(true);
					dlg.setOnCancelListener(new Audio63341CancelTaskListener(this));
				}
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
			
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
				
		// The share intent is built once, when the menu is created, so it reflects the track
		// current at that moment.
		if (this.shareActionEnabled) {
			
			// Create the share intent
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				
				ShareActionProvider shareActionProvider =
					(ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");			
					shareActionProvider.setShareIntent(this.buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only for an expandable playlist. A spinner requested earlier is
		// applied now that the item exists.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {	    
		
		ActivityLifecycle.onDestroy(this);
		super.onDestroy();
		
    	// Runs after super.onDestroy. The running info task is cancelled and references are
    	// dropped, and the background drawable is released so the image is not held after the
    	// activity goes.
    	if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
    	
    	this.pendingTrack = null;
    	this.audioService = null;
    	
    	if (this.backgroundImage != null) {
    		this.backgroundImage.setImageDrawable(null);
    		this.backgroundImage.setBackgroundDrawable(null);
    		this.backgroundImage = null;
    	}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// Account for any rows before the playlist items
        int index = this.listOffset + position;
        // Negative indices, possible with a nonzero listOffset, are ignored. The row click still
        // goes to the superclass.
        if (index >= 0)
        	this.playTrack(index);
        
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean consumed = false;
		
		switch (item.getItemId()) {
			
			// Handle item selection
			case R.id.stop:	
				// The menu stop sends the service the same stop action as the stop button.
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				consumed = true;
				break;
			case R.id.refresh:
				// Save the list position and expand the playlist
				this.saveListPosition();
				this.expandPlaylist();
				consumed = true;
				break;
			case R.id.share:
				Intent shareIntent = this.buildShareIntent();
		   		this.startActivity(shareIntent);
				consumed = true;
				break;
			case R.id.shuffle_mode_on:
				// The shuffle entries leave consumed false, so after the mode is set the item is
				// still offered to ActionBarHelper and the superclass.
				this.setPlaylistMode(PlayOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(PlayOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes from the menu need a playlist; without one they fall through
				// unconsumed.
				if (this.playlist != null) {
			    		
					this.setRepeatMode(RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					
					this.setRepeatMode(RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					
					this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			default:
				break;
		}
		
		// Items not handled above go first to ActionBarHelper and then to the superclass.
		if (!consumed)
			consumed = (ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item));
    		
		return consumed;
	}
	
	@Override
	protected void onPause() {
    	    		
        ActivityLifecycle.onPause(this);
        super.onPause();
        
    	// Saved on every pause so that refreshList can put the list back where it was.
    	this.saveListPosition();
    	this.retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			// The dialog is filled only while showingTrackInfo is set. A missing title shows
			// track_has_no_title, and every other section, with its heading and divider, is hidden
			// when its value is empty.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView tv = null;
				
				tv = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
						tv.setText(this.trackInfoTitle);
					else
						tv.setText(this.getString(R.string.track_has_no_title));
				}				
				
				// Artist
				View artistHeadingView = this.trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = this.trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {					
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(this.trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {								
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				// Album				
				View albumHeadingView = this.trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = this.trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {					
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(this.trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {								
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				// Year				
				View yearHeadingView = this.trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = this.trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {					
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(this.trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {								
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				// Shoutcast				
				View shoutcastHeadingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {					
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(this.trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {								
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
				
				// Description				
				View descriptionHeadingView = this.trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = this.trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {					
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(this.trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						
						ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll runnable is posted so it runs after the dialog's views
							// have been laid out.
							scrollView.post(new Audio63341ScrollRunnable(this, scrollView));
						}
					}
				} else {								
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		} else if (id == WAITING_FOR_TRACK_INFO) {
				
			// Streams use TrackInfoLoader, bundled assets use MetadataLoaderTask, and any other
			// item uses FileInfoTask. Each task is kept in trackInfoTask so onDestroy can cancel it.
			// A null pendingTrack posts an error toast instead.
			AudioItem item = this.pendingTrack;
			if (item != null) {
				
				if (item.getSource().isStreaming()) {
					
					MetadataCallback callback = new MetadataCallback(this, item);
					TrackInfoLoader task =
						new TrackInfoLoader(callback);
					this.trackInfoTask = task;
					task.execute(item.getUri());
					
				} else {
					
					InfoCallback callback = new InfoCallback(this, item);
					
					if (item.isAsset()) {
						
						// Read the info from the bundled asset
						MetadataLoaderTask task = new MetadataLoaderTask(callback);
						this.trackInfoTask = task;
						try {
							String filePath = item.getUri();
							// A dialog restored while the playlist loads again has no playlist yet;
							// its folder is the name the playlist is built with.
							String folderPath = this.playlist != null ? this.playlist.getFolder() : "Audio63341/playlist_470087_503402_63341";
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3", while a
							// null or empty folder opens "a.mp3".
							String assetPath = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + filePath : filePath;
							task.execute(this.getAssets().openFd(assetPath));
						} catch (IOException e) {
							// When the asset cannot be opened, the request is dropped and
							// ShowTrackDialogRunnable is posted with the item instead of waiting
							// on a task.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrack = null;
							if (this.handler != null)
								this.handler.post(new ShowTrackDialogRunnable(this, item));
						}
					} else {
						FileInfoTask task = new FileInfoTask(callback);
						this.trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
				
			} else {
				if (this.handler != null)
					this.handler.post(new ErrorToastRunnable(this));
			}
		}
	}
	
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		MenuItem shuffleMenu = null;
		MenuItem repeatMenu = null;
		MenuItem modeMenu = null;
		
		// Check the items matching the current modes
		
		boolean result = false;
		
		// Checks the submenu entries matching the stored modes each time the menu is shown. Any
		// mode other than SEQUENTIAL checks the shuffle-on entry.
		shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null) {
			
			SubMenu subMenu = shuffleMenu.getSubMenu();
			if (subMenu != null) {
				
				MenuItem modeItem =
					subMenu.findItem(this.getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		
		repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null) {
			
			SubMenu subMenu = repeatMenu.getSubMenu();
			if (subMenu != null) {
				
				int id;
				RepeatMode mode = this.getRepeatMode();
				
				// Unknown repeat modes check the off entry.
				switch (mode) {						
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				
				modeMenu = subMenu.findItem(id);
				if (modeMenu != null)
					modeMenu.setChecked(true);
			}
		}
		
		result = super.onPrepareOptionsMenu(menu);
			
		return result;
	}
    
	@Override
	protected void onRestart() {
		
		super.onRestart();		
		// Reload or expand the playlist depending on what the manager last did
		if (this.playlistExpandable) {
    		
    		ActivityLifecycle.onRestart();
    		
    		// An EXPANDED status expands the list again, and SAVED reloads it with a one-day age
    		// limit. Any other status leaves the current list in place.
    		PlaylistStatus status = Audio63341_PlaylistManager.readStatus(this);
    		
    		if (status == PlaylistStatus.EXPANDED) {
    	    	this.expandPlaylist();
    	    	
    		} else if (status == PlaylistStatus.SAVED) {
        	    // 24 * 60 * 60 * 1000 = 86400000, which fits in an int before it is widened to
        	    // long.
        	    long oneDay = 24 * 60 * 60 * 1000;
    	    	this.loadPlaylist(oneDay);
    	    }	    	 
    	}
    }
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
    	
		super.onRestoreInstanceState(state);
		
		// Restore the position of the list in onResume
    	this.listState = state.getParcelable("listState");
    }
	
	@Override
	protected void onResume() {
    		
			super.onResume();
			
			// Restore the position of the list
	    	if (this.listState != null) {
	    		// The state is applied once and then cleared, so later resumes keep the user's
	    		// scroll.
	    		this.getListView().onRestoreInstanceState(this.listState);
	    		this.listState = null;
	    	}
	    	
	    	ActivityLifecycle.onResume(this);	
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		
		// Marks that the activity is going through a configuration change; onPause clears the
		// flag.
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		
		super.onSaveInstanceState(bundle);
		
		// Save the position of the list
		this.listState = this.getListView().onSaveInstanceState();
		bundle.putParcelable("listState", this.listState);
		
		// The pending item is written only when present. On restore a null item, together with
		// ShowingTrackInfo, decides whether the playlist is loaded with a zero age limit.
		if (this.pendingTrack != null)
			bundle.putParcelable("GettingTrackInfo", this.pendingTrack);
		
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		
		if (this.showingTrackInfo && this.trackInfoView != null) {	
			
	    	View view = this.trackInfoView.findViewById(R.id.scrollview);
	    	if (view != null) {
	    		
	    		this.trackInfoScrollY = view.getScrollY();
		    	bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
	    	}
		}		
		bundle.putString("TrackInfoTitle", this.trackInfoTitle);
		bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		bundle.putString("TrackInfoArtist", this.trackInfoArtist);
		bundle.putString("TrackInfoYear", this.trackInfoYear);
		bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", this.trackInfoDescription);
		
		bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onStart() {
    	
    	super.onStart();
    	
    	ActivityLifecycle.onStart(this);
    	
    	// Preferences and theme are re-read on every start, because another screen may have
    	// changed them while this one was stopped.
    	ActionBarHelper.refreshTheme(this.getSupportActionBar(), this.themeMode);
        this.playbackSource = PodcastPreferences.getPlaybackSource(this);

    	// Kick off the service and connect
    	if (!this.serviceConnected && !this.serviceBinding) {
    		this.serviceBinding = true;
            Intent runIntent = new Intent("com.calnovex.adhan.audio.action.START", null, this, AudioService.class);
    	    runIntent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
            this.bindService(runIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
    	}
    	
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, which keeps registration and removal paired.
        if (this.audioReceiver == null) {
        	
        	IntentFilter filter = new IntentFilter("com.calnovex.adhan.broadcast.STATE_CHANGED");
            filter.addAction("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calnovex.adhan.broadcast.POSITION_CHANGED");
        	filter.addAction("com.calnovex.adhan.broadcast.TRACK_CHANGED");
        	filter.addAction("com.calnovex.adhan.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	
        	this.audioReceiver = new Audio63341AudioServiceReceiver(this);
        	if (this.audioReceiver != null)
        		this.registerReceiver(this.audioReceiver, filter);
        }
        
    	if (this.ringtoneReceiver == null) {
    	    
    		IntentFilter filter = new IntentFilter("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.calnovex.adhan.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
    		this.ringtoneReceiver = new Audio63341SetRingtoneReceiver(this);
    		if (this.ringtoneReceiver != null) 
    			this.registerReceiver(this.ringtoneReceiver, filter);
    	}
    	
    	if (this.playlistReceiver == null) {
    	    
    		IntentFilter filter = new IntentFilter("com.calnovex.adhan.Audio63341.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		filter.addAction("com.calnovex.adhan.Audio63341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		filter.addAction("com.calnovex.adhan.Audio63341.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		filter.addAction("com.calnovex.adhan.Audio63341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		filter.addAction("com.calnovex.adhan.Audio63341.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	
    		this.playlistReceiver = new Audio63341PlaylistManagerReceiver(this);
    		if (this.playlistReceiver != null)
    			this.registerReceiver(this.playlistReceiver, filter);
    	}
    	
    	// Start the display
		this.updateSeekBar();
    }
	
	@Override
	protected void onStop() {
    	
    	super.onStop();	
    	
    	// The list is saved only when it is expandable and the manager is not already saving or
    	// expanding it.
    	if (this.playlistExpandable && !Audio63341_PlaylistManager.isSavingOrExpanding(this))
    		this.savePlaylist();
    	
    	if (this.loadTask != null) {
	    	this.loadTask.cancel(true);
	    	this.loadTask = null;
    	}
    	
    	// Unbinds only when a bind was made or is pending, then clears both flags so the next
    	// onStart binds again.
    	if (this.serviceConnected || this.serviceBinding) {
        	this.unbindService(this.audioConnection);
        	this.serviceConnected = false;
        	this.serviceBinding = false;
        }
        
    	if (this.audioReceiver != null) {
    		this.unregisterReceiver(this.audioReceiver);
    		this.audioReceiver = null;
    	}
    	
    	if (this.ringtoneReceiver != null) {
    		this.unregisterReceiver(this.ringtoneReceiver);
    		this.ringtoneReceiver = null;
    	}
    	
    	if (this.playlistReceiver != null) {
    		this.unregisterReceiver(this.playlistReceiver);
    		this.playlistReceiver = null;
    	}
    	
    	// Drop the cached views so that they are looked up again on the next start
		this.trackTitleView = null;
		this.seekBar = null;
		
		// Removes any refresh spinner and clears the pending flag, so a new start does not resume
		// it.
		this.hideRefreshProgress();
		
		ActivityLifecycle.onStop(this);
    }
	
	@Override
	protected void onUserLeaveHint() {
	}
}
