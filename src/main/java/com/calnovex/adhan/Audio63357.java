/*
 * Shows a playlist of tracks in a list, with play, pause, previous, next, shuffle, repeat and seek
 * controls that drive a bound audio service through start intents and direct calls. The playlist
 * is either built straight from resource arrays or loaded and expanded by a playlist manager
 * service; that service's broadcasts hand a new playlist back, and it is bound to the list and
 * synced with the audio service. Shuffle and repeat choices are stored in shared preferences and
 * reapplied to every playlist that arrives. Service binding and three broadcast receivers are set
 * up in onStart() and torn down in onStop(). Each row has a context menu for ringtone, share and
 * track info, and track info is fetched by an async loader started when its progress dialog is
 * prepared.
 */
package com.calnovex.adhan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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
 * Implements View.OnClickListener so that one onClick() serves every control registered in
 * onCreate(), dispatching on the clicked view's id.
 */
public class Audio63357 extends SherlockListActivity implements View.OnClickListener {
  /**
   * Dialog ids passed to showDialog(). onCreateDialog() builds each dialog once, and
   * onPrepareDialog() fills it every time it is shown.
   */
  static final int ABOUT_DIALOG_ID = 0;
  static final int TRACK_INFO_DIALOG_ID = 2;
  static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

  static boolean selectTrackOnConnect = true;

  // Context menu group IDs.
  private static final int RINGTONE_GROUP = 1;
  private static final int NOTIFICATION_GROUP = 2;
  private static final int ALARM_GROUP = 3;
  private static final int SHARE_GROUP = 4;
  private static final int TRACK_INFO_GROUP = 6;
  private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
  private static final int DOWNLOAD_GROUP = 12;
  private static final int CANCEL_DOWNLOAD_GROUP = 13;
  private static final int PLAY_GROUP = 14;
  private static final int RESUME_GROUP = 15;
  private static final int PAUSE_GROUP = 16;
  private static final int STOP_GROUP = 17;
  private static final int RESET_PROGRESS_GROUP = 18;
  private static final int DELETE_DOWNLOAD_GROUP = 19;

  /**
   * Shared by every instance; onCreate() asks it whether the action bar should show home-as-up for
   * the "classic" style.
   */
  private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

  /**
   * Non-null only after onCreateOptionsMenu() has run with needRefreshAction set. While it is
   * null, showRefreshProgress() records the request in progressPending instead of showing it.
   */
  private MenuItem refreshMenuItem;
  /**
   * The track info fields are written into the instance state and read back in onCreate().
   * onPrepareDialog() shows each one, hiding its heading, line and text when the value is null or
   * empty.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Last text given to setTrackTitle(), kept even when the title view is missing. It is saved as
   * StatusText and compared against the no_track string by the service receiver.
   */
  String statusText;
  private View trackInfoView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageView backgroundImageView;
  /**
   * These flags start true and are never changed here; they gate the ringtone, notification, alarm
   * and share context items and the share action in the options menu.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  TextView timeCurrentView;
  private TextView timeTotalView;
  SeekBar seekBar;
  /**
   * Null until it is built in onCreate() or delivered by a playlist manager broadcast, so every
   * user checks it for null.
   */
  Playlist playlist;
  /**
   * When true, the next bindListAdapter() call that finds both a playlist and a service starts
   * track 0 if the service is idle, or active on a different playlist, and then clears the flag.
   */
  boolean needsPlaylistSync;
  /**
   * -1 means the theme has not been resolved yet; onCreate() replaces it with the index from
   * ActionBarHelper.
   */
  int themeId = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart().
   */
  private PlaybackSource streamType = PlaybackSource.STREAM;
  private Toast toast = null;
  /**
   * Added to a row position to get the playlist index, both in onListItemClick() and in the
   * context menu handlers.
   */
  private int listOffset;
  /**
   * List view state taken in onSaveInstanceState() or onRestoreInstanceState(), applied once in
   * onResume() and then cleared.
   */
  private Parcelable listState;
  /**
   * Item whose track info is being fetched. The context menu sets it before showing the progress
   * dialog, onPrepareDialog() reads it, and it survives recreation as GettingTrackInfo. While it
   * is non-null, onCreate() loads the playlist with a max age of 0.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * True from onRetainNonConfigurationInstance() until the next onPause().
   */
  private boolean retainingConfig;
  private CancellableTask loadTask;
  /**
   * The running track info loader; onDestroy() cancels it with interruption allowed.
   */
  CancellableTask trackInfoTask;
  /**
   * Set when refresh progress was asked for before the refresh menu item existed, so that
   * onCreateOptionsMenu() can show it later. Saved as StartProgressWhenActionReady.
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu() keeps the refresh item or removes it. It is set only for
   * playlists that can be expanded from resources.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  boolean showingTrackInfo;
  AudioService audioService;
  /**
   * bindRequested stops onStart() and playTrack() from calling bindService() again while a bind is
   * pending. onStop() unbinds when either flag is set and clears both.
   */
  boolean serviceBound = false;
  private boolean bindRequested = false;
  boolean cacheServiceBound;
  AudioCacheService audioCacheService;
  CancellableTask listTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  boolean blinkOn = false;
  /**
   * Used to post the track info fallback and error runnables, so they run after onPrepareDialog()
   * has returned rather than inside it.
   */
  private final Handler uiHandler = new Handler();
  private int displayRotation = -1;
  private ServiceConnection playerConnection = new Audio63357PlaybackConnection(this);
  private ServiceConnection cacheConnection = new Audio63357CacheConnection(this);
  /**
   * Started by startTimeBlink() when playback pauses and stopped by showCurrentTime().
   */
  PositionTicker blinkTicker = new PositionTicker(new Audio63357VisibilityBlinker(this));
  /**
   * updateSeekBar() posts this one second ahead, and only while the service reports that it is
   * playing.
   */
  Runnable progressRunnable = new Audio63357ProgressUpdater(this);

