/*
 * Shows a playlist in a list and drives a separately running AudioService through intents and a
 * bound connection. It mirrors playback in a seek bar, time texts, play/pause buttons and
 * shuffle/repeat indicators. The playlist is either built directly from resource arrays or, when
 * those arrays can be loaded from resources, obtained through a playlist manager service that
 * loads, expands and saves a JSON file and answers with broadcasts. onStart binds the audio
 * service and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so each start is paired with exactly one stop. Shuffle and repeat modes live in a shared
 * preferences file that is read back whenever a menu or indicator needs them. Context menu entries
 * set a track as a ringtone, share it, show its information in a dialog filled by background
 * tasks, or manage its cached copy.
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

/**
* Activity that shows a playlist together with player controls.
*/
public class Audio63347 extends SherlockListActivity implements View.OnClickListener {
	
    /**
     * Static, so one value is shared by every instance of this activity and survives the activity
     * being recreated within the same process.
     */
    static boolean selectTrackOnConnect = true;

    /**
     * Static helper consulted once in onCreate to decide whether the action bar home icon acts as
     * up navigation for the "classic" style.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

	/**
	 * Each of the three receivers is created and registered in onStart only when null, and
	 * unregistered and set back to null in onStop, so none is ever registered twice.
	 */
	private Audio63347AudioServiceReceiver serviceReceiver;
	
	private Audio63347SetRingtoneReceiver ringtoneReceiver;
	
	/**
	 * Cancelled and cleared in onStop so it cannot outlive the visible activity.
	 */
	private Audio63347CacheRefreshTask cacheRefreshTask;
    
    private Audio63347PlaylistManagerReceiver playlistReceiver;
    
    /**
     * -1 means not yet resolved; onCreate fills it from ActionBarHelper once, and it then picks
     * the action bar theme and the fallback title used in share texts.
     */
    int themeStyle = -1;
    
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackSource sourceType = PlaybackSource.STREAM;
    
    /**
     * Set in onRetainNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    
    /**
     * Holds the list's scroll state between onRestoreInstanceState and onResume, which applies it
     * once and clears it.
     */
    private Parcelable listState;

    /**
     * The playlist shown in the list; it stays null while the playlist manager is still loading,
     * so nearly every use checks it first.
     */
    Playlist playlist;
    
    private Toast toast = null;
    
    /**
     * Only holds the refresh item when needRefreshAction is set; otherwise it is null and progress
     * requests are deferred through progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * Saved under "StartProgressWhenActionReady" so a pending spinner survives recreation until
     * the menu exists.
     */
    private boolean progressPending;

    /**
     * True when the playlist goes through the playlist manager; it decides whether the refresh
     * item stays in the options menu.
     */
    private boolean needRefreshAction;
    
    /**
     * Whether the playlist can be loaded from resources through the playlist manager; it drives
     * the load in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /** Item being queried for information. */
    AudioItem pendingTrack;
    CancellableTask playlistLoadTask;
    
    /** Inflated view of the track information dialog. */
    private View trackInfoView;
    
    /**
     * Vertical scroll of the track info dialog; saved in onSaveInstanceState while the dialog is
     * showing and read back in onCreate, defaulting to 0.
     */
    int trackInfoScrollY;

    /**
     * Added to every list position to get a playlist index in the click and context menu handlers;
     * with 0, list row 4 is playlist item 4.
     */
    private int listOffset;
    
    /** Flag to signal that playback should be synchronized with the playlist once it is shown. */
    boolean needsPlaylistSync;

    /**
     * Loaded in onCreate; onDestroy clears both its drawables and the field so the view no longer
     * holds the image.
     */
    private ImageView backgroundImage;

	/**
	 * Cleared in onDestroy; the code here checks it for null before use, either directly or
	 * through isPlayingPlaylist.
	 */
	AudioService audioService;

	boolean cacheServiceConnected;

	/**
	 * When this is null, the cache actions in the context menu fall back to sending DOWNLOAD or
	 * DELETE intents to AudioCacheService; cancelling a download has no such fallback.
	 */
	AudioCacheService audioCacheService;

	/**
	 * Looked up lazily by setCurrentTimeText; stopBlinking forces it visible.
	 */
	TextView currentTimeText;
	
	private TextView totalTimeText;

	private TextView trackTitleView;

	/**
	 * Looked up again on every updateSeekBar and set to null in onStop.
	 */
	SeekBar seekBar;

	/**
	 * The play and pause buttons are looked up lazily, and updatePlayPauseButtons always leaves
	 * exactly one of them visible.
	 */
	private ImageButton playButton;

	private ImageButton pauseButton;

    /** Text shown in the track title view as current status. */
    String statusText;
	
	/** Tracks whether the activity is connected to the player service. */
	boolean serviceConnected = false;

	/** Flag indicates service bind is in process. */
	private boolean serviceBindRequested = false;

	/** Enables the context menu option for setting an item as the device ringtone. */
    private boolean ringtoneMenuEnabled = true;

	/** Enables the context menu option for setting an item as the device notification sound. */
    private boolean notificationMenuEnabled = true;

	/** Enables the context menu option for setting an item as the device alarm sound. */
    private boolean alarmMenuEnabled = true;

	/** Enables the context menu option for sharing an audio item. */
    private boolean shareMenuEnabled = true;

	/** Enables the action bar option for sharing the current audio item. */
    private boolean shareActionEnabled = true;

    boolean blinkOn = false;

	/** Handler for posting user interface tasks of this activity. */
    private final Handler handler = new Handler();

    /**
     * True while the track info dialog is open; saved across recreation, required by
     * onPrepareDialog before it fills the dialog, and in onCreate it makes the playlist load use a
     * maximum age of 0.
     */
    boolean showingTrackInfo;
    
    /**
     * The track info strings are saved and restored with the activity; onPrepareDialog hides a row
     * whose value is null or empty.
     */
    String trackInfoTitle;
    
    String trackInfoAlbum;

    String trackInfoArtist;
    
    String trackInfoYear;
    
    String trackInfoShoutcast;
    
    String trackInfoDescription;
    
    /**
     * The task that is currently loading track information; onDestroy cancels it with interruption
     * and clears it.
     */
    CancellableTask trackInfoTask;

    /** For action bar screen rotations. */
    private int displayRotation = -1;
	
    /*
     * The ServiceConnection we use to wrap around the Activity and AudioService.
     * This allows calling methods on the AudioService.
     */
    private ServiceConnection serviceConnection = new Audio63347AudioServiceConnection(this);

    /*
     * The ServiceConnection we use to wrap around the Activity and AudioCacheService.
     * This allows calling methods on the AudioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new Audio63347CacheServiceConnection(this);

	/** Helper task that makes the time text blink while playback is paused. */
	PositionTicker progressTicker = new PositionTicker(new Audio63347BlinkTask(this));
    
