/*
 * Playlist screen for one bundled audio list. It builds or loads the playlist through a manager
 * service and shows it in a list with play, pause, previous, next, shuffle and repeat controls. It
 * also drives a separately bound AudioService. Playlist results arrive through
 * PlaylistManagerReceiver and player updates through AudioServiceReceiver, and both write shared
 * fields such as playlist, audioService, statusText and seekBar. Shuffle and repeat live in one
 * preferences file and are stamped onto each new playlist. Receivers and the service binding are
 * set up in onStart and torn down in onStop, and track info is fetched behind dialog 3 and shown
 * in dialog 2.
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

public class Audio63349 extends SherlockListActivity
implements View.OnClickListener {

    static final int DIALOG_ABOUT = 0;
    /**
     * The two track dialogs work as a pair. Dialog 3 is shown while pendingTrackItem is being
     * fetched, and dialog 2 shows the result from the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    static boolean selectTrackOnConnect = true;

    /**
     * A Handler built with no arguments is bound to the looper of the thread that creates the
     * activity. onPrepareDialog posts its fallback runnables through it, so they run after the
     * current dialog preparation finishes.
     */
    private final Handler uiHandler = new Handler();

    // Display rotation at creation time
    private int lastRotation = -1;

    /**
     * Set in onRetainNonConfigurationInstance and set back to false at the end of onPause.
     */
    private boolean retainingConfig;

    /**
     * Null until a load, an expansion or the direct build in onCreate supplies a playlist. A
     * manager broadcast can replace it at any time, so read the field again each time rather than
     * keeping a copy.
     */
    Playlist playlist;

    AudioService audioService;
    boolean serviceConnected = false;
    /**
     * bindRequested is set whenever bindService is called from onStart or playTrack. onStop clears
     * it together with serviceConnected, so a bind is never issued twice within one start-stop
     * cycle.
     */
    private boolean bindRequested = false;

    AudioCacheService audioCacheService;
    boolean cacheServiceConnected;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no_track string to decide whether a stop blanks the title, and it is saved across
     * recreation.
     */
    String statusText;
    /**
     * -1 means the theme index has not been resolved yet. onCreate resolves it once, and later
     * code reuses the stored index.
     */
    int themeId = -1;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists and is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean progressPending;
    private MenuItem refreshMenuItem;

    /**
     * onPrepareDialog fills dialog 2 only while this is true. It is saved and restored, so a
     * recreated activity knows the info dialog was up.
     */
    boolean showingTrackInfo = false;
    private View trackInfoView;
    /**
     * Saved only while the info dialog is showing, and applied by a posted scroll once the
     * description text is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Must be set before showDialog(3), because dialog preparation reads it to choose and start
     * the fetch. It is saved across recreation, and cleared on destroy or when an asset cannot be
     * opened.
     */
    AudioItem pendingTrackItem;
    CancellableTask metadataTask;

    /**
     * True when the resource arrays can be loaded as an expandable playlist. It decides whether
     * onRestart, onStop and the menu deal with the manager at all.
     */
    private boolean playlistExpandable;
    private Parcelable savedListState;

    CancellableTask playlistTask;
    boolean blinkOn = false;

    /**
     * Builds the text for "listening to". With title "T", album "A" and year "Y" it gives "T (A,
     * Y)". A remote item also gets " " plus its URI. An empty title falls back to the URI alone,
     * and a null item gives an empty body.
     */
    private String buildListeningText(AudioItem i) {
        String s = "";
        if (i != null) {
            s = i.getTitle();
            if (s != null && s.length() > 0) {
                String album = i.getAlbum();
                String artist = i.getArtist();
                String year = i.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year follow the title in that order, joined by ", ". For
                // example, title "T" with artist "B" and year "Y" but no album gives "T (B, Y)",
                // and with no extras the title stays "T".
                if (hasAlbum || hasArtist || hasYear) {
                    s += " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                // showsUri is checked only on the titled path, because an untitled item already
                // uses its URI as the whole body.
                if (i.showsUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += i.getUri();
                }
            } else {
                String uri = i.getUri();
                if (uri != null && uri.length() > 0) {
                    s = i.getUri();
                } else {
                    s = "";
                }
            }
        }
        // An empty body is returned as is, without the listening_to wrapper, so callers can test
        // length 0 and use their own fallback.
        return s.length() == 0 ? s : getString(R.string.listening_to, s);
    }

    /**
     * False when the cache service is not bound or the URI is empty. Otherwise it checks for the
     * file at the cache path.
     */
    boolean isTrackCached(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * The checks run in this order: external storage mounted, not a live stream, and a telephony
     * device for the ringtone type only. The work is done by SetRingtoneService.
     */
    private void setItemAsRingtone(int position, int type) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem currentItem = null;
            // hasIndex guards getItem, so an out-of-range position ends in the
            // error_could_not_get_selected_item toast instead of an exception.
            if (playlist.hasIndex(position)) {
                currentItem = playlist.getItem(position);
            }
            if (currentItem != null) {
                if (currentItem.getSource().isStreaming()) {
                    String msg = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                    return;
                }
                // The item, the playlist folder and the ringtone type travel as extras, and the
                // service does the actual work. Its RINGTONE_SET and ERROR broadcasts are the
                // actions SetRingtoneReceiver is registered for.
                Intent i = new Intent(this, SetRingtoneService.class);
                i.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_ITEM", currentItem);
                i.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_FOLDER",
                        playlist.getFolder());
                i.putExtra("com.calnovex.adhan.SetRingtoneService.RINGTONE_TYPE", type);
                startService(i);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved playlist. The reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        // Uses the activity as context, while expandPlaylist uses the application context. Both
        // target the same manager class and the same DEFAULT_FILENAME.
        Intent i = new Intent("com.calnovex.adhan.Audio63349.PlaylistManager.action.LOAD",
                null, this, Audio63349_PlaylistManager.class);
        i.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME",
                DEFAULT_FILENAME);
        i.putExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(i);
    }

    /**
     * Does nothing when lv is null, so the adapter, the scroll restore and the sync are all
     * skipped.
     */
    private void updateListAdapter(ListView lv) {
        if (lv != null) {
            // The adapter is created once. Later loads only swap its playlist, so the ListView
            // keeps the same adapter instance.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this,
                    playlist, R.layout.audio_list_row_audio63349));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the scroll position written by savePlaybackPosition. With no saved values
            // the list opens at row 0, offset 0.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                int listTop = pref.getInt("listTop", 0);
                // The saved position is applied on every refresh, so each load or expansion
                // scrolls back to the last saved row instead of keeping the current scroll.
                getListView().setSelectionFromTop(listIndex,  listTop);
            }

            if (needsPlaylistSync && playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                boolean thisPlaylistIsPlaying = playlist.isSameSourceAs(activePlaylist);
                // Track 0 is started only when the player is idle or busy with another playlist.
                // Playback already running on this same playlist is never interrupted.
                if (audioService.isIdle()
                        || (audioService.isActive() && !thisPlaylistIsPlaying)) {
                    playTrack(0);
                }
                // One-shot flag: the sync runs at most once per request, even if the adapter is
                // refreshed again.
                needsPlaylistSync = false;
            }
        }
    }

    /**
     * Set false in onCreate and cleared here by updateListAdapter after one sync. While it is
     * true, the next updateListAdapter with a bound service starts track 0 if the player is idle
     * or busy with another playlist.
     */
    boolean needsPlaylistSync = false;

    /**
     * Builds a playlist with only name, load mode, stored modes and owner, and places it in the
     * manager's static slot. It then asks the manager to fill it from the four resource arrays and
     * to save the result. PLAYLIST_EXPANDED or ERROR later reaches PlaylistManagerReceiver.
     */
    final void expandPlaylist() {
        Intent i = new Intent("com.calnovex.adhan.Audio63349.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio63349_PlaylistManager.class);

        Playlist pl = new PlaylistBuilder(this)
            .setName(Audio63349_SOURCE_ID)
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlayOrder(getShuffleMode())
            .setRepeatMode(getRepeatMode())
            .setOwner(getClass().getName())
            .build();
        if (pl != null) {
            // The playlist goes through the manager's static slot and must be set before
            // startService, because the service reads it when it handles EXPAND.
            Audio63349_PlaylistManager.setCurrentPlaylist(pl);
            i.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio63349_track_files);
            i.putExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio63349_track_titles);
            i.putExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio63349_track_descriptions);
            i.putExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio63349_track_types);
            i.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME",
                    DEFAULT_FILENAME);
            // The expanded result is saved under DEFAULT_FILENAME, so a later LOAD with a max age
            // can reuse it.
            i.putExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(i);
            // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR with status
            // ERROR_EXPANDING.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            // When the builder yields nothing, the list is still refreshed with the current
            // playlist so the screen matches the data.
            updateListAdapter(getListView());
        }
    }

    /**
     * Read from the preferences file shared with setRepeatMode, key REPEAT_MODE, with OFF when
     * nothing is stored.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name. Because getString returns the OFF default when the key is absent, the
            // fallbacks below run only when prefs itself is null.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Read from the same preferences file, key PLAYLIST_MODE, with SEQUENTIAL when nothing is
     * stored.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder playOrder = null;
        SharedPreferences prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // Same pattern as getRepeatMode. An unknown stored name throws
            // IllegalArgumentException, and the playlist and service fallbacks are reached only
            // when prefs is null.
            playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.getPlayOrder();
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Does nothing when the indicator view is absent. Any order other than SHUFFLE shows the off
     * icon.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (playOrder) {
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
     * Set whether playing the playlist sequentially or shuffled.
     *
     * @param playOrder SEQUENTIAL or SHUFFLE
     * @param message If this is not empty, display this as a Toast message
     * to the user.
     */
    private void setShuffleMode(PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            // The local list is shuffled again each time SHUFFLE is chosen, even when it was
            // already shuffled.
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // When the service is not bound, only the local playlist, the indicator and the preference
        // change.
        Playlist activePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;

        if (activePlaylist != null) {
            activePlaylist.setPlayOrder(playOrder);

            // Only shuffle if it's a different playlist
            if (playOrder == PlayOrder.SHUFFLE) {
                boolean doShuffle;
                if (playlist == null) {
                    doShuffle = true;
                } else {
                    // The comparison is by content, not by source. A service playlist with the
                    // same items as the local one, which was just shuffled above, is not shuffled
                    // a second time.
                    doShuffle = !activePlaylist.isSameContentAs(playlist);
                }
                if (doShuffle) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playOrder);

        SharedPreferences prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showStatus(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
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
     * Set the repeat mode of the player and the playlist.
     *
     * @param repeatMode OFF, ONE_TRACK or ALL_TRACKS
     * @param message If this is not empty, display this as a Toast message
     * to the user.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Unlike shuffle, the repeat mode is pushed to the service itself and not to its playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, and getRepeatMode parses it back with valueOf, so
                // renaming a RepeatMode constant breaks values already stored.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showStatus(message);
        }
    }

    /**
     * Both icons follow the stored preferences rather than the playlist, because the getters read
     * the preferences first.
     */
    void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Throws for any type other than the three RingtoneManager constants used by the callers.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private Toast statusToast = null;

    /**
     * One Toast is reused so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private void showStatus(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Read again from PodcastPreferences in every onStart, and STREAM until the first start.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and while the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();

        // The buttons are looked up lazily and cached. onCreate usually fills them already, so
        // this lookup matters only if that one found nothing.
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
     * A null view maps to id -1, which matches no branch.
     */
    @Override
    public void onClick(View view) {
        final int id;
        if (view != null) {
            id = view.getId();
        } else {
            id = -1;
        }
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands the local playlist to the service first, even if the service
                // was playing another list, so a tap here takes over playback.
                audioService.setPlaylist(playlist);
                audioService.prepare();

                // Playback starts at the playlist's current index, or at 0 when there is no
                // playlist.
                int trackIndex = playlist != null
                    ? playlist.getCurrentIndex()
                    : 0;

                Intent svc = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                svc.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", trackIndex);
                // PLAYER_TYPE 0 is the same value that onStart binds with.
                svc.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
                startService(svc);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop are sent whatever the service is playing. Only previous and next
                // check isPlayingPlaylist.
                Intent svc = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent svc = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(svc);
            }
        } else if (id == R.id.prev) {
            // isPlayingPlaylist guarantees audioService is non-null here. Otherwise only the local
            // cursor moves and the list is redrawn.
            if (isPlayingPlaylist()) {
                Intent svc = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(svc);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent svc = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(svc);
            } else {
                if (playlist != null) {
                    playlist.advance(TrackAdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // The toggle reads the stored preference, so it flips that value even if the
            // playlist's own order differs from it.
            if (getShuffleMode() == PlayOrder.SEQUENTIAL) {
                setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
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

    /**
     * Receives the broadcasts of the playlist manager after loading,
     * expanding or saving the playlist.
     */
    public static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio63349 activity;

        public PlaylistManagerReceiver(Audio63349 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.calnovex.adhan.Audio63349.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before activity.playlist is replaced, so it compares against the
                // playlist being replaced. The service is switched to the loaded playlist only if
                // it had none or was playing that one.
                boolean updatePlayer = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null)
                        || activity.audioService.getPlaylist().isSameSourceAs(activity.playlist));

                // Both modes come from the shared preferences and are read before the playlist is
                // swapped, so the loaded playlist takes the user's saved settings rather than
                // whatever it was stored with.
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getShuffleMode();

                // The manager passes the result through a static slot rather than the broadcast
                // intent, so a null here means nothing was delivered and the broadcast is ignored.
                Playlist loadedPlaylist = Audio63349_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);

                    // Sync the current track with the one the player is playing
                    applyPlaylist(activity, activity.playlist);

                    // Runs after applyPlaylist, so the current index already matches the player
                    // when the list rebinds and when updateListAdapter checks for a sync.
                    activity.updateListAdapter(activity.getListView());

                    activity.updateIndicators();

                    // A loaded playlist is saved straight back under DEFAULT_FILENAME. The
                    // expansion branch has no such call, because expandPlaylist asks the manager
                    // to save after expanding.
                    activity.savePlaylist();

                    if (updatePlayer) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.prepare();
                    }

                    // Refreshes the seek bar, the times and the buttons for the new playlist. The
                    // bar is disabled when the service plays something else.
                    activity.updatePlaybackUi();

                    // After a reload while the player is paused on this playlist, the ticker is
                    // restarted, just as the Paused state broadcast does.
                    if (activity.audioService != null
                            && activity.isPlayingPlaylist()
                            && activity.audioService.getPlayerState() == PlayerState.Paused) {
                        activity.startTicker();
                    }
                }
            } else if ("com.calnovex.adhan.Audio63349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from the resource arrays,
                // which ends in PLAYLIST_EXPANDED or ERROR.
                activity.expandPlaylist();
            } else if ("com.calnovex.adhan.Audio63349.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same snapshot as for LOADED, taken before activity.playlist is replaced.
                boolean updatePlayer = (activity.audioService != null)
                    && ((activity.audioService.getPlaylist() == null)
                        || activity.audioService.getPlaylist().isSameSourceAs(activity.playlist));

                // Must preserve the repeat and shuffle modes before updating the playlist
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getShuffleMode();

                Playlist loadedPlaylist = Audio63349_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);

                    applyPlaylist(activity, activity.playlist);

                    activity.updateListAdapter(activity.getListView());

                    activity.updateIndicators();

                    if (updatePlayer) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.prepare();
                    }
                }

                // Progress is hidden even when no playlist was delivered, so the refresh spinner
                // never stays on after an expand finishes.
                activity.hideRefreshProgress();
            } else if ("com.calnovex.adhan.Audio63349.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore, nothing to do
            } else if ("com.calnovex.adhan.Audio63349.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only ERROR_EXPANDING hides the refresh progress. Other error statuses leave
                    // the menu as it is.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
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

    /**
     * Registered in onStart for RINGTONE_SET and ERROR. Both branches are empty, so results from
     * SetRingtoneService have no visible effect on this screen.
     */
    public static class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio63349 activity;

        public SetRingtoneReceiver(Audio63349 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.calnovex.adhan.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Unlike the other three receivers, onStart never registers this one. Its onReceive has no
     * body, and the class has only the default constructor.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio63349 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do
        }
    }

    /**
     * Each of these is non-null exactly while it is registered. onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Receives the broadcasts of the AudioService and updates the player
     * controls, the track title and the list.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        final Audio63349 activity;

        public AudioServiceReceiver(Audio63349 activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the bound service plays this activity's playlist.
            // That gate also ensures audioService is non-null in the branches below.
            if (activity.isPlayingPlaylist()) {
                if ("com.calnovex.adhan.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.calnovex.adhan.extra.STATE");

                    // valueOf throws NullPointerException for a missing STATE extra and
                    // IllegalArgumentException for an unknown name.
                    PlayerState state = PlayerState.valueOf(stateName);
                    switch (state) {
                    // On stop the title is cleared unless it already shows the no-track text, so
                    // that message is not replaced with a blank.
                    case Stopped:
                        activity.resetProgress();
                        activity.updatePlayPauseButtons(false);
                        activity.stopTicker();
                        if (activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // While preparing, the seek bar and time are reset to 0 and the pause button
                    // is shown before playback actually starts.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getCurrentTrackName());
                        }
                        activity.updatePlayPauseButtons(true);
                        activity.stopTicker();
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing reads position and duration from the service again and, while it
                        // plays, posts the progress updater one second ahead.
                        activity.updatePlaybackUi();
                        activity.updatePlayPauseButtons(true);
                        activity.stopTicker();
                        break;
                    // Paused starts the ticker. Playing, Preparing and Stopped all stop it.
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        activity.startTicker();
                        break;
                    default:
                        break;
                    }
                    // The rows are redrawn after every state change, whichever state it was.
                    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.calnovex.adhan.broadcast.POSITION_CHANGED".equals(action)) {
                    if (activity.seekBar != null) {
                        // The position uses the same units as the seek bar maximum, which
                        // updatePlaybackUi sets from getDuration.
                        int pos = intent.getIntExtra("com.calnovex.adhan.extra.SEEK_POSITION", 0);
                        activity.seekBar.setProgress(pos);
                        activity.setCurrentTimeText(TimeFormat.format(pos));
                    }
                } else if ("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.calnovex.adhan.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track message. Non-empty text is blanked when the
                    // player is stopped and the title is not already the no-track message. For
                    // example, a late "Track A" after a stop leaves the title empty.
                    if (text == null || text.length() == 0) {
                        text = activity.getString(R.string.no_track);
                    } else {
                        if (activity.audioService != null
                        && activity.audioService.getPlayerState() == PlayerState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    activity.setTrackTitle(text);
                } else if ("com.calnovex.adhan.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.calnovex.adhan.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title as it was.
                    String errorMessage = intent.getStringExtra("com.calnovex.adhan.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * One file name is shared by LOAD, EXPAND and SAVE, so all three address the same stored
     * playlist.
     */
    private static final String DEFAULT_FILENAME = "Audio63349_playlist.json";

    /**
     * Used as the playlist name in both build paths, and as the asset folder when dialog
     * preparation has no playlist to ask.
     */
    private static final String Audio63349_SOURCE_ID =
            "Audio63349/playlist_470087_503402_63349";

    /**
     * Asks the manager to write the current playlist under DEFAULT_FILENAME. It is called after
     * each load and, for expandable playlists, from onStop. The field goes into the slot as it is,
     * even when it is null.
     */
    final void savePlaylist() {
        Intent i = new Intent("com.calnovex.adhan.Audio63349.PlaylistManager.action.SAVE",
                null, this, Audio63349_PlaylistManager.class);
        i.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);

        // Same static handoff as in expandPlaylist: the playlist must be in place before the SAVE
        // intent is processed.
        Audio63349_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // The music controls are inflated from a ViewStub into the list layout. If inflation
        // yields no view, the stub is hidden and the button lookups below return null, which each
        // guard skips.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView tv = (TextView) view.findViewById(R.id.track_title);
                if (tv != null) {
                    try {
                        // If parsing the color throws, the title keeps the layout's color.
                        tv.setTextColor(Color.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // Ignore, leaves default color
                    }
                }
            }
        }

        // Play and pause are cached in fields for updatePlayPauseButtons. All six controls route
        // their taps to onClick, which tells them apart by view id.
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

        View shuffleButton = findViewById(R.id.indicator_shuffle_box);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        View repeatButton = findViewById(R.id.indicator_repeat_box);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // -1 marks the theme as not yet resolved, so it is looked up only once.
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeIndexFor(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configureBar(actionBar, false,
                homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();
        // A long press on a row opens the menu that onCreateContextMenu builds.
        registerForContextMenu(lv);


        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadInto(backgroundImage, this.getResources(),
                    R.drawable.audio63349_background_image);
        }

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB value: alpha 0x7f (127 of 255, about half opacity) over dark gray.
            frosting.setBackgroundColor(0x7f333333);
        }



        boolean showingTrackOrRestoring = false;

        // Restores the track info dialog state and the title. Either a visible dialog or a pending
        // fetch counts as restoring.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                .getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState
                .getParcelable("GettingTrackInfo");
            showingTrackOrRestoring = showingTrackInfo;
            if (pendingTrackItem != null) {
                showingTrackOrRestoring = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                .getInt("TrackInfoScrollY", 0);

            // The saved title is shown right away, so the track line has its last text before any
            // broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring progressPending lets the next onCreateOptionsMenu show the spinner again.
            progressPending = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState
                .getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                .getBoolean("PlaylistIsExpandable");
        }

        // Always false on creation. Only updateListAdapter clears it again, and nothing in
        // onCreate sets it.
        needsPlaylistSync = false;

        // If the playlist manager is already running, no new load is started. Its broadcast will
        // deliver the playlist. On a fresh start the expandable flag is computed here, since there
        // is no saved state to supply it.
        if (Audio63349_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) { // null == fresh start
                playlistExpandable = Playlist.canLoadFromResources(this,
                        R.array.Audio63349_track_types,
                        R.array.Audio63349_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The spinner is shown only when the manager is expanding, not during a plain load.
            if (Audio63349_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.canLoadFromResources(this,
                R.array.Audio63349_track_types,
                R.array.Audio63349_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A zero max age is passed instead of one day (86400000 ms = 24 × 3600 × 1000)
                // while the track info dialog is shown or being restored.
                long maxAge = (showingTrackInfo || showingTrackOrRestoring)
                    ? 0L
                    : 86400000L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A playlist that cannot be expanded is built directly from the resource arrays,
                // without the manager service.
                playlist = new PlaylistBuilder(this)
                    .setName(Audio63349_SOURCE_ID)
                    .setResources(this, R.array.Audio63349_track_files,
                        R.array.Audio63349_track_titles,
                        R.array.Audio63349_track_descriptions,
                        R.array.Audio63349_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlayOrder(getShuffleMode())
                    .setRepeatMode(getRepeatMode())
                    .setOwner(getClass().getName())
                    .build();

                // Without the manager no broadcast follows, so the adapter is set up here
                // directly.
                updateListAdapter(lv);
            }
        }

        // While this activity is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycle.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        ScreenHelper.configure(this);

        // lastRotation stays -1 when the window manager returns no display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    private ImageView backgroundImage;

    /**
     * Cancels any metadata task still running and forgets the pending item, then drops the
     * background image drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityLifecycle.onDestroy(this);

        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        // With audioService null, isPlayingPlaylist returns false, so AudioServiceReceiver drops
        // any broadcast that arrives late.
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * True when the TelephonyManager is unavailable. False only when the device reports
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets its intent only here, when the menu is built, so its text
        // describes the track current at that moment.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider p = (ShareActionProvider) item.getActionProvider();
                if (p != null) {
                    p.setShareHistoryFileName("share_history.xml");
                    Intent i = buildShareIntent();
                    p.setShareIntent(i);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item exists only when the playlist can be expanded. A pending progress
        // request is applied now that the item is available.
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
     * Source order: the service's now-playing text, with the URI appended for remote items;
     * otherwise the playlist's current item; and finally a message naming the activity title.
     */
    private Intent buildShareIntent() {
        String s = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String text = audioService.getCurrentTrackName();
            // The no-track placeholder is never shared as a title.
            if (text != null && text.length() > 0
            && !text.equals(getString(R.string.no_track))) {
                s = getString(R.string.listening_to, text);
            }
            AudioItem i = audioService.getCurrentItem();
            if (i != null && i.showsUri()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += i.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // A current index of -1 means there is no current item, and then the activity-title
            // fallback below is used.
            AudioItem i = playlist.getCurrentItem();
            s = buildListeningText(i);
        }

        if (s.length() == 0) {
            s = getString(R.string.listening_to,
                    ActionBarHelper.getTitleFor(this, themeId));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, s);

        return sendIntent;
    }

    /**
     * Before the options menu exists there is no item to hold the spinner, so the request is
     * remembered in progressPending. onCreateOptionsMenu replays it, and the flag is saved across
     * recreation.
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
     * Also clears progressPending, so a spinner requested before the menu existed is not shown
     * later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Refresh saves the list position first so the rebuilt adapter returns to the same scroll.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            AudioService svc = audioService;
            if (svc != null) {
                Intent i = new Intent(svc.getStopAction(), null, this, svc.getClass());
                startService(i);
            }
            handled = true;
            break;
        case R.id.refresh:
            savePlaybackPosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            Intent sendIntent = buildShareIntent();
            startActivity(sendIntent);
            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(PlayOrder.SHUFFLE, null);
            // The shuffle items return false, so after the mode is set the event still goes on to
            // ActionBarHelper and the superclass.
            handled = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
            handled = false;
            break;

        // Repeat changes from the menu apply only when a playlist exists. Otherwise the item falls
        // through to the helper and the superclass.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track:
            // The goto item does not move the list; it only shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        default:
            break;
        }
        // Evaluated left to right: the helper and the superclass see an item only when nothing
        // above handled it.
        return handled || ActionBarHelper.handleMenuItem(this, item)
                || super.onOptionsItemSelected(item);
    }

    /**
     * listOffset converts the list row position to a playlist index. Negative results are ignored.
     */
    @Override
    protected void onListItemClick(ListView lv, View v, int p, long id) {
        int i = listOffset + p;
        if (i >= 0) {
            playTrack(i);
        }

        super.onListItemClick(lv, v, p, id);
    }

    /**
     * Playlist indexes and adapter positions are used interchangeably here, so index i must be
     * valid in both.
     */
    void playTrack(int i) {
        if (playlist != null) {
            // The index is set before the adapter lookup, whether or not the adapter has an item
            // at that position.
            playlist.setCurrentIndex(i);
        }
        AudioItem item = (AudioItem) getListAdapter().getItem(i);
        if (item != null) {
            AudioService svc = audioService;

            if (svc != null) {
                // The service always receives the local playlist, replacing whatever it was
                // playing.
                svc.setPlaylist(playlist);
                svc.prepare();
                // setPlayOnLoad(false) is applied before PLAY, so the explicit TRACK_INDEX in the
                // intent decides what plays.
                svc.setPlayOnLoad(false);

                Intent intent = new Intent(svc.getPlayAction(), null, this, svc.getClass());
                intent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", i);
                startService(intent);

                // To allow replacing the title when the next track plays
                trackTitleView = null;

                // If the service is not connected yet, it is bound with the same play intent.
                // bindRequested stops onStart from binding a second time.
                if (serviceConnected == false) {
                    bindRequested = true;
                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                } else {
                    // When already connected, the controls are refreshed at once. Otherwise the
                    // connection callback is left to do it.
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Aligns the current index of a newly delivered playlist with what the player is actually
     * playing, then hands that playlist to the service. If the service holds a playlist that is
     * neither identical to nor the same as this one, the method returns early, so the service
     * keeps playing its own playlist untouched.
     */
    private final static void applyPlaylist(Audio63349 activity, Playlist playlist) {
        final AudioService svc = activity.audioService;
        if (svc != null && playlist != null) {
            Playlist playerPlaylist = svc.getPlaylist();
            if (playerPlaylist != null) {
                Playlist.prepareForMerge();

                // Callers have already set activity.playlist to the new playlist, so this compares
                // the service's list with the incoming one. An identical list skips the index
                // alignment.
                if (!playerPlaylist.equalsPlaylist(activity.playlist)) {
                    if (!playerPlaylist.isSameSourceAs(playlist)) {
                        // A different playlist is playing.
                        return;
                    }

                    // Worked example: the service's stored index is 3, but its current item now
                    // sits at index 5 of the new list. sameTrack fails for index 3, indexOfItem
                    // returns 5, and the new playlist's index becomes 5.
                    int j = playerPlaylist.getCurrentIndex();
                    // The stored index is trusted only if it is set (not -1) and points at the
                    // item the service reports as current. Otherwise the playing item is looked up
                    // in the new playlist, first as an item and then by URI. If neither lookup
                    // matches, j is -1 and the new playlist keeps its own index.
                    if (j == -1 || !AudioItem.sameTrack(
                        playerPlaylist.getItem(j),
                        activity.audioService.getCurrentItem())) {
                        // Look up the track the player is playing in the new playlist.
                        AudioItem currentItem = activity.audioService.getCurrentItem();
                        if (currentItem != null) {
                            j = playlist.indexOfItem(currentItem);
                            if (j == -1) {
                                j = playlist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            j = -1;
                        }
                    }
                    if (playlist.hasIndex(j)) {
                        playlist.setCurrentIndex(j);
                    }
                }

                // Carry over the state of the player.
                playlist.setPlayerState(activity.audioService.getPlayerState());
            }

            // The player state was carried over just above, even when the index could not be
            // aligned. The method also gets here when the service had no playlist, so the service
            // ends up holding this playlist unless the early return fired.
            svc.setPlaylist(playlist);
            svc.prepare();
        }
    }

    /**
     * Caches the time view on first lookup. A missing view makes the call a no-op.
     */
    void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Unlike updatePlaybackUi, this keeps an existing seekBar reference and looks the bar up only
     * when the field is null.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The ticker is stopped only after the current-time view has been looked up, and the time is
     * then made visible.
     */
    private void stopTicker() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike stopTicker, this does not require currentTimeView to be cached.
     */
    void startTicker() {
        if (blinkTicker != null) {
            blinkTicker.start();
        }
    }

    /**
     * Private and never assigned in this class, so it stays 0 and a row position equals the
     * playlist index.
     */
    private int listOffset;

    /**
     * Private, read only in this class and never changed from true. Every context entry and the
     * share action are offered, within the other conditions.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * The menu item id carries the row position set in onCreateContextMenu, and the group id
     * selects the action. The enabled flags are checked again because they may differ from when
     * the menu was built. Every handled group returns true, and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            // Row position plus listOffset gives the playlist index, matching onListItemClick.
            final int position = listOffset + itemId;
            switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    setItemAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    setItemAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    setItemAsRingtone(position, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        // getItem is called without a hasIndex check. onCreateContextMenu adds the
                        // share entry only for positions that hasIndex accepts.
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String s = buildListeningText(item);
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to,
                                    ActionBarHelper.getTitleFor(this, themeId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackItem = item;
                        // The dialog's onPrepareDialog starts the actual fetch for
                        // pendingTrackItem, so the item must be set before showDialog.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Only cacheable items that are not live streams are downloaded. Anything
                        // else is skipped without a message.
                        if (item.isCacheable() && !item.getSource().isStreaming()) {
                            // Uses the bound cache service directly when connected. Otherwise the
                            // same request is sent as an intent. The two download groups differ
                            // only in the autoplay flag.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                    "com.calnovex.adhan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calnovex.adhan.extra.FROM_URI",
                                        item.getUri());
                                intent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (item.isCacheable() && !item.getSource().isStreaming()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                    "com.calnovex.adhan.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calnovex.adhan.extra.FROM_URI",
                                        item.getUri());
                                intent.putExtra("com.calnovex.adhan.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancel needs the bound cache service. Without it nothing happens, while download
                // and delete fall back to an intent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.getUri());
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track through playTrack.
            case 14:
                playTrack(position);
                break;
            case 15:
                playTrack(position);
                break;
            case 16:
                // Pause, stop and rewind act only when the row is the current track of the
                // playlist the service is playing, so a context action on another row or playlist
                // never affects playback.
                if (audioService != null && playlist != null
                        && playlist.isSameSourceAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    // prepare and setPlayOnLoad(false) run before the pause intent, in the same
                    // order as in playTrack.
                    audioService.prepare();
                    audioService.setPlayOnLoad(false);

                    Intent svc = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameSourceAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.prepare();
                    audioService.setPlayOnLoad(false);

                    Intent svc = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(svc);
                }
                break;
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSameSourceAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.prepare();
                        audioService.setPlayOnLoad(false);
                        // Rewinding the playing track also stores position 0 in the cache service,
                        // so a later resume starts from the beginning.
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;
            case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                // Without a bound cache service, the deletion goes as a DELETE
                                // intent carrying the item URI.
                                audioCacheService.deleteCached(item.getUri());
                            } else {
                                Intent intent = new Intent(
                                    "com.calnovex.adhan.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.calnovex.adhan.extra.FROM_URI",
                                        item.getUri());
                                startService(intent);
                            }
                        }
                    }
                } break;
            default:
                return super.onContextItemSelected(menuItem);
            }
            // Every known group counts as handled, even when its conditions skipped the action.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids use info.position without the offset, because onContextItemSelected adds
        // listOffset itself.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        // Positions the playlist does not hold get no entries, so the menu shows only what the
        // superclass added.
        if (playlist != null && playlist.hasIndex(position)) {
            AudioItem currentItem = playlist.getItem(position);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.getTitle());
                // The track-info entry is added only when the row resolves to an item.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony. setItemAsRingtone
            // checks the same condition.
            if (ringtoneMenuEnabled && hasTelephony()) {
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

    /**
     * Managed dialogs are created once and reused. Their content is filled in onPrepareDialog each
     * time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ABOUT:
                dialog = AboutDialogs.createAboutDialog(this);
            break;
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            trackInfoView = inflater.inflate(
                R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                    new ResetFlagOnClickListener(this))
                .setOnCancelListener(
                    new ResetFlagOnCancelListener(this)).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new CancelTaskOnCancelListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Each metadata field has a heading, a separator line and a text view. All three are shown
     * only when the value is non-empty and hidden together otherwise. A missing title shows a
     * placeholder instead of hiding.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set and the view exists. In that case
            // the dialog shows whatever its views held before.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than applied inline so the saved trackInfoScrollY is
                            // applied after this preparation pass has set the text.
                            scrollView.post(new Audio63349ScrollToPosition(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The fetch path depends on the item. Live streams query their URI. Assets are opened
            // through the asset manager. Everything else is read as a file. The running task is
            // kept in metadataTask so onDestroy can cancel it.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.getSource().isStreaming()) {
                    Audio63349StreamInfoCallback callback = new Audio63349StreamInfoCallback(this, item);
                    TrackInfoLoader loader = new TrackInfoLoader(callback);
                    metadataTask = loader;
                    loader.execute(item.getUri());
                } else {
                    Audio63349TrackInfoCallback callback = new Audio63349TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        MetadataLoaderTask mdTask = new MetadataLoaderTask(callback);
                        metadataTask = mdTask;
                        try {
                            String fileName = item.getUri();
                            // A dialog restored while the playlist loads again has no playlist
                            // yet; its folder is the name the playlist is built with.
                            String folder = playlist != null ? playlist.getFolder() : Audio63349_SOURCE_ID;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3". An empty or null folder
                            // uses the URI as it is.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // If the asset cannot be opened, the catch below shows the dialog with
                            // the title and description from the item instead.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            mdTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            // pendingTrackItem is cleared, so it is not written to a saved state
                            // and the same open is not tried again after recreation.
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fTask = new FileInfoTask(callback);
                        metadataTask = fTask;
                        // Any other non-stream item is read from its URI as a file.
                        fTask.execute(item.getUri());
                    }
                }
            } else {
                // With no pending item, as after a state restore without one, the error task is
                // posted rather than run inline during dialog preparation.
                if (uiHandler != null) {
                    uiHandler.post(new UnableToGetInfoRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes. Unknown values
     * check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlayOrder playOrder = getShuffleMode();

                // Any order other than SEQUENTIAL checks the "on" entry.
                int itemId = (playOrder == PlayOrder.SEQUENTIAL)
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;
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

    TextView currentTimeView;
    private TextView totalTimeView;

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * True only when bound and the service's playlist is the same playlist as this one. Most
     * service-driven UI updates are gated on it.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null)
            && (playlist != null)
            && playlist.isSameSourceAs(audioService.getPlaylist());
    }

    private TextView trackTitleView;

    /**
     * updatePlaybackUi posts this one second ahead, on the seek bar, while the service is playing.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    /**
     * statusText records the title even when the view is missing. It is saved and restored across
     * recreation.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        // trackTitleView also works as a marker. updatePlaybackUi writes the service's title only
        // while it is null, and playTrack and onStop set it to null to allow that.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only expandable playlists are refreshed on restart. EXPANDED triggers a new expand. SAVED
     * reloads if the copy is under one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // The lifecycle hook runs only for expandable playlists.
            ActivityLifecycle.onRestart();
            PlaylistStatus status = Audio63349_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept until onResume, then applied once and cleared.
        savedListState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (savedListState != null) {
            // Applied once and then cleared, so a later resume does not restore a stale scroll
            // state.
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }

        ActivityLifecycle.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Sets retainingConfig before returning the superclass's object. onPause sets it back to
        // false.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * These keys must match the ones read in onCreate. The scroll offset is saved only while the
     * dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list state is also kept in savedListState, so onResume applies it even when the
        // activity resumes without being recreated.
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);

        // Written only while a fetch is pending, so onCreate reads null for GettingTrackInfo
        // otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        ActivityLifecycle.onPause(this);

        super.onPause();

        // The saved row and offset are what updateListAdapter restores on the next load or
        // expansion.
        savePlaybackPosition();

        retainingConfig = false;
    }

    /**
     * Stores the first visible row and its pixel top. For example, row 5 with top -20 is restored
     * by setSelectionFromTop(5, -20). Player state and current track are stored only when a
     * playlist exists.
     */
    private void savePlaybackPosition() {
        int x = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", x);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActivityLifecycle.onStart(this);

        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // Binds only when it is neither connected nor already binding. onStop resets both flags,
        // so each start binds at most once.
        if (serviceConnected == false && bindRequested == false) {
            bindRequested = true;

            // The bind intent carries the START action and PLAYER_TYPE 0, the same player type
            // onClick sends with PLAY.
            Intent svcIntent = new Intent("com.calnovex.adhan.audio.action.START",
                null, this, AudioService.class);
            svcIntent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is not already registered. onStop unregisters
        // them and sets them back to null, so each start and stop pair registers them exactly
        // once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calnovex.adhan.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calnovex.adhan.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calnovex.adhan.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calnovex.adhan.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.calnovex.adhan.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.calnovex.adhan.Audio63349.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.calnovex.adhan.Audio63349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.calnovex.adhan.Audio63349.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.calnovex.adhan.Audio63349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.calnovex.adhan.Audio63349.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs after the receivers are registered. Before the service connects, audioService is
        // null, so this only disables the seek bar.
        updatePlaybackUi();
    }

    /**
     * The seek bar is looked up on every call because onStop drops the reference. It is enabled
     * only while the bound service plays this playlist.
     */
    final void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is written only when the view has not been looked up yet, as after
                    // onStop or playTrack, so a newer broadcast title is not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getCurrentTrackName());
                    }
                    int pos = audioService.getPosition();
                    // A position or duration of -1 from the service is shown as 0 and "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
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
                        // The progress updater first runs one second (1000 ms) later, and only
                        // while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on every call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(
                    new SeekBarChangeListener(this));

                // The buttons follow isPlaying, and updatePlayPauseButtons shows pause only while
                // this playlist is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    SeekBar seekBar;

    /**
     * The same instance is passed to bindService in onStart and playTrack and to unbindService in
     * onStop, so it must not be replaced while bound.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);

    private ServiceConnection cacheConnection = new Audio63349CacheServiceConnection(this);

    /**
     * Drives the blinking time display. startTicker starts it on pause, and stopTicker stops it
     * and makes the time visible again.
     */
    PositionTicker blinkTicker = new PositionTicker(new Audio63349BlinkRunnable(this));

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is still busy loading or
        // expanding.
        if (playlistExpandable && !Audio63349_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Any running load task is cancelled and forgotten before the binding and the receivers
        // are released.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Unbinds once connected or while the binding is pending. Both flags are reset so the next
        // onStart binds again.
        if (serviceConnected == true || bindRequested == true) {
            unbindService(playerConnection);
            serviceConnected = false;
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
        // The cached views are dropped so the next updatePlaybackUi looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Hides the spinner and clears progressPending for this instance, so a restart does not
        // show a spinner left from before the stop.
        hideRefreshProgress();

        ActivityLifecycle.onStop(this);
    }

    private CancellableTask loadTask;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityLifecycle.onBackPressed(this);

        super.onBackPressed();
    }
}