  /**
   * Builds share text as "title (artist, album, year)", leaving out empty parts and their commas.
   * For example, title "T", artist "X", album "Y" and no year give "T (X, Y)", and a title alone
   * stays "T". The URI is appended when showsUri() is set. With no title, the URI is used on its
   * own.
   */
  private String describeItem(final AudioItem item) {
    String text;

    if (item != null) {
      text = item.getTitle();

      if (text != null && text.length() > 0) {
        final String artist = item.getArtist();
        final String album = item.getAlbum();
        final String year = item.getYear();
        final boolean hasArtist = artist != null && artist.length() > 0;
        final boolean hasAlbum = album != null && album.length() > 0;
        final boolean hasYear = year != null && year.length() > 0;

        // The parentheses are added only when at least one detail exists, so a bare title gets no
        // "()" suffix.
        if (hasArtist || hasAlbum || hasYear) {
          String details = text + " (";

          if (hasArtist) {
            details = details + artist;

            if (hasAlbum) {
              details = details + ", " + album;
            }

            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasAlbum) {
            details = details + album;

            if (hasYear) {
              details = details + ", " + year;
            }
          } else if (hasYear) {
            details = details + year;
          }

          text = details + ")";
        }

        if (item.showsUri()) {
          if (text.length() > 0) {
            text = text + " ";
          }

          text = text + item.getUri();
        }
      } else {
        // An item without a title falls back to its URI whether or not showsUri() is set, and to
        // an empty string when there is no URI either.
        final String uri = item.getUri();

        if (uri != null && uri.length() > 0) {
          text = item.getUri();
        } else {
          text = "";
        }
      }
    } else {
      text = "";
    }

    // Empty text is returned unwrapped, so callers can test length() == 0 and substitute their own
    // default text.
    return text.length() == 0 ? text : getString(R.string.listening_to, text);
  }