    /**
     * Builds the "listening to" label as title, then a parenthesised list of album, artist and
     * author with empty parts skipped, then the URI if the item shows its location. For example,
     * title "A", no album, artist "B" and author "C" gives "A (B, C)". An item with no title falls
     * back to its URI. A null item gives an empty label, and the callers fall back to the title.
     */
    private String getTrackLabel(AudioItem audioItem) {
		// Starting from an empty string means a null item falls through to the final check and
		// returns empty.
		String trackTitleText = "";
		if(audioItem != null) {
			trackTitleText = audioItem.getTitle();
			if((trackTitleText != null) && (trackTitleText.length() > 0)) {
				
				String album = audioItem.getAlbum();
				String artist = audioItem.getArtist();
				String authors = audioItem.getArtist();
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAuthors = (authors != null) && (authors.length() > 0);
				// Commas are placed only between parts that are present, so the parenthesised list
				// never starts or ends with a comma.
				if(hasAlbum || hasArtist || hasAuthors) {
					trackTitleText += " (";
					if(hasAlbum) {
						trackTitleText += album;
						if(hasArtist) {
							trackTitleText += ", " + artist;
						}
						if(hasAuthors) {
							trackTitleText += ", " + authors;
						}
					} else if(hasArtist) {
						trackTitleText += artist;
						if(hasAuthors) {
							trackTitleText += ", " + authors;
						}
					} else if(hasAuthors) {
						trackTitleText += authors;
					}
					trackTitleText += ")";
				}
				if(audioItem.showsUri()) {
					// The title is non-empty in this branch, so a space always separates the URI
					// from the preceding text.
					if(trackTitleText.length() > 0) {
						trackTitleText += " ";
					}
					trackTitleText += audioItem.getUri();
				}
			} else {
				// Without a title the URI alone is the label, with no parenthesised parts; a null
				// or empty URI leaves the label empty.
				trackTitleText = audioItem.getUri();
				if((trackTitleText == null) || (trackTitleText.length() == 0)) {
					trackTitleText = "";
				}
			}
		}
		
		// Only a non-empty label is wrapped in the listening_to format, so callers can test for
		// length 0 to choose the activity title instead.
		String returnString = trackTitleText.length() == 0 ? trackTitleText : getString(R.string.listening_to, trackTitleText);
		return returnString;
	}