  /**
   * Checks run in a fixed order: external storage is mounted, a playlist exists, the index holds
   * an item, the item is not a live stream, and, for the ringtone type only, the device has a
   * phone. The first failed check shows a long toast. Otherwise SetRingtoneService is started with
   * the item, the playlist folder and the type, and its outcome comes back as a broadcast to
   * SetRingtoneReceiver.
   */
  private void setItemAsRingtone(final int index, final int type) {
    // The type must be one of the three RingtoneManager constants even on this path, because
    // getRingtoneTypeName() throws for any other value.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;

        if (playlist.hasIndex(index)) {
          item = playlist.getItem(index);
        } else {
          item = null;
        }

        if (item != null) {
          if (item.getSource().isStreaming()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
            intent.putExtra("com.calnovex.adhan.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist, accepting it only if it is no older
   * than maxAgeMillis. The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
   * makes the receiver expand the playlist from resources.
   */
  private void requestPlaylistLoad(final long maxAgeMillis) {
    final Intent intent = new Intent("com.calnovex.adhan.Audio63357.PlaylistManager.action.LOAD", null,
        this, Audio63357_PlaylistManager.class);
    intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63357_playlist.json");
    intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * The adapter is created only once; later calls just hand it the current playlist. The scroll
   * position saved by saveListPosition() is then restored. A null view makes the method do
   * nothing.
   */
  private void bindListAdapter(final ListView view) {
    if (view != null) {
      if (getListAdapter() == null) {
        setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63357));
      } else {
        final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

      if (preferences != null) {
        final int index = preferences.getInt("listIndex", 0);
        final int top = preferences.getInt("listTop", 0);
        // setSelectionFromTop(index, top) puts row index at top pixels from the list's top edge.
        // For example, 4 and -12 show row 4 scrolled 12 pixels up.
        getListView().setSelectionFromTop(index, top);
      }

      if (needsPlaylistSync && playlist != null && audioService != null) {
        final boolean samePlaylist = playlist.isSameSourceAs(audioService.getPlaylist());

        // && binds tighter than ||: playback starts when the service is idle, or when it is active
        // on a playlist from another source. A service already active on this playlist is left
        // alone.
        if (audioService.isIdle() || audioService.isActive() && !samePlaylist) {
          playTrack(0);
        }

        needsPlaylistSync = false;
      }
    }
  }

  /**
   * Only SHUFFLE shows the "on" image; SEQUENTIAL and any other order show "off".
   */
  private void updateShuffleIndicator(final PlayOrder order) {
    final ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);

    if (view != null) {
      switch (order) {
      case SEQUENTIAL:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;

      case SHUFFLE:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
        break;

      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
        break;
      }
    }
  }

  /**
   * Sets the order on both the activity's playlist and the service's playlist. The service's copy
   * is not shuffled a second time when isSameContentAs() says it holds the activity's tracks in
   * the same order. The choice is stored as PLAYLIST_MODE, which getPlaylistMode() reads back. A
   * null or empty message shows no toast.
   */
  private void setPlaylistMode(final PlayOrder order, final String message) {
    if (playlist != null) {
      playlist.setPlayOrder(order);

      // Switching to SEQUENTIAL only changes the order flag; it does not undo a shuffle already
      // done.
      if (order == PlayOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist;

    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.setPlayOrder(order);

      if (order == PlayOrder.SHUFFLE
          && (playlist != null ? !servicePlaylist.isSameContentAs(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(order);

    // This named preferences file holds both modes and is read by getPlaylistMode() and
    // getRepeatMode(). List position is kept separately, in getPreferences().
    final SharedPreferences preferences = getSharedPreferences("com.calnovex.adhan.AudioActivity",
        MODE_PRIVATE);

    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", order.name());
        // commit() writes synchronously, so a getPlaylistMode() call right after this reads the
        // new order.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(final RepeatMode mode) {
    final ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

    if (view != null) {
      switch (mode) {
      case OFF:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;

      case ONE_TRACK:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
        break;

      case ALL_TRACKS:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
        break;

      default:
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
        break;
      }
    }
  }

  /**
   * Works without a bound service or a playlist; the choice is still shown and stored under
   * REPEAT_MODE for the next playlist.
   */
  private void setRepeatMode(final RepeatMode mode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.setRepeatMode(mode);
    }

    updateRepeatIndicator(mode);

    final SharedPreferences preferences = getSharedPreferences("com.calnovex.adhan.AudioActivity",
        MODE_PRIVATE);

    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One Toast instance is created lazily and reused, so repeated mode changes update a single
   * toast's text instead of building a new toast each time.
   */
  private void showToast(final String message) {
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

  /**
   * The pause button is shown only when playing is true and the service is on this activity's
   * playlist; otherwise the play button is shown. Exactly one of the two is visible whenever both
   * views exist.
   */
  private void updatePlayPauseButtons(final boolean playing) {
    final boolean showPause = playing && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False when the cache service isn't bound or the URI is null or empty; otherwise it checks
   * whether a file exists at the cache path for the URI.
   */
  private boolean isCached(final String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getPath(uri)).exists();
  }

  /**
   * Marks index as current, then starts playback only when the adapter has an item there and the
   * service is known. The service gets the playlist and a play intent carrying TRACK_INDEX. The
   * list adapter must already be set, because getListAdapter() is used without a null check.
   */
  void playTrack(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    if (getListAdapter().getItem(index) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.prepare();
      audioService.setPlayOnLoad(false);
      final Intent intent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
      intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes the next updateSeekBar() set the title again from the
      // service's current track.
      trackTitleView = null;

      // Binds here when it isn't bound yet; otherwise the seek bar is refreshed right away for the
      // new track.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  // Hands a newly loaded playlist to the audio service, keeping its current track when it is
  // playing the same playlist.
  private void syncServicePlaylist(final Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      final Playlist oldPlaylist = audioService.getPlaylist();

      if (oldPlaylist != null) {
        // Prepared every time the service already holds a playlist, before any comparison below.
        Playlist.prepareForMerge();

        // When the service's old playlist equals the activity's playlist, no index mapping is done
        // and only the player state is copied.
        if (!oldPlaylist.equalsPlaylist(playlist)) {
          // A playlist from another source leaves the service untouched, including its playlist
          // and its prepared state.
          if (!oldPlaylist.isSameSourceAs(newPlaylist)) {
            return;
          }

          // The old current index is kept when it still points at the track the service is on.
          // Otherwise the service's current item is looked up in the new playlist, first as an
          // item and then by URI. For example, a track at old index 3 that moved to 5 is found at
          // 5.
          int newIndex = oldPlaylist.getCurrentIndex();

          if (newIndex == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(newIndex),
              audioService.getCurrentItem())) {
            final AudioItem current = audioService.getCurrentItem();

            if (current != null) {
              newIndex = newPlaylist.indexOfItem(current);

              if (newIndex == -1) {
                newIndex = newPlaylist.indexOfUri(current.getUri());
              }
            } else {
              newIndex = -1;
            }
          }

          // An index of -1, or one outside the new playlist, leaves the new playlist's current
          // index as it was.
          if (newPlaylist.hasIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }

        // Carries the service's playing, paused or stopped state over, so list rows for the new
        // playlist show the same state.
        newPlaylist.setPlayerState(audioService.getPlayerState());
      }

      audioService.setPlaylist(newPlaylist);
      audioService.prepare();
    }
  }

  private void setTotalTimeText(final String text) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }

    if (timeTotalView != null) {
      timeTotalView.setText(text);
    }
  }

  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other value.
   */
  private String getRingtoneTypeName(final int type) {
    String name;

    switch (type) {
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
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    return name;
  }

  void setCurrentTimeText(final String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * statusText is updated even when the title view can't be found, so the text still reaches the
   * saved instance state.
   */
  final void setTrackTitle(final String text) {
    this.statusText = text;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Builds a new, empty playlist carrying the name, stored modes and owner, makes it the manager's
   * current playlist, and sends EXPAND with the four resource arrays. The manager is asked to save
   * the JSON file afterwards. Refresh progress stays visible until PLAYLIST_EXPANDED, or an
   * ERROR_EXPANDING status, hides it.
   */
  final void expandPlaylist() {
    final Intent intent = new Intent("com.calnovex.adhan.Audio63357.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio63357_PlaylistManager.class);
    final Playlist expandable = new PlaylistBuilder(this)
        .setName("Audio63357/playlist_470087_503402_63357")
        .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode())
        .setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

    if (expandable != null) {
      // Must be set before startService(), because the manager picks the playlist up from this
      // static slot rather than from the intent.
      Audio63357_PlaylistManager.setCurrentPlaylist(expandable);
      intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio63357_track_files);
      intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio63357_track_titles);
      intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio63357_track_descriptions);
      intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio63357_track_types);
      intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63357_playlist.json");
      intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshProgress();
    } else {
      // If the builder returns null, the list is rebound to whatever playlist the activity already
      // holds.
      Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
      bindListAdapter(getListView());
    }
  }

  /**
   * Preferences always yield a mode, OFF by default, so the playlist and service fallbacks are
   * reached only when getSharedPreferences() returns null. The stored string must be a RepeatMode
   * name, as written by setRepeatMode(), since valueOf() accepts nothing else.
   */
  final RepeatMode getRepeatMode() {
    RepeatMode mode = null;
    final SharedPreferences preferences = getSharedPreferences("com.calnovex.adhan.AudioActivity",
        MODE_PRIVATE);

    if (preferences != null) {
      mode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.getRepeatMode();
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Same lookup as getRepeatMode(): the stored PLAYLIST_MODE name, or SEQUENTIAL by default, with
   * the fallbacks used only when there are no preferences.
   */
  final PlayOrder getPlaylistMode() {
    PlayOrder order = null;
    final SharedPreferences preferences = getSharedPreferences("com.calnovex.adhan.AudioActivity",
        MODE_PRIVATE);

    if (preferences != null) {
      order = PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE",
          PlayOrder.SEQUENTIAL.name()));
    }

    if (order == null) {
      if (playlist != null) {
        order = playlist.getPlayOrder();
      } else if (audioService != null) {
        order = audioService.getPlayOrder();
      } else {
        order = PlayOrder.SEQUENTIAL;
      }
    }

    return order;
  }

  /**
   * Saves the first visible row and its pixel offset, which bindListAdapter() reads back. For
   * example, row 4 scrolled 12 pixels up is stored as listIndex 4 and listTop -12. A list with no
   * children stores top 0.
   */
  private void saveListPosition() {
    final int firstVisiblePosition = getListView().getFirstVisiblePosition();
    final View firstChild = getListView().getChildAt(0);
    final int top = firstChild == null ? 0 : firstChild.getTop();
    final SharedPreferences preferences = getPreferences(MODE_PRIVATE);

    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();

      if (editor != null) {
        editor.putInt("listIndex", firstVisiblePosition);
        editor.putInt("listTop", top);

        // Player state and current track are stored only when there is a playlist; they go into
        // the same activity-private preferences.
        if (playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  /**
   * Compares playlist sources only, not playback state, so it is true even when the service is
   * stopped on this playlist.
   */
  final boolean isPlaylistPlaying() {
    return audioService != null && playlist != null
        && playlist.isSameSourceAs(audioService.getPlaylist());
  }

  /**
   * Stops the pause blink and then sets the time view visible, whatever phase the blink left it
   * in. It does nothing before the time view has been looked up.
   */
  private void showCurrentTime() {
    if (blinkTicker != null && timeCurrentView != null) {
      blinkTicker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * PHONE_TYPE_NONE marks a device without a phone radio. A missing TelephonyManager is treated as
   * a phone, so ringtones stay allowed.
   */
  private boolean canSetRingtone() {
    final TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Text comes from the service's current track name, skipping the no_track placeholder, with the
   * URI appended when showsUri() is set. Without a current service track, describeItem() of the
   * playlist's current item is used. If both give nothing, the text is "listening to" plus the
   * action bar title.
   */
  private Intent buildShareIntent() {
    String text = "";

    if (audioService != null && audioService.hasCurrentTrack()) {
      final String nowPlaying = audioService.getCurrentTrackName();

      if (nowPlaying != null && nowPlaying.length() > 0
          && !nowPlaying.equals(getString(R.string.no_track))) {
        text = getString(R.string.listening_to, nowPlaying);
      }

      final AudioItem item = audioService.getCurrentItem();

      if (item != null && item.showsUri()) {
        if (text.length() > 0) {
          text = text + " ";
        }

        text = text + item.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      text = describeItem(playlist.getCurrentItem());
    }

    final String shareText = text.length() == 0
        ? getString(R.string.listening_to, ActionBarHelper.getTitleFor(this, themeId)) : text;
    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
    sendIntent.setType("text/plain");
    sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
    return sendIntent;
  }

  /**
   * Replaces the refresh item's icon with an indeterminate progress view.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      progressPending = false;
    } else {
      // The options menu isn't ready yet; show the progress once it is.
      progressPending = true;
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    // The time text is reset even when no seek bar is found.
    setCurrentTimeText("0:00");
  }

  /**
   * progressPending is always cleared, so a progress request still waiting for the menu is dropped
   * as well.
   */
  final void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }

    progressPending = false;
  }

  /**
   * The seek bar is looked up again on every call because onStop() clears it. It is enabled only
   * while the service is on this playlist. Its max is the duration and its progress the position,
   * and -1 from either shows "0:00". A new change listener is attached on each call.
   */
  final void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null) {
      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is filled only when the cached title view has been cleared, which
          // playTrack() and onStop() do.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getCurrentTrackName());
          }

          final int position = audioService.getPosition();

          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          final int duration = audioService.getDuration();

          if (duration != -1) {
            setTotalTimeText(TimeFormat.format(duration));
          } else {
            setTotalTimeText("0:00");
          }

          // progressRunnable is posted only while playing, so a paused or stopped track stops the
          // one-second refresh.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new Audio63357SeekBarListener(this));
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Publishes the playlist in the manager's static slot before starting SAVE, which the manager
   * reads from there. The PLAYLIST_SAVED reply is ignored by the receiver.
   */
  final void savePlaylist() {
    final Intent intent = new Intent("com.calnovex.adhan.Audio63357.PlaylistManager.action.SAVE", null,
        this, Audio63357_PlaylistManager.class);
    intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63357_playlist.json");
    Audio63357_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  void startTimeBlink() {
    if (blinkTicker != null) {
      blinkTicker.start();
    }
  }

  /**
   * Both indicators are read from the stored preferences, not from the playlist or the service.
   */
  void updateModeIndicators() {
    updateShuffleIndicator(getPlaylistMode());
    updateRepeatIndicator(getRepeatMode());
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode,
      final Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    ActivityLifecycle.onBackPressed(this);
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and sends its current index, or 0 without a playlist.
   * Previous and next go through the service only when it is on this playlist; otherwise they just
   * move the local current index and redraw the list without playing. The shuffle box toggles the
   * order, and the repeat box cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(final View v) {
    if (v == null) {
      return;
    }

    final int id = v.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.prepare();
        final Intent playIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        playIntent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX",
            playlist != null ?  playlist.getCurrentIndex() : 0);
        // PLAYER_TYPE 0 matches the value onStart() sends when binding.
        playIntent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
        startService(playIntent);
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
        startService(pauseIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        final Intent stopIntent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(stopIntent);
      }
    } else if (id == R.id.prev) {
      if (isPlaylistPlaying()) {
        final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
            audioService.getClass());
        startService(prevIntent);
      } else {
        if (playlist != null) {
          playlist.previous();
          final BaseAdapter adapter = (BaseAdapter) getListAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlaylistPlaying()) {
        final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
            audioService.getClass());
        startService(nextIntent);
      } else {
        if (playlist != null) {
          playlist.advance(TrackAdvanceReason.MANUAL);
          final BaseAdapter adapter = (BaseAdapter) getListAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.indicator_shuffle_box) {
      if (getPlaylistMode() == PlayOrder.SEQUENTIAL) {
        setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat_box) {
      final RepeatMode repeat = getRepeatMode();

      switch (repeat) {
      case OFF:
        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;

      case ONE_TRACK:
        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;

      case ALL_TRACKS:
        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      }
    }
  }

  /**
   * The item id is the row position set by onCreateContextMenu(), and listOffset turns it into a
   * playlist index. Every known group returns true even when its action is disabled or nothing
   * happens, so the selection is always consumed. Unknown groups and id -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(final android.view.MenuItem item) {
    final int index = item.getItemId();

    if (index != -1) {
      final int absIndex = listOffset + index;

      switch (item.getGroupId()) {
      case RINGTONE_GROUP: {
        if (ringtoneEnabled) {
          setItemAsRingtone(absIndex, RingtoneManager.TYPE_RINGTONE);
        }

        return true;
      }

      case NOTIFICATION_GROUP: {
        if (notificationEnabled) {
          setItemAsRingtone(absIndex, RingtoneManager.TYPE_NOTIFICATION);
        }

        return true;
      }

      case ALARM_GROUP: {
        if (alarmEnabled) {
          setItemAsRingtone(absIndex, RingtoneManager.TYPE_ALARM);
        }

        return true;
      }

      // Unlike the share action, this shares the selected row's description, and it falls back to
      // the app title when describeItem() returns empty text.
      case SHARE_GROUP: {
        if (shareMenuEnabled) {
          Intent sendIntent = null;

          if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(absIndex);

            if (audioItem != null) {
              String shareText = describeItem(audioItem);

              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    ActionBarHelper.getTitleFor(this, themeId));
              }

              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }

        return true;
      }

      case TRACK_INFO_GROUP: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(absIndex);

          if (audioItem != null) {
            pendingTrackInfoItem = audioItem;
            // The fetch itself starts in onPrepareDialog() for this dialog, which reads
            // pendingTrackInfoItem.
            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
          }
        }

        return true;
      }

      case DOWNLOAD_AND_PLAY_GROUP: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(absIndex);

          // Only cacheable, non-streaming items are downloaded. A bound cache service is called
          // directly; otherwise AudioCacheService is started with a DOWNLOAD intent whose AUTOPLAY
          // is true here and false for the plain download group.
          if (audioItem != null && audioItem.isCacheable()
              && !audioItem.getSource().isStreaming()) {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(audioItem.getUri(), false, true);
            } else {
              final Intent downloadIntent = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.calnovex.adhan.extra.FROM_URI", audioItem.getUri());
              downloadIntent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
          }
        }

        return true;
      }

      case DOWNLOAD_GROUP: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(absIndex);

          if (audioItem != null && audioItem.isCacheable()
              && !audioItem.getSource().isStreaming()) {
            if (audioCacheService != null) {
              audioCacheService.requestDownload(audioItem.getUri(), false, false);
            } else {
              final Intent downloadIntent = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.calnovex.adhan.extra.FROM_URI", audioItem.getUri());
              downloadIntent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }

        return true;
      }

      case DELETE_DOWNLOAD_GROUP: {
        if (playlist != null) {
          final AudioItem audioItem = playlist.getItem(absIndex);

          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.getUri());
            } else {
              final Intent deleteIntent = new Intent("com.calnovex.adhan.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("com.calnovex.adhan.extra.FROM_URI", audioItem.getUri());
              startService(deleteIntent);
            }
          }
        }

        return true;
      }

      // Cancelling needs the bound cache service; there is no intent path as there is for download
      // and delete.
      case CANCEL_DOWNLOAD_GROUP: {
        if (playlist != null && audioCacheService != null) {
          final AudioItem audioItem = playlist.getItem(absIndex);

          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.getUri());
          }
        }

        return true;
      }

      case PLAY_GROUP: {
        playTrack(absIndex);

        return true;
      }

      case RESUME_GROUP: {
        playTrack(absIndex);

        return true;
      }

      // Pause and stop act only when the selected row is the current track of the playlist the
      // service is playing; any other row is ignored.
      case PAUSE_GROUP: {
        if (audioService != null && playlist != null) {
          boolean selectedItemIsPlaying = false;

          if (playlist.isSameSourceAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(absIndex)) {
            selectedItemIsPlaying = true;
          }

          if (selectedItemIsPlaying) {
            audioService.prepare();
            audioService.setPlayOnLoad(false);
            startService(new Intent(audioService.getPauseAction(), null, this,
                audioService.getClass()));
          }
        }

        return true;
      }

      case STOP_GROUP: {
        if (audioService != null && playlist != null) {
          boolean selectedItemIsPlaying = false;

          if (playlist.isSameSourceAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(absIndex)) {
            selectedItemIsPlaying = true;
          }

          if (selectedItemIsPlaying) {
            audioService.prepare();
            audioService.setPlayOnLoad(false);
            startService(new Intent(audioService.getStopAction(), null, this,
                audioService.getClass()));
          }
        }

        return true;
      }

      case RESET_PROGRESS_GROUP: {
        if (audioService != null && playlist != null) {
          boolean updateAdapter = false;

          // The player is only rewound when it is playing this playlist and the selected track is
          // its current one.
          if (playlist.isSameSourceAs(audioService.getPlaylist())
              && playlist.isCurrentIndex(absIndex)) {
            audioService.prepare();
            audioService.setPlayOnLoad(false);
            audioService.seekTo(0);

            if (audioCacheService != null) {
              // The cached progress for the track's URL is zeroed whether or not the player was
              // rewound. Without a cache service, a non-current row changes nothing and the list
              // isn't redrawn.
              audioCacheService.setProgress(playlist.getItemUrl(absIndex), 0);
            }

            updateAdapter = true;
          } else {
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUrl(absIndex), 0);
              updateAdapter = true;
            }
          }

          if (updateAdapter) {
            final BaseAdapter adapter = (BaseAdapter) getListAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }

        return true;
      }

      default: {
        return super.onContextItemSelected(item);
      }
      }
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Inflates the controls, wires the buttons, themes the action bar and restores saved state. It
   * then either asks the manager to load an expandable playlist or builds the playlist directly
   * from the resource arrays. When the manager is already loading or expanding, it only works out
   * whether the playlist is expandable and shows progress if it is expanding.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.audio_list);

    View view;
    final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID lets the controls keep the ids from their own layout.
      // The findViewById() calls for play, pause, prev, next and the indicators depend on those
      // ids.
      stub.setInflatedId(View.NO_ID);
      view = stub.inflate();

      // If inflation yields no view, the stub is hidden and the title color is left as it is.
      if (view == null) {
        stub.setVisibility(View.GONE);
      } else {
        final TextView trackTitle = (TextView) view.findViewById(R.id.track_title);

        if (trackTitle != null) {
          try {
            final int color = Color.parseColor("#bebebe");
            trackTitle.setTextColor(color);
          } catch (final IllegalArgumentException e) {
            // Keep the layout's text color.
          }
        }
      }
    }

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

    final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    final View shuffleBox = findViewById(R.id.indicator_shuffle_box);

    if (shuffleBox != null) {
      shuffleBox.setOnClickListener(this);
    }

    final View repeatBox = findViewById(R.id.indicator_repeat_box);

    if (repeatBox != null) {
      repeatBox.setOnClickListener(this);
    }

    if (themeId == -1) {
      themeId = ActionBarHelper.getThemeIndexFor(this);
    }

    final ActionBar ab = getSupportActionBar();

    if (ab != null) {
      ActionBarHelper.configureBar(ab, false, homeAsUpHelper.shouldUseHomeAsUp(this,
          "classic"));

      ActionBarHelper.applyTheme(this, ab, themeId);
    }

    final ListView listView = getListView();
    // Long presses on rows now open the context menu built by onCreateContextMenu().
    registerForContextMenu(listView);

    backgroundImageView = (ImageView) findViewById(R.id.background_image);

    if (backgroundImageView != null) {
      ImageLoader.loadInto(backgroundImageView, getResources(),
          R.drawable.audio63357_background_image);
    }

    final View frostingView = findViewById(R.id.background_frosting);

    if (frostingView != null) {
      // ARGB color: alpha 0x7f makes the dark gray about half opaque over the background image.
      frostingView.setBackgroundColor(0x7f333333);
    }

    // Restore the state saved by onSaveInstanceState().
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Cleared on every creation, so a recreated activity doesn't start track 0 on its own.
    needsPlaylistSync = false;

    if (!Audio63357_PlaylistManager.isLoadingOrExpanding(this)) {
      // See if the playlist is expandable.
      playlistExpandable = Playlist.canLoadFromResources(this, R.array.Audio63357_track_types,
          R.array.Audio63357_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        // Accept a saved playlist up to a day old, unless track info is being shown or fetched.
        long maxAgeMillis;

        if (!showingTrackInfo && !(pendingTrackInfoItem != null)) {
          // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int before being widened to
          // long.
          maxAgeMillis = 24 * 60 * 60 * 1000;
        } else {
          maxAgeMillis = 0;
        }

        requestPlaylistLoad(maxAgeMillis);
      } else {
        // This isn't an expandable playlist, so it is built directly from the resources.
        playlist = new PlaylistBuilder(this).setName("Audio63357/playlist_470087_503402_63357").
            setResources(this, R.array.Audio63357_track_files, R.array.Audio63357_track_titles,
                R.array.Audio63357_track_descriptions, R.array.Audio63357_track_types).
                setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlayOrder(getPlaylistMode()).
                setRepeatMode(getRepeatMode()).setOwner(getClass().getName()).build();

        bindListAdapter(listView);
      }
    } else {
      // After a recreation, the flags restored from the bundle are kept instead of being worked
      // out again.
      if (savedInstanceState == null) {
        // The playlist is being loaded; we only need to know whether it's expandable.
        playlistExpandable = Playlist.canLoadFromResources(this, R.array.Audio63357_track_types,
            R.array.Audio63357_track_files);

        needRefreshAction = playlistExpandable;
      }

      // In case the playlist is expanding, show the progress in the options menu.
      if (Audio63357_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Make sure that media/volume keys adjust music volume rather than ringtone, call volume
    // or alarm volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout layout = (LinearLayout) findViewById(R.id.contentLayout);
    ActivityLifecycle.onCreate(this, layout);
    ScreenHelper.configure(this);

    // Cache our display rotation.
    final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

    // The rotation is stored only when a default display is found.
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Items are added only when the row maps to a valid playlist index. Each item's id is the raw
   * row position, not the playlist index. Track info needs a non-null item, and the ringtone item
   * also needs a device with a phone.
   */
  @Override
  public void onCreateContextMenu(final ContextMenu menu, final View v,
      final ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
    String title = null;
    AudioItem audioItem = null;
    int index = -1;
    index = info.position + listOffset;

    if (playlist != null && playlist.hasIndex(index)) {
      audioItem = playlist.getItem(index);

      if (audioItem != null) {
        title = audioItem.getTitle();
        menu.setHeaderTitle(title);
        menu.add(TRACK_INFO_GROUP, info.position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && canSetRingtone()) {
        menu.add(RINGTONE_GROUP, info.position, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        menu.add(NOTIFICATION_GROUP, info.position, 0,
            R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        menu.add(ALARM_GROUP, info.position, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareMenuEnabled) {
        menu.add(SHARE_GROUP, info.position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Called once per id by the managed dialog mechanism. The track info view is kept in a field so
   * that onPrepareDialog() and onSaveInstanceState() can reach its child views.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;

    switch (id) {
    case ABOUT_DIALOG_ID: {
      dialog = AboutDialogs.createAboutDialog(this);
      break;
    }

    case TRACK_INFO_DIALOG_ID: {
      final LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);

      dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(
          trackInfoView).setPositiveButton(android.R.string.ok, new Audio63357DismissOnClickListener(this)).
          setOnCancelListener(new Audio63357DismissOnCancelListener(this)).create();

      break;
    }

    case TRACK_INFO_PROGRESS_DIALOG_ID: {
      final ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new Audio63357CancelTaskListener(this));
      break;
    }

    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  /**
   * The share intent is built when the menu is created, so it reflects what was playing at that
   * time. The provider's setShareHistoryFileName() is called before the intent is set.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // The audio menu is inflated first, the default menu after it.
    final MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareActionEnabled) {
      final MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        final ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();

        if (shareProvider != null) {
          shareProvider.setShareHistoryFileName("share_history.xml");

          final Intent sendIntent = buildShareIntent();
          shareProvider.setShareIntent(sendIntent);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);

    // The refresh item exists only while needRefreshAction is set, and a progress request made
    // before the menu existed is shown now.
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
   * Cancels the track info loader, drops the pending item and the service reference, and detaches
   * the background drawables from the image view before releasing it.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected void onDestroy() {
    ActivityLifecycle.onDestroy(this);
    super.onDestroy();

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;

    if (backgroundImageView != null) {
      backgroundImageView.setImageDrawable(null);
      backgroundImageView.setBackgroundDrawable(null);
      backgroundImageView = null;
    }
  }

  @Override
  protected void onListItemClick(final ListView lv, final View view, final int position,
      final long id) {
    final int playPosition = listOffset + position;

    // A negative index, possible only with a negative listOffset, is not played, but the
    // superclass still gets the click.
    if (playPosition >= 0) {
      playTrack(playPosition);
    }

    super.onListItemClick(lv, view, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
    case R.id.stop: {
      if (audioService != null) {
        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
        startService(stopIntent);
      }

      handled = true;
      break;
    }

    // The scroll position is saved first, because the expanded playlist is rebound and
    // bindListAdapter() restores the position from preferences.
    case R.id.refresh: {
      saveListPosition();
      expandPlaylist();
      handled = true;
      break;
    }

    case R.id.share: {
      final Intent sendIntent = buildShareIntent();
      startActivity(sendIntent);
      handled = true;
      break;
    }

    // The shuffle items leave handled false, so after changing the order they are still passed to
    // ActionBarHelper.handleMenuItem() and the superclass.
    case R.id.shuffle_mode_on: {
      setPlaylistMode(PlayOrder.SHUFFLE, null);
      break;
    }

    case R.id.shuffle_mode_off: {
      setPlaylistMode(PlayOrder.SEQUENTIAL, null);
      break;
    }

    // Repeat items change the mode only when a playlist exists; otherwise they fall through to the
    // helper and the superclass.
    case R.id.repeat_mode_off: {
      if (playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        handled = true;
      }

      break;
    }

    case R.id.repeat_mode_single: {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        handled = true;
      }

      break;
    }

    case R.id.repeat_mode_all: {
      if (playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        handled = true;
      }

      break;
    }

    case R.id.goto_current_track: {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    }
    }

    // Let the action bar helper or the superclass handle anything we didn't.
    if (!handled) {
      handled = ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  protected void onPause() {
    ActivityLifecycle.onPause(this);
    super.onPause();

    // Saved on every pause so that bindListAdapter() can restore the scroll position after the
    // activity returns.
    saveListPosition();
    retainingConfig = false;
  }

  /**
   * For the track info dialog, it fills the title, falling back to track_has_no_title, and shows
   * or hides the artist, album, year, stream and description sections by whether each value is
   * non-empty. For the progress dialog, it starts the loader that fits the item's source. The
   * about dialog needs no preparing.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case ABOUT_DIALOG_ID: {
      break;
    }

    case TRACK_INFO_DIALOG_ID: {
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

        if (textView != null) {
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            textView.setText(trackInfoTitle);
          } else {
            textView.setText(getString(R.string.track_has_no_title));
          }
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headingView != null) {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(
                R.id.scrollview);

            if (scroll != null) {
              // Posted to the scroll view so it runs after the pending layout, when a saved scroll
              // offset can take effect.
              scroll.post(new Audio63357ScrollToPosition(this, scroll));
            }
          }
        } else {
          if (headingView != null) {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }

      break;
    }

    // The loader is chosen by source: stream metadata for live streams, a file descriptor for
    // bundled assets, or a file lookup otherwise. It is kept in trackInfoTask so onDestroy() can cancel
    // it.
    case TRACK_INFO_PROGRESS_DIALOG_ID: {
      final AudioItem item = pendingTrackInfoItem;

      if (item != null) {
        if (item.getSource().isStreaming()) {
          final MetadataRefreshHandler callback = new MetadataRefreshHandler(
              this, item);
          final TrackInfoLoader task = new TrackInfoLoader(callback);
          trackInfoTask = task;
          task.execute(item.getUri());
        } else {
          final Audio63357MetadataLoadedHandler callback = new Audio63357MetadataLoadedHandler(this, item);

          if (item.isAsset()) {
            final MetadataLoaderTask assetTask = new MetadataLoaderTask(callback);
            trackInfoTask = assetTask;

            try {
              String path;
              final String fromUri = item.getUri();
              // A dialog restored while the playlist loads again has no playlist yet; its folder
              // is the name the playlist is built with.
              final String folder = playlist != null ? playlist.getFolder() : "Audio63357/playlist_470087_503402_63357";

              // An empty folder means the URI is the asset path itself; otherwise they are joined,
              // so folder "F" and URI "a.mp3" open "F/a.mp3".
              if (folder == null || "".equals(folder)) {
                path = fromUri;
              } else {
                path = folder + "/" + fromUri;
              }

              final AssetFileDescriptor afd = getAssets().openFd(path);
              assetTask.execute(afd);
            } catch (final IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              if (uiHandler != null) {
                uiHandler.post(new Audio63357MetadataLoadedFallback(this,
                    item));
              }
            }
          } else {
            final FileInfoTask fileTask = new FileInfoTask(callback);
            trackInfoTask = fileTask;
            fileTask.execute(item.getUri());
          }
        }
      } else {
        // With no pending item, for example after it was cleared, an error runnable is posted
        // instead of starting a loader.
        if (uiHandler != null) {
          uiHandler.post(new Audio63357ShowTrackInfoErrorRunnable(this));
        }
      }

      break;
    }

    default:
      break;
    }
  }

  /**
   * Checks the shuffle and repeat submenu items that match the stored modes. An unknown repeat
   * mode checks "off".
   */
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

    if (menuItem != null) {
      final SubMenu subMenu = menuItem.getSubMenu();

      if (subMenu != null) {
        menuItem = subMenu.findItem(getPlaylistMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off :
            R.id.shuffle_mode_on);

        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);

    if (menuItem != null) {
      final SubMenu subMenu = menuItem.getSubMenu();
      int modeId = R.id.repeat_mode_off;

      if (subMenu != null) {
        final RepeatMode mode = getRepeatMode();

        switch (mode) {
        case OFF: {
          modeId = R.id.repeat_mode_off;
          break;
        }

        case ONE_TRACK: {
          modeId = R.id.repeat_mode_single;
          break;
        }

        case ALL_TRACKS: {
          modeId = R.id.repeat_mode_all;
          break;
        }

        default: {
          modeId = R.id.repeat_mode_off;
          break;
        }
        }

        menuItem = subMenu.findItem(modeId);

        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Acts only for expandable playlists. An EXPANDED status expands the playlist again from
   * resources, a SAVED status reloads the saved file, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      ActivityLifecycle.onRestart();

      final PlaylistStatus status = Audio63357_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Reload the saved playlist, accepting it if it is at most a day old.
        requestPlaylistLoad(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Kept for onResume(), which applies it after the list has its adapter.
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
    // Marks that the activity is being recreated for a configuration change; onPause() clears the
    // flag.
    retainingConfig = true;
    return super.onRetainNonConfigurationInstance();
  }

  /**
   * The keys written here are those read back in onCreate() and onRestoreInstanceState(). The
   * dialog scroll offset is taken only while the track info dialog is showing and its scroll view
   * exists. Otherwise the value from an earlier save or restore is not written.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    listState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", listState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo) {
      if (trackInfoView != null) {
        final View view = trackInfoView.findViewById(R.id.scrollview);

        if (view != null) {
          trackInfoScrollY = view.getScrollY();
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
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with the START action unless a bind is already done or pending. Each
   * receiver is created and registered only when its field is null; onStop() unregisters it and
   * clears the field. The seek bar is refreshed last.
   */
  @Override
  protected void onStart() {
    super.onStart();

    ActivityLifecycle.onStart(this);
    ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
    streamType = PodcastPreferences.getPlaybackSource(this);

    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;
        final Intent serviceBind = new Intent(
            "com.calnovex.adhan.audio.action.START", null, this, AudioService.class);
        serviceBind.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
        bindService(serviceBind, playerConnection, BIND_AUTO_CREATE);
      }
    }

    // Create and register the receivers that will listen for audio service broadcast intents,
    // set-as-ringtone broadcast intents and playlist manager broadcast intents.
    if (audioServiceReceiver == null) {
      final IntentFilter iFilter = new IntentFilter(
          "com.calnovex.adhan.broadcast.STATE_CHANGED");
      iFilter.addAction("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.calnovex.adhan.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.calnovex.adhan.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.calnovex.adhan.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver(this);

      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, iFilter);
      }
    }

    if (ringtoneReceiver == null) {
      final IntentFilter iFilter = new IntentFilter(
          "com.calnovex.adhan.SetRingtoneService.RINGTONE_SET");
      iFilter.addAction("com.calnovex.adhan.SetRingtoneService.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver(this);

      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, iFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      final IntentFilter iFilter = new IntentFilter(
          "com.calnovex.adhan.Audio63357.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilter.addAction("com.calnovex.adhan.Audio63357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilter.addAction("com.calnovex.adhan.Audio63357.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilter.addAction("com.calnovex.adhan.Audio63357.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilter.addAction("com.calnovex.adhan.Audio63357.PlaylistManager.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver(this);

      if (playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, iFilter);
      }
    }

    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then
   * cancels the load task, unbinds the service, unregisters all three receivers and clears the
   * cached views, so that the next start looks them up again. Refresh progress is hidden.
   */
  @Override
  protected void onStop() {
    super.onStop();

    // Save the expandable playlist before going to the background.
    if (playlistExpandable){
      if (!Audio63357_PlaylistManager.isSavingOrExpanding(this)){
        savePlaylist();
      }
    }

    if (loadTask != null) {
      loadTask.cancel(true);
      loadTask = null;
    }

    if (serviceBound || bindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
    ActivityLifecycle.onStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio63357 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Every broadcast is ignored unless the service is on this activity's playlist. State changes
   * update the title, buttons, seek bar and time blink, and then redraw the list. Position
   * broadcasts move the seek bar, now-playing text changes the title, and error broadcasts show
   * their message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    final Audio63357 activity;

    public AudioServiceReceiver(final Audio63357 activity) {
      this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if (activity.isPlaylistPlaying()) {
        if ("com.calnovex.adhan.broadcast.STATE_CHANGED".equals(action)) {
          // The STATE extra must be a PlayerState name, because valueOf() accepts only those
          // names.
          final String stateName = intent.getStringExtra("com.calnovex.adhan.extra.STATE");
          final PlayerState state = PlayerState.valueOf(stateName);

          switch (state) {
          case Preparing:

            if (activity.audioService != null) {
              activity.setTrackTitle(activity.audioService.getCurrentTrackName());
            }

            activity.updatePlayPauseButtons(true);
            activity.showCurrentTime();

            if (activity.seekBar != null) {
              activity.seekBar.setProgress(0);
            }

            activity.setCurrentTimeText("0:00");
            break;

          case Stopped:
            activity.resetSeekBar();
            activity.updatePlayPauseButtons(false);
            activity.showCurrentTime();

            // A stopped player clears the title, unless the title is already the no_track
            // placeholder.
            if (activity.statusText != null && !activity.statusText.equals
                (activity.getString(R.string.no_track))) {
              activity.setTrackTitle("");
            }

            break;

          case Playing:
            activity.updateSeekBar();
            activity.updatePlayPauseButtons(true);
            activity.showCurrentTime();
            break;

          case Paused:
            activity.updatePlayPauseButtons(false);
            activity.startTimeBlink();
            break;

          default:
            break;
          }

          final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.calnovex.adhan.broadcast.POSITION_CHANGED".equals(action)) {
          if (activity.seekBar != null) {
            final int seekPosition = intent.getIntExtra("com.calnovex.adhan.extra.SEEK_POSITION", 0);
            activity.seekBar.setProgress(seekPosition);
            activity.setCurrentTimeText(TimeFormat.format(seekPosition));
          }
        } else if ("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String playerText = intent.getStringExtra("com.calnovex.adhan.extra.NOW_PLAYING_TEXT");

          // Empty text becomes the no_track placeholder. Non-empty text that arrives while the
          // player is stopped and the title isn't the placeholder is replaced by an empty title.
          if (playerText == null || playerText.length() == 0) {
            playerText = activity.getString(R.string.no_track);
          } else if (activity.audioService != null && activity.audioService.getPlayerState() ==
              PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(
              activity.getString(R.string.no_track))) {
            playerText = "";
          }

          activity.setTrackTitle(playerText);
        } else if ("com.calnovex.adhan.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to update for a track change.
        } else if ("com.calnovex.adhan.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.calnovex.adhan.extra.ERROR_MESSAGE");

          if (message != null) {
            activity.setTrackTitle(message);
          }
        }
      }
    }
  }

  /**
   * On LOADED and EXPANDED, it takes the manager's current playlist, applies the stored modes,
   * syncs it into the service, rebinds the list and refreshes the indicators. LOADED also saves
   * the playlist and updates the seek bar. NOT_LOADED falls back to expanding from resources, and
   * EXPANDED or an ERROR_EXPANDING status hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    final Audio63357 activity;

    public PlaylistManagerReceiver(final Audio63357 activity) {
      this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.calnovex.adhan.Audio63357.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The service gets the new playlist only when it has none or is playing the same one.
        boolean syncAudio = false;

        // syncAudio is decided before activity.playlist is replaced, so it compares the service's
        // playlist with the previous activity playlist, not the new one.
        if (activity.audioService == null) {
          syncAudio = false;
        } else if (activity.audioService.getPlaylist() == null ||
            activity.audioService.getPlaylist().isSameSourceAs(activity.playlist)) {
          syncAudio = true;
        }

        // The playlist modes are kept in the preferences, so they're applied to the loaded
        // playlist here.
        final RepeatMode repeat = activity.getRepeatMode();
        final PlayOrder shuffle = activity.getPlaylistMode();
        final Playlist newPlaylist = Audio63357_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          activity.playlist = newPlaylist;
          activity.playlist.setRepeatMode(repeat);
          activity.playlist.setPlayOrder(shuffle);
          activity.syncServicePlaylist(activity.playlist);

          final ListView listView = activity.getListView();
          activity.bindListAdapter(listView);

          activity.updateModeIndicators();
          activity.savePlaylist();

          if (syncAudio) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.prepare();
          }

          activity.updateSeekBar();

          if (activity.audioService != null && activity.isPlaylistPlaying()
              && activity.audioService.getPlayerState() == PlayerState.Paused) {
            // Starts the blink when the restored playlist is paused in the service.
            activity.startTimeBlink();
          }
        }
      } else if ("com.calnovex.adhan.Audio63357.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
          action)) {
        activity.expandPlaylist();
      } else if ("com.calnovex.adhan.Audio63357.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
          action)) {
        boolean syncAudio = false;

        if (activity.audioService == null) {
          syncAudio = false;
        } else if (activity.audioService.getPlaylist() == null ||
            activity.audioService.getPlaylist().isSameSourceAs(activity.playlist)) {
          syncAudio = true;
        }

        final RepeatMode repeat = activity.getRepeatMode();
        final PlayOrder shuffle = activity.getPlaylistMode();
        final Playlist newPlaylist = Audio63357_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          activity.playlist = newPlaylist;
          activity.playlist.setRepeatMode(repeat);
          activity.playlist.setPlayOrder(shuffle);
          activity.syncServicePlaylist(activity.playlist);

          final ListView listView = activity.getListView();
          activity.bindListAdapter(listView);

          activity.updateModeIndicators();

          if (syncAudio) {
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.prepare();
          }
        }

        // Progress is hidden even when the manager has no current playlist.
        activity.hideRefreshProgress();
      } else if ("com.calnovex.adhan.Audio63357.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
          action)) {
        // Nothing to update once the playlist has been saved.
      } else if ("com.calnovex.adhan.Audio63357.PlaylistManager.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS");

        if (error != null) {
          // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING is acted on, by
          // hiding the refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(error);

          switch (status) {
          case ERROR_EXPANDING:
            activity.hideRefreshProgress();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    final Audio63357 activity;

    public SetRingtoneReceiver(final Audio63357 activity) {
      this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // No feedback is shown.
      } else if ("com.calnovex.adhan.SetRingtoneService.ERROR".equals(action)) {
        // No feedback is shown.
      }
    }
  }
}