	/**
	 * Sets the item at itemPos as ringtone, notification or alarm sound through
	 * SetRingtoneService. This needs mounted external storage, a playlist, a valid index and a
	 * non-stream item. Only TYPE_RINGTONE also depends on hasTelephony(). Every refusal is reported
	 * with a toast, and the service reports its outcome as a broadcast.
	 */
	private void setAsRingtone(int itemPos, int ringtoneType) {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem selection = null;
				// hasIndex guards getItem, so an index out of range ends in the could-not-get-item
				// toast rather than a lookup.
				if(playlist.hasIndex(itemPos)) {
					selection = playlist.getItem(itemPos);
				}
    			
    			if(selection != null) {
    				if(selection.getSource().isStreaming()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
    							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    				} else if(hasTelephony() || 
							(ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
    					// The service receives the item, the playlist folder and the type; its
    					// result returns as a RINGTONE_SET or ERROR broadcast to ringtoneReceiver,
    					// which is only registered between onStart and onStop.
    					Intent intent = new Intent(this, SetRingtoneService.class);
    					intent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_ITEM", selection);
    					intent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
    					intent.putExtra("com.calnovex.adhan.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    					startService(intent);
    				} else {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 
    							Toast.LENGTH_LONG).show();
    				}
	    		} else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, 
	    					Toast.LENGTH_LONG).show();
	    		} 
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
    	} else {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
    				getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    	}
    }

	/**
	 * Asks the playlist manager to load the saved JSON file, passing maxAgeMillis as the maximum age
	 * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 * The file name must stay the same as in savePlaylist and expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.calnovex.adhan.Audio63347.PlaylistManager.action.LOAD",
				null, this, Audio63347_PlaylistManager.class);
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", 
				"Audio63347_playlist.json");
		// 86400000 is one day in milliseconds (24 × 60 × 60 × 1000); onCreate and onRestart pass
		// it, except that onCreate passes 0 while a track info dialog is being restored.
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and, when a sync was requested, may start playback.
     */
    void updateListAdapter(ListView listView) {
    	if(listView != null) {
    		if(getListAdapter() == null) {
    			setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63347));
    		} else {
    			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
    			if(adapter != null) {
    				adapter.setPlaylist(playlist);
    			}
    		}
 			// listIndex and listTop are written by savePlaybackState; on first run both default to
 			// 0, the top of the list.
 			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
    			int index = prefs.getInt("listIndex", 0);
    			int top = prefs.getInt("listTop", 0);
    			getListView().setSelectionFromTop(index, top);
	    	}
			// The sync flag is cleared after a single check once the playlist and service are both
			// present, even if no playback is started.
			if(needsPlaylistSync && (playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSameSourceAs(audioService.getPlaylist());
		   		// Playback restarts at track 0 only when the service is idle, or stopped while
		   		// holding a different playlist; a stopped service holding this same playlist is
		   		// left alone.
		   		if(audioService.isIdle() || (audioService.isStopped() && !samePlaylist)) {
	    			playTrack(0);
	    		}
				needsPlaylistSync = false;
			}
    	}
    }
    
    /**
     * Any order other than SHUFFLE shows the off icon.
     */
    private void updateShuffleIndicator(PlayOrder playlistMode) {
    	ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    	if(imageView != null) {
    		switch(playlistMode) {
    			case SEQUENTIAL:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    	    		break;
    	    	case SHUFFLE:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
    	    		break;
    	    	default:
    				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
    				break;
    		}
    	}
    }
    
    /**
     * Applies the order to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the mode, and shows msg as a toast when it is non-empty.
     */
    private void setPlaylistMode(PlayOrder playlistMode, String msg) {
		if(playlist != null) {
			playlist.setPlayOrder(playlistMode);
			// Choosing SHUFFLE reshuffles at once rather than waiting for the next track.
			if(playlistMode == PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		
		if(servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playlistMode);
			if(playlistMode == PlayOrder.SHUFFLE) {
				// The service playlist is reshuffled only when there is no activity playlist or
				// its content differs, so a service playlist with the same content as the one just
				// shuffled is not shuffled again.
				if((playlist != null) ? !servicePlaylist.isSameContentAs(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(playlistMode);
		// The shared "com.calnovex.adhan.AudioActivity" file is what getPlaylistMode reads, and the
		// stored value takes precedence over the playlist's own order.
		SharedPreferences prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
    }
    
    private void updateRepeatIndicator(RepeatMode repeatMode) {
    	ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
    	if(imageView != null) {
    		switch(repeatMode) {
    		case OFF:
   				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
	    		break;
	    	case ONE_TRACK:
	   			imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
	    		break;
	    	case ALL_TRACKS:
	    		imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
	    		break;
    		default:
   				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
    		}
    	}
    }
    
    /**
     * Unlike setPlaylistMode, this sets the mode on the service itself rather than on its
     * playlist, and stores the name under REPEAT_MODE in the same shared file that getRepeatMode
     * reads.
     */
    private void setRepeatMode(RepeatMode repeatMode, String msg) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
    }
    
    /**
     * Creates one Toast lazily and reuses it with new text, so rapid clicks replace the message on
     * screen instead of queueing several toasts.
     */
    private void showToast(String text) {
    	if((text != null) && (text.length() > 0)) {
    		if(toast == null) {
    			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    		}
    		if(toast != null) {
    			toast.setText(text);
    			toast.show();
    		}
    	}
    }
    
    void updatePlayPauseButtons(boolean isPlaying) {
    	// Pause shows only while the service is playing this activity's playlist; while another
    	// playlist plays, this screen still offers Play.
    	boolean showPause = (isPlaying) && isPlayingPlaylist();
    	if(playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if(playButton != null) {
    		if(showPause) {
    			playButton.setVisibility(View.GONE);
    		} else {
    			playButton.setVisibility(View.VISIBLE);
    		}
    	}
    	if(pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if(pauseButton != null) {
    		if(showPause) {
       			pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
    	}
    }

    /** Returns whether the track with the given location has a cached copy on storage. */
    boolean isCached(String uri) {
    	// The cache service maps the URI to a local path, and the track counts as cached only if
    	// that file exists; the result is false while the cache service is not connected or the
    	// URI is empty.
    	return (audioCacheService != null) && (uri != null) && (uri.length() > 0)
    			&& new File(audioCacheService.getPath(uri)).exists();
    }
    
    /**
     * Marks itemPos as current, gives the playlist to the service and sends the play action with
     * the index; the same intent is used to bind if the activity is not yet connected.
     */
    private void playTrack(int itemPos) {
    	if(playlist != null) {
    		playlist.setCurrentIndex(itemPos);
    	}
        // The item is read through the list adapter; nothing is sent when it is null or the
        // service reference is missing.
        AudioItem item = (AudioItem)getListAdapter().getItem(itemPos);
        if((item != null) && (audioService != null)) {
        	audioService.setPlaylist(playlist);
        	audioService.prepare();
        	audioService.setPlayOnLoad(false);
        	final Intent intent = new Intent(audioService.getPlayAction(), null,
        			this, audioService.getClass());
        	intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", itemPos);
        	startService(intent);
			
			// Clearing the cached view makes the next updateSeekBar look it up again and rewrite
			// the title from the service's current track.
			trackTitleView = null;
			
        	if(!serviceConnected) {
	    		// Setting this before binding stops onStart from issuing a second bind while this
	    		// one is still pending.
	    		serviceBindRequested = true;
	    		bindService(intent, serviceConnection, BIND_AUTO_CREATE);
	    	} else {
	    		updateSeekBar();
    		}
        }
    }

    /** Hands the given playlist to the audio service, keeping the service's current track. */
    void applyPlaylist(Playlist newPlaylist) {
    	// Hands newPlaylist to the service while carrying over the service's current track and
    	// player state, so a reloaded playlist does not interrupt playback.
    	if((audioService != null) && (newPlaylist != null)) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		if(servicePlaylist != null) {
    			Playlist.prepareForMerge();
    			// When the service already holds the activity's playlist, no index is carried
    			// over; when it holds a playlist from another source, newPlaylist is not applied
    			// at all.
    			if(!servicePlaylist.equalsPlaylist(playlist)) {
    				if(!servicePlaylist.isSameSourceAs(newPlaylist)) {
    					return;
    				}
    				// The service playlist's index is trusted only if its item is the service's
    				// current item; otherwise that item is looked up in newPlaylist, first as the
    				// same item and then by URI. For example, index 3 pointing at a different
    				// track, with the playing track at position 5 of newPlaylist, gives 5.
    				int index = servicePlaylist.getCurrentIndex();
    				if((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index),
    						audioService.getCurrentItem())) {
    					AudioItem serviceItem = audioService.getCurrentItem();
    					if(serviceItem != null) {
    						index = newPlaylist.indexOfItem(serviceItem);
    						if(index == -1) {
    							index = newPlaylist.indexOfUri(serviceItem.getUri());
    						}
    					} else {
    						index = -1;
    					}
    				}
    				// An index of -1, or one past the end of newPlaylist, is ignored, and
    				// newPlaylist keeps its own current index.
    				if(newPlaylist.hasIndex(index)) {
    					newPlaylist.setCurrentIndex(index);
    				}
    			}
    			newPlaylist.setPlayerState(audioService.getPlayerState());
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.prepare();
    	}
    }
    
	/**
	 * Looks the view up only once; when the layout has no such view the text is dropped.
	 */
	private void setTotalTimeText(String timeText) {
		if(totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeText != null) {
			totalTimeText.setText(timeText);
		}
	}
    
	/**
	 * Maps the three RingtoneManager types to display names; any other value throws
	 * IllegalArgumentException, so callers must pass one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
    }
	
	void setCurrentTimeText(String timeText) {
		if(currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeText != null) {
			currentTimeText.setText(timeText);
		}
	}
    
	/**
	 * statusText is updated even when the view is missing, so the text still reaches
	 * onSaveInstanceState and is shown again by onCreate.
	 */
	final void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
    	if(trackTitleView != null) {
    		trackTitleView.setText(trackTitle);
    	}
    }
    
	/**
	* Asks the playlist manager to expand the playlist from the resources and save it.
	*/
	final void expandPlaylist() {
		Intent intent = new Intent("com.calnovex.adhan.Audio63347.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio63347_PlaylistManager.class);
		
		// The playlist is built without resources and registered as the manager's current
		// playlist; the intent then supplies the four resource arrays to fill it and asks for the
		// result to be saved to the same JSON file that loadPlaylist reads.
		Playlist newPlaylist = new PlaylistBuilder(this)
			.setName("Audio63347/playlist_470087_503402_63347")
			.setLoadMode(PlaylistLoadMode.AUTOMATIC)
			.setPlayOrder(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setOwner(getClass().getName())
			.build();
		
		if(newPlaylist != null) {
			// This must happen before startService, because the intent carries only resource ids
			// and the file name, not the playlist.
			Audio63347_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63347_track_files);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63347_track_titles);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63347_track_descriptions);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63347_track_types);
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63347_playlist.json");
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays until hideRefreshProgress runs, which onStop always calls.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
				.show();
			// On failure the list is still refreshed with whatever playlist the activity already
			// holds.
			updateListAdapter(getListView());
		}
	}
	
	/**
	 * The stored name wins, and OFF is used when nothing has been stored; the playlist and then
	 * the service are consulted only when no preferences object is returned.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
					RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			repeatMode = playlist != null ? playlist.getRepeatMode() : (audioService != null ? audioService.getRepeatMode() :
								RepeatMode.OFF);
		}
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and PLAYLIST_MODE as the
	 * key.
	 */
	final PlayOrder getPlaylistMode() {
		PlayOrder playlistMode = null;
		SharedPreferences prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			playlistMode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", 
					PlayOrder.SEQUENTIAL.name()));
		}
		if(playlistMode == null) {
			playlistMode = playlist != null ? playlist.getPlayOrder() : (audioService != null ? audioService.getPlayOrder() :
				PlayOrder.SEQUENTIAL);
		}
		return playlistMode;
	}
	
	/**
	 * Saves the first visible row and its pixel offset so updateListAdapter can restore the exact
	 * scroll; row 7 scrolled 12 pixels out of view is saved as listIndex 7 and listTop -12.
	 */
	private void savePlaybackState() {
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		int top = (view == null ? 0 : view.getTop());
		// These go to the activity's private preferences, a different file from the shared one
		// that holds the shuffle and repeat modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if(playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
    
    /** Returns whether the audio service is playing this activity's playlist. */
	final boolean isPlayingPlaylist() {
		// Sources are compared rather than object identity, so a reloaded copy of the same
		// playlist still counts as playing.
		return (audioService != null) && (playlist != null) && (playlist.isSameSourceAs(audioService.getPlaylist()));
	}

	/** Stops the blinking of the time text and leaves it visible. */
	void stopBlinking() {
		if((progressTicker != null) && (currentTimeText != null)) {
			progressTicker.stop();
			// Forcing the text visible keeps a stopped blink from leaving it hidden.
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only a reported phone type of
		// NONE returns false.
		return (tMgr == null) || (tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Prefers the service's current track name, skipping the no_track placeholder, plus its URI;
	 * without a prepared service it labels the playlist's current item; when both give nothing,
	 * the activity title is used.
	 */
	private Intent createShareIntent() {
		String playingText = "";
		
		if((audioService != null) && (audioService.isPrepared())) {
			String trackTitle = audioService.getCurrentTrackName();
			if((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(
					getString(R.string.no_track)))) {
				playingText = getString(R.string.listening_to, trackTitle);
			}
	   		AudioItem audioItem = audioService.getCurrentItem();
	   		if((audioItem != null) && (audioItem.showsUri())) {
	   			if(playingText.length() > 0) {
	   				playingText += " ";
	   			}
	   			playingText += audioItem.getUri();
	   		}
		} else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
			playingText = getTrackLabel(playlist.getCurrentItem()); 
		}
		
		if(playingText.length() == 0) {
			playingText = getString(R.string.listening_to, ActionBarHelper.getTitleFor(this, themeStyle));
		}
		
    	Intent intent = new Intent(Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(Intent.EXTRA_TEXT, playingText);
    	return intent;
    }

	/**
	 * If the refresh item does not exist yet, the request is remembered in progressPending and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
    	if(refreshMenuItem != null) {
    		refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
    		progressPending = false;
    	} else {
    		progressPending = true;
    	}
	}

	/** Resets the seek bar and the current time text to the start. */
	void resetSeekBar() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * progressPending is cleared even without a menu item, so a later onCreateOptionsMenu does not
	 * bring the spinner back.
	 */
	final void hideRefreshProgress() {
    	if(refreshMenuItem != null) {
    		refreshMenuItem.setActionView(null);
    	}
    	progressPending = false;
	}
    
    /** Updates the seek bar, time texts and play/pause buttons from the audio service. */
	final void updateSeekBar() {
		// Looked up every time because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			// The bar is enabled only while the service is playing this activity's playlist;
			// otherwise it is disabled and the time texts are left untouched.
			if((audioService != null) &&
					isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				
				if(audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					
					if(trackTitleView == null) {
						setTrackTitle(audioService.getCurrentTrackName());
					}
					
					// Update current seek position from audio service.
					int seekPos = audioService.getPosition();
					// A position of -1 means the service has none, shown as 0:00 with the bar at
					// the start.
					if(seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormat.format(seekPos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					// Update total time seek info from audio service.
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// While playing, a refresh is scheduled 1000 ms later on the seek bar through
					// seekUpdater, which is bound to this activity.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener bound to this activity is attached on every update.
				seekBar.setOnSeekBarChangeListener(new Audio63347SeekBarListener(this));	
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
		
	}	

	/**
	 * One shared Runnable, so posting it repeatedly from updateSeekBar does not create new
	 * objects.
	 */
	Runnable seekUpdater = new Audio63347ProgressTask(this);

	/** Asks the playlist manager to save the current playlist. */
	final void savePlaylist() {
		Intent intent = new Intent("com.calnovex.adhan.Audio63347.PlaylistManager.action.SAVE",
				null, this, Audio63347_PlaylistManager.class);
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", 
				"Audio63347_playlist.json");
		// The playlist is passed through a static setter because the intent carries only the file
		// name.
		Audio63347_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Makes the time text blink while playback is paused. */
	void startBlinking() {
		if(progressTicker != null) {
			progressTicker.start();
		}
	}

	/** Shows the stored shuffle and repeat modes in the indicators. */
	void updateIndicators() {
		updateShuffleIndicator(getPlaylistMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Starts playback at index 0 through the same path as a list click.
	 */
	void playFirstTrack() {
		playTrack(0);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	public void onBackPressed() {
		// Runs the shared lifecycle hook before super.onBackPressed, which by default finishes the
		// activity.
		ActivityLifecycle.onBackPressed(this);
		super.onBackPressed();
	}
	
    @Override
    public void onClick(View view) {
        if(view != null) {
            final int id = view.getId();
            if((id == R.id.play)) {
            	if(audioService != null) {
	            	// Play always hands the activity's playlist to the service first, so pressing
	            	// it switches the service away from any other playlist; the index is the
	            	// playlist's current one, or 0 without a playlist.
	            	audioService.setPlaylist(playlist);
	            	audioService.prepare();
		        	final Intent intent = new Intent(audioService.getPlayAction(), null,
							this,
			        		audioService.getClass());
		        	intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", 
		        			playlist != null ? playlist.getCurrentIndex() : 0);
		        	intent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
		        	startService(intent);
            	}
			} else if((id == R.id.pause)) {
	        	if(audioService != null) {
	        		final Intent intent = new Intent(audioService.getPauseAction(), null, this, 
	        				audioService.getClass());
	        		startService(intent);
	        	}
			} else if((id == R.id.stop)) {
	        	if(audioService != null) {
	        		final Intent intent = new Intent(audioService.getStopAction(), null, this, 
	        				audioService.getClass());
	        		startService(intent);
	        	}
			} else if((id == R.id.prev)) {
	    		// While the service plays this playlist it moves the track itself; otherwise only
	    		// the local current index moves and the list redraws, without starting playback.
	    		if(isPlayingPlaylist()) {
	    			final Intent intent = new Intent(audioService.getPreviousAction(), null, this, 
	    					audioService.getClass());
	    			startService(intent);
	    		} else if(playlist != null) {
	    			playlist.previous();
				    BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
	    		} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
	    		}
			} else if((id == R.id.next)) {
	    		if(isPlayingPlaylist()) {
	    			final Intent intent = new Intent(audioService.getNextAction(), null, this, 
	    					audioService.getClass());
	    			startService(intent);
	    		} else if(playlist != null) {
	    			playlist.advance(TrackAdvanceReason.MANUAL);
				    BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
	    		} else {
					Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
	    		}
			} else if(id == R.id.indicator_shuffle_box) {
	        	// Toggles between the two orders based on the stored mode, not on the playlist's
	        	// own order.
	        	if(getPlaylistMode() == PlayOrder.SEQUENTIAL) {
	    			setPlaylistMode(PlayOrder.SHUFFLE, 
	    					getString(R.string.audio_shuffle_is_on));
	    		} else	{	
	    			setPlaylistMode(PlayOrder.SEQUENTIAL, 
	    		    		getString(R.string.audio_shuffle_is_off));
	    		}
			} else if(id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each step.
				RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode) {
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
			}
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
    	// onCreateContextMenu stores the list position as the item id and the action as the group
    	// id, so the id is a position rather than a menu identifier.
    	final int itemPos = item.getItemId();
        if(itemPos != -1) {
        	Intent shareIntent;
        	// Adding listOffset turns the list position into the playlist index every action below
        	// uses.
        	final int playlistPos = this.listOffset + itemPos;
        	switch(item.getGroupId()) {
 	        	case 1:
	    			if(ringtoneMenuEnabled) {
	    				setAsRingtone(playlistPos, RingtoneManager.TYPE_RINGTONE);
	    			}
	    			// The click counts as handled even when the option is disabled, so it is
	    			// consumed rather than passed on.
	    			handled = true;
	        		break;
 	        	case 2:
	    			if(notificationMenuEnabled) {
	    				setAsRingtone(playlistPos, RingtoneManager.TYPE_NOTIFICATION);
	    			}
	    			handled = true;
	        		break;
 	        	case 3:
	    			if(alarmMenuEnabled) {
	    				setAsRingtone(playlistPos, RingtoneManager.TYPE_ALARM);
	    			}
	    			handled = true;
	        		break;
 	        	case 4:
 	    			// Shares a text/plain label of the chosen item, falling back to the activity
 	    			// title when getTrackLabel returns empty.
 	    			if(shareMenuEnabled) {
 	    				shareIntent = null;
		        		if(playlist != null) {
		        			AudioItem audioItem = playlist.getItem(playlistPos);
		        			String playingText;
		        			if(audioItem != null) {
		        				playingText = getTrackLabel(audioItem);
		        				if(playingText.length() == 0) {
		        					playingText = getString(R.string.listening_to, 
		        							ActionBarHelper.getTitleFor(this, themeStyle));
			        			}
	
					        	shareIntent = new Intent(Intent.ACTION_SEND);
					        	shareIntent.setType("text/plain");
					        	shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
				        	} else {
			        			Toast.makeText(this, R.string.error_could_not_get_selected_item, 
			        					Toast.LENGTH_LONG).show();	                				
			        		}
		        		} else {
	            			Toast.makeText(this, R.string.error_no_playlist, 
	            					Toast.LENGTH_LONG).show();
		        		}
		        		if(shareIntent != null) {
		        			startActivity(shareIntent);
		        		}
 	    			}
	    			handled = true;
	        		break;
 	        	case 6:
	        		if(playlist != null) {
	        			AudioItem audioItem =  playlist.getItem(playlistPos);
	        			if(audioItem != null) {
							// The item is kept in pendingTrack and progress dialog 3 is shown;
							// onPrepareDialog then starts the task that loads its information.
							pendingTrack = audioItem;
							showDialog(3);
		        		}
	        		}
	    			handled = true;
	        		break;
	        	case 11:
	        		if((playlist != null)) {
		        		AudioItem audioItem =  playlist.getItem(playlistPos);
		        		// Downloads only cacheable, non-stream items; without a bound cache
		        		// service the same request goes out as a DOWNLOAD intent with AUTOPLAY set
		        		// to true.
		        		if((audioItem != null) && audioItem.isCacheable() &&
		        				!audioItem.getSource().isStreaming()) {
		        			if(audioCacheService != null) {
		        				audioCacheService.requestDownload(audioItem.getUri(), false, true);
		        			} else {
			        			final Intent intent = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD",
			        					null, getApplicationContext(), AudioCacheService.class);
			        			intent.putExtra("com.calnovex.adhan.extra.FROM_URI", 
			        					audioItem.getUri());
			        			intent.putExtra("com.calnovex.adhan.extra.AUTOPLAY",
			        					true);
				        		startService(intent);
		        			}
		        		}
	        		}
	        		handled = true;
	        		break;
	        	case 12:
	        		if((playlist != null)) {
		        		AudioItem audioItem =  playlist.getItem(playlistPos);
		        		// Same as the previous case, except that the fallback intent sets AUTOPLAY
		        		// to false.
		        		if((audioItem != null) && audioItem.isCacheable() &&
		        				!audioItem.getSource().isStreaming()) {
		        			if(audioCacheService != null) {
		        				audioCacheService.requestDownload(audioItem.getUri(), false, false);
		        			} else {
		        				final Intent intent = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD",
		        						null, getApplicationContext(), AudioCacheService.class);
		        				intent.putExtra("com.calnovex.adhan.extra.FROM_URI", 
		        						audioItem.getUri());
		        				intent.putExtra("com.calnovex.adhan.extra.AUTOPLAY",
		        						false);
			        			startService(intent);
		        			}
		        		}
	        		}
	        		handled = true;
	        		break;
	        	case 13:
	        		// Cancelling needs the bound cache service; without it nothing is sent.
	        		if((playlist != null) && (audioCacheService != null)) {
		        		AudioItem audioItem =  playlist.getItem(playlistPos);
		        		if(audioItem != null) {
		        			audioCacheService.cancelDownload(audioItem.getUri());
		        		}
	        		}
	        		handled = true;
	        		break;
	        	case 14: 
	        		playTrack(playlistPos);
	        		handled = true;
	        		break;
	            case 15:
	            	playTrack(playlistPos);
	            	handled = true;
	        		break;
	        	case 16:
	        		// Pausing applies only when the chosen row is the current track of the
	        		// playlist the service holds; any other row is ignored.
	        		if((audioService != null) && (playlist != null)) {
	        			if(playlist.isSameSourceAs(audioService.getPlaylist()) && 
	        					playlist.isCurrentIndex(playlistPos)) {
	        				audioService.prepare();
		        			audioService.setPlayOnLoad(false);
			        		Intent pauseIntent = new Intent(audioService.getPauseAction(), null, 
			        				this, 
			        				audioService.getClass());
			        		startService(pauseIntent);
	        			}
	        		}
	        		handled = true;
	        		break;
	        	case 17:
	        		if((audioService != null) && (playlist != null)) {
	        			if(playlist.isSameSourceAs(audioService.getPlaylist()) && 
	        					playlist.isCurrentIndex(playlistPos)) {
	        				audioService.prepare();
		        			audioService.setPlayOnLoad(false);
			        		Intent stopIntent = new Intent(audioService.getStopAction(), null, 
			        				this, 
			        				audioService.getClass());
			        		startService(stopIntent);
	        			}
	        		}
	        		handled = true;
	        		break;
	        	case 18:
	        		if((audioService != null) && (playlist != null)) {
	        			boolean changed;
	        			// For the service's current track the player also seeks to 0; for any
	        			// other row only the stored cache progress is reset. The list is redrawn
	        			// only when something changed.
	        			if(playlist.isSameSourceAs(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistPos)) {
	        				audioService.prepare();
		        			audioService.setPlayOnLoad(false);
		        			audioService.seekTo(0);
		        			if(audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUrl(playlistPos), 0);
							}
		        			changed = true;
	        			} else if(audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUrl(playlistPos), 0);
							changed = true;
	        			} else {
	        				changed = false;
	        			}
	        			if(changed) {
						    BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
	        		}
	        		handled = true;
	        		break;
	        	case 19:
	        		if(playlist != null) {
	        			AudioItem audioItem =  playlist.getItem(playlistPos);
	        			if(audioItem != null) {
	        				// Deletes through the bound service when present, otherwise through a
	        				// DELETE intent.
	        				if(audioCacheService != null) {
	        					audioCacheService.deleteCached(audioItem.getUri());
	        				} else {
	        	    			final Intent intent = new Intent("com.calnovex.adhan.AudioCache.action.DELETE",
	        	    					null, getApplicationContext(), AudioCacheService.class);
	        	    			intent.putExtra("com.calnovex.adhan.extra.FROM_URI", 
	        	    					audioItem.getUri());
		    	        		startService(intent);
	        				}
		        		}
	        		}
	        		handled = true;
	        		break;
	        	default:
	        		// Unknown groups return the superclass result directly instead of going
	        		// through handled.
	        		return super.onContextItemSelected(item);
        	}
		} else {
			// An item id of -1 carries no list position, so it is left to the superclass.
			handled = super.onContextItemSelected(item);
		}
		return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.audio_list);
    	ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    	if(stub != null) {
    		// With NO_ID the inflated controls keep their own ids, so the findViewById calls below
    		// locate the buttons directly.
    		stub.setLayoutResource(R.layout.music_controls);
    		stub.setInflatedId(View.NO_ID);
    		View controlsView = stub.inflate();
    		if(controlsView == null) {
    			stub.setVisibility(View.GONE);
    		} else {
    			TextView titleView = (TextView)controlsView.findViewById(R.id.track_title);
    			if(titleView != null) {
    				try {
    					// parseColor throws IllegalArgumentException for a malformed string; the
    					// catch keeps the layout's default color.
    					titleView.setTextColor(Color.parseColor("#bebebe"));
    				} catch(IllegalArgumentException excp) {
    				}
    			}
    		}
    	}
    	if(playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if(playButton != null) {
    		playButton.setOnClickListener(this);
    	}
    	if(pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if(pauseButton != null) {
    		pauseButton.setOnClickListener(this);
    	}
    	ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    	if(prevButton != null) {
    		prevButton.setOnClickListener(this);
    	}
    	ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    	if(nextButton != null) {
    		nextButton.setOnClickListener(this);
    	}
    	View shuffleBox = findViewById(R.id.indicator_shuffle_box);
    	if(shuffleBox != null) {
    		shuffleBox.setOnClickListener(this);
    	}
    	View repeatBox = findViewById(R.id.indicator_repeat_box);
    	if(repeatBox != null) {
    		repeatBox.setOnClickListener(this);
    	}
    	if(themeStyle == -1) {
    		themeStyle = ActionBarHelper.getThemeIndexFor(this);
    	}
    	ActionBar actionBar = getSupportActionBar();
    	if(actionBar != null) {
    		ActionBarHelper.configureBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
    		ActionBarHelper.applyTheme(this, actionBar, themeStyle);
    	}
    	ListView listView = getListView();
    	registerForContextMenu(listView);
    	backgroundImage = (ImageView)findViewById(R.id.background_image);
    	if(backgroundImage != null) {
    		ImageLoader.loadInto(backgroundImage, getResources(), R.drawable.audio63347_background_image);
    	}
    	View frostingView = findViewById(R.id.background_frosting);
    	if(frostingView != null) {
    		// An ARGB value: alpha 0x7f makes the dark gray about half transparent over the
    		// background image.
    		frostingView.setBackgroundColor(0x7f333333);
    	}
    	boolean restoringTrackInfo;
    	if(savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
    		// True when a dialog was open or an information query was pending, which later makes
    		// the playlist load skip the one-day cache.
    		restoringTrackInfo = pendingTrack != null || showingTrackInfo;
    		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
    		trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
    		statusText = savedInstanceState.getString("StatusText");
    		if(statusText != null) {
    			setTrackTitle(statusText);
    		}
    		progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	} else {
    		restoringTrackInfo = false;
    	}
    	needsPlaylistSync = false;
    	// When the manager is not already busy, an expandable playlist is requested from the saved
    	// JSON file, and any other playlist is built from the resource arrays and shown
    	// immediately.
    	if(!Audio63347_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.canLoadFromResources(this, R.array.Audio63347_track_types,
    				R.array.Audio63347_track_files);
    		if(playlistExpandable) {
    			needRefreshAction = true;
    			// A restored track info dialog asks for maximum age 0 rather than one day.
    			loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
    		} else {
    			playlist = new PlaylistBuilder(this)
    				.setName("Audio63347/playlist_470087_503402_63347")
    				.setResources(this, R.array.Audio63347_track_files,
    						R.array.Audio63347_track_titles,
    						R.array.Audio63347_track_descriptions,
    						R.array.Audio63347_track_types)
    				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
    				.setPlayOrder(getPlaylistMode())
    				.setRepeatMode(getRepeatMode())
    				.setOwner(getClass().getName())
    				.build();
    			updateListAdapter(listView);
    		}
    	} else {
    		// While the manager is busy no new request is sent; expandability is recomputed only
    		// on a fresh start and otherwise comes from the saved bundle, and the spinner resumes
    		// if an expansion is running.
    		if(savedInstanceState == null) {
    			needRefreshAction = playlistExpandable = Playlist.canLoadFromResources(this,
    					R.array.Audio63347_track_types, R.array.Audio63347_track_files);
    		}
    		if(Audio63347_PlaylistManager.isExpanding(this)) {
    			showRefreshProgress();
    		}
    	}
    	// Volume keys then control the music stream while this screen is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	ActivityLifecycle.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
    	ScreenHelper.configure(this);
    	Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    	if(display != null) {
    		displayRotation = display.getRotation();
    	}
    }
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
    ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // listOffset is added only to test the playlist index; the entries themselves keep the raw
        // list position as their item id.
        final int pos = info.position + listOffset;
    	
		if((playlist != null) && playlist.hasIndex(pos)) {
	        AudioItem audioItem =  playlist.getItem(pos);
	        if(audioItem != null) {
	        	menu.setHeaderTitle(audioItem.getTitle());
	        	// The track info entry appears only when the item is non-null.
	        	menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        	} else {
        		menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
        	// The ringtone entry is hidden on devices without telephony, matching the check
        	// setAsRingtone makes again when the entry is chosen.
        	if(ringtoneMenuEnabled && hasTelephony()) {
        		menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        	}
        	if(notificationMenuEnabled) {
        		menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound); 
        	}
        	if(alarmMenuEnabled) {
        		menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
        	}
        	if(shareMenuEnabled) {
        		menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        	}
		}
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
    	    case ActionBarHelper.ABOUT_DIALOG:
    	    	dialog = AboutDialogs.createAboutDialog(this);
    	        break;
	        // A managed dialog is created once per id and then reused; onPrepareDialog fills in
	        // its fields each time it is shown.
	        case 2: // Show track information.
	        	trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
	    			.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, 
							new Audio63347ClearFlagOnClick(this))
					.setOnCancelListener(new Audio63347ClearFlagOnCancel(this))
					.create();
				break;
	        case 3: // Track info request in progress.
	        	// Cancelling this progress dialog goes to a listener that receives the activity.
	        	ProgressDialog progressDlg = new ProgressDialog(this);
	        	dialog = progressDlg;
        		progressDlg.setMessage(getString(R.string.getting_track_info));
	    		progressDlg.setIndeterminate(true);
	    		progressDlg.setOnCancelListener(new Audio63347CancelTaskOnCancel(this));
	        	break;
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
        // The share provider receives its intent when the menu is created, so it reflects the
        // track playing at that moment.
        if(shareActionEnabled) {
	        MenuItem item = menu.findItem(R.id.share);
	        if(item != null) {
	        	final ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
	        	if(actionProvider != null) {
	        		actionProvider.setShareHistoryFileName("share_history.xml");
			    	actionProvider.setShareIntent(createShareIntent());        	
			    }
	        }
        } else {
        	menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only when needRefreshAction is set, and a progress request made
        // before the menu existed is replayed here.
        if(needRefreshAction) {
        	refreshMenuItem = menu.findItem(R.id.refresh);
        	if(progressPending) {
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
		// Cancelling with interruption stops a pending metadata load from reporting back to a
		// destroyed activity.
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
    	pendingTrack = null;
   		audioService = null;
    	if(backgroundImage != null) {
    		backgroundImage.setImageDrawable(null);
    		backgroundImage.setBackgroundDrawable(null);
    		backgroundImage = null;
    	}
    }
    
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
    	int playlistPos = position + listOffset;
    	// A negative index is ignored, so only rows that map to playlist positions start playback.
    	if(playlistPos >= 0) {
    		playTrack(playlistPos);
    	}
        super.onListItemClick(list, view, position, id);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
    	// Shuffle items leave handled false and fall through to ActionBarHelper and the
    	// superclass; repeat items count as handled only when a playlist exists.
    	switch (item.getItemId()) {
	        case R.id.stop:
	        	if(audioService != null) {
	        		final Intent intent = new Intent(audioService.getStopAction(), null, this, 
	        				audioService.getClass());
	        		startService(intent);
	        	}
	            handled = true;
	            break;
		    case R.id.refresh:
		    	// The scroll position is saved before the expansion replaces the list contents.
		    	savePlaybackState();
		    	expandPlaylist();
		    	handled = true;
		        break;
		    case R.id.share:
		    	startActivity(createShareIntent());
		    	handled = true;
		    	break;
		    case R.id.shuffle_mode_on:
		    	setPlaylistMode(PlayOrder.SHUFFLE, null);
    			break;
		    case R.id.shuffle_mode_off:
		    	setPlaylistMode(PlayOrder.SEQUENTIAL, null);
    			break;
		    case R.id.repeat_mode_off:
		    	if(playlist != null) {
		    		setRepeatMode(RepeatMode.OFF, null);
					handled = true;
		    	}
    			break; 
		    case R.id.repeat_mode_single:
		    	if(playlist != null) {
		    		setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
    			break;
		    case R.id.repeat_mode_all:
		    	if(playlist != null) {
		    		setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
		    	}
		    	break;
		    case R.id.goto_current_track:
	    		// Only shows a toast; the list is not scrolled.
	    		Toast.makeText(this, R.string.no_current_track, 
	    				Toast.LENGTH_LONG).show();
	    		handled = true;
		    	break;
		    default:
		    	break;
	    }
        return handled || ActionBarHelper.handleMenuItem(this, item) ||
        	super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
    	ActivityLifecycle.onPause(this);
    	
    	super.onPause();
		// Saved on every pause, so the last scroll position and current track survive even if the
		// process is killed.
		savePlaybackState();
    	retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	if(id == 2) {
			// Only while showingTrackInfo is set; each of the five sections shows its heading,
			// line and text together, or hides all three when its value is null or empty.
			if(showingTrackInfo && (trackInfoView != null)) {
	    		TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	    		if(textView != null) {
					// A missing title shows the track_has_no_title text instead of an empty field.
					if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					} else {
	    				textView.setText(getString(R.string.track_has_no_title));
	    			}
				}
	    		
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if(textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Posting the scroll runnable lets it run after the dialog has been laid
						// out.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
				            scrollView.post(new Audio63347ScrollToPosition(this, scrollView));
				        }
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if(textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
    	} else if(id == 3) {
    		// Starts the loader that fits the item: TrackInfoLoader on the URI for streams,
    		// MetadataLoaderTask on an asset file descriptor for assets, FileInfoTask on the URI
    		// otherwise; each is kept in trackInfoTask so it can be cancelled.
    		AudioItem audioItem = pendingTrack;
    		if(audioItem != null) {
    			if(audioItem.getSource().isStreaming()) {
	        		final TrackInfoLoader streamTask = new TrackInfoLoader(new Audio63347StreamInfoCallback(this, audioItem));
	        		this.trackInfoTask = streamTask;
	        		streamTask.execute(audioItem.getUri());
				} else {
	    			Audio63347TrackInfoCallback trackInfoCallback = new Audio63347TrackInfoCallback(this, audioItem);
					if(audioItem.isAsset()) {
						final MetadataLoaderTask metadataTask = new MetadataLoaderTask(trackInfoCallback);
						this.trackInfoTask = metadataTask;
						try {
			    			final String fileName = audioItem.getUri();
							// A dialog restored while the playlist loads again has no playlist yet;
							// its folder is the name the playlist is built with.
							String audioFolder = playlist != null ? playlist.getFolder() : "Audio63347/playlist_470087_503402_63347";
							// A folder of "F" and a file of "a.mp3" give the asset path "F/a.mp3";
							// a null or empty folder uses the file name alone.
							String assetPath = (audioFolder != null) && !("".equals(audioFolder))
									? audioFolder + "/" + fileName : fileName;
		    				metadataTask.execute(getAssets().openFd(assetPath));
						} catch(IOException excp) {
							excp.printStackTrace();
							// When the asset cannot be opened, the pending state is cleared and
							// the item is passed straight to the show-info task without metadata.
							this.trackInfoTask = null;
							this.pendingTrack = null;
	    					if(handler != null) { 
	    						handler.post(new Audio63347ShowTrackInfoTask(this, audioItem));
	    					}
						}
					} else {					
						final FileInfoTask fileTask = new FileInfoTask(trackInfoCallback);
						this.trackInfoTask = fileTask;
						fileTask.execute(audioItem.getUri());
					}			
				}
			} else {
    			// Without a pending item, only the error task is posted.
    			if(handler != null) { 
    				handler.post(new Audio63347TrackInfoErrorTask(this));
    			}
			}
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Checks the submenu entries that match the stored modes each time the menu is shown.
    	MenuItem item = menu.findItem(R.id.shuffle_mode);
    	if(item != null) {
    		SubMenu subMenu = item.getSubMenu();
    		if(subMenu != null) {
    			item = subMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? 
    					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
    			if(item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	item = menu.findItem(R.id.repeat_mode);
    	if(item != null) {
    		SubMenu subMenu = item.getSubMenu();
    		if(subMenu != null) {
    			int id;
    			RepeatMode repeatMode = getRepeatMode();
    			switch(repeatMode) {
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
    			item = subMenu.findItem(id);
    			if(item != null) {
    				item.setChecked(true);
    			}
    		}
    	}
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// Only for expandable playlists: an EXPANDED status triggers a new expansion and SAVED
    	// reloads with a one-day maximum age; any other status does nothing.
    	if(playlistExpandable) {
    		ActivityLifecycle.onRestart();
			PlaylistStatus expandStatus = Audio63347_PlaylistManager.readStatus(this);
			if(expandStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(expandStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
    	}
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	listState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The saved list state is applied once and then dropped, so later resumes do not reset the
        // scroll.
        if(listState != null) {
	        getListView().onRestoreInstanceState(listState);
	        listState = null;
        }
        ActivityLifecycle.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks the configuration change; onPause clears the flag again.
        retainingConfig = true;
    	return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	listState = getListView().onSaveInstanceState();
    	outState.putParcelable("listState", listState);
    	// pendingTrack is saved only when non-null, so onCreate reads null when no query was
    	// pending.
    	if(pendingTrack != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrack);
    	}
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the dialog only while it is showing; otherwise no value is
		// stored and onCreate falls back to 0.
		if(showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				trackInfoScrollY = view.getScrollY();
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
    	
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
		outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycle.onStart(this);
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeStyle);
        sourceType = PodcastPreferences.getPlaybackSource(this);
        
    	// Binds only when neither connected nor already binding; onStop resets both flags, so each
    	// start binds at most once.
    	if(!serviceConnected && !serviceBindRequested) {
    		serviceBindRequested = true;
        	final Intent intent = new Intent("com.calnovex.adhan.audio.action.START", null, 
					this, 
    				AudioService.class);
        	intent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
        	bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    	}

    	if(serviceReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.calnovex.adhan.broadcast.STATE_CHANGED");
	    	filter.addAction("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	filter.addAction("com.calnovex.adhan.broadcast.POSITION_CHANGED");
	    	filter.addAction("com.calnovex.adhan.broadcast.TRACK_CHANGED");
	    	filter.addAction("com.calnovex.adhan.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	serviceReceiver = new Audio63347AudioServiceReceiver(this);
	    	if(serviceReceiver != null) {
	    		registerReceiver(serviceReceiver, filter);
	    	}
    	}

    	if(ringtoneReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.calnovex.adhan.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new Audio63347SetRingtoneReceiver(this);
	    	if(ringtoneReceiver != null) {
	    		registerReceiver(ringtoneReceiver, filter);
	    	}
    	}

    	if(playlistReceiver == null) {
	        final IntentFilter filter = new IntentFilter("com.calnovex.adhan.Audio63347.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.calnovex.adhan.Audio63347.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.calnovex.adhan.Audio63347.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.calnovex.adhan.Audio63347.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.calnovex.adhan.Audio63347.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new Audio63347PlaylistManagerReceiver(this);
	    	if(playlistReceiver != null) {
	    		registerReceiver(playlistReceiver, filter);
	    	}
    	}
    	
    	// Brings the controls in line with the service reference currently held; with none, the
    	// seek bar is disabled.
    	updateSeekBar();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();

		// The playlist is saved unless the manager is already saving or expanding it.
		if(playlistExpandable && !Audio63347_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

    	// Unbinds whenever a bind was issued, even one still pending, matching the bind made in
    	// onStart or playTrack.
    	if(serviceConnected || serviceBindRequested) {
			unbindService(serviceConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}
    	
    	if(serviceReceiver != null) {
	    	unregisterReceiver(serviceReceiver);
	    	serviceReceiver = null;
    	}
    	
    	if(ringtoneReceiver != null) {
	    	unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
    	}

    	if(playlistReceiver != null) {
	    	unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
    	}
    	
    	// Dropping these cached views makes updateSeekBar and setTrackTitle look them up again on
    	// the next start.
    	trackTitleView = null;
    	seekBar = null;
    	
    	hideRefreshProgress();

    	ActivityLifecycle.onStop(this);
    }
    
	@Override
    protected void onUserLeaveHint() {
	}

}
