/*
 * Runs a playlist screen whose list rows, transport buttons, seek bar and shuffle and repeat
 * indicators control playback in a bound AudioService. onCreate either builds the playlist
 * directly from resource arrays or asks the Audio63355_PlaylistManager service to load it. onStart
 * binds to the player service and registers three broadcast receivers; onStop saves the playlist,
 * unbinds and unregisters them. Commands reach the player as direct calls on audioService or as
 * intents started against its class, and the same Playlist object is handed to the service through
 * setPlaylist and syncServicePlaylist. Shuffle and repeat choices persist in a shared preferences
 * file, while the list scroll position lives in this activity's own preferences. Track metadata is
 * fetched by background tasks behind progress dialog 3 and shown in track info dialog 2.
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
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
 * Also acts as the click listener for every transport and indicator control wired in onCreate;
 * onClick tells them apart by view id.
 */
public class Audio63355 extends SherlockListActivity implements View.OnClickListener
{
    static boolean selectTrackOnConnect = true;
    /**
     * Shared by all instances; onCreate asks it, with the "classic" key, whether the Action Bar
     * home button should act as Up.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * {@link ImageButton} which when clicked, starts/resumes playback.
     */
    private ImageButton playButton;

    /**
     * {@link ImageButton} which when clicked, pauses playback.
     */
    private ImageButton pauseButton;

    /**
     * {@link SeekBar} used to visually represent the playback progress as
     * well as allow the user to scan to other parts of the track.
     */
    SeekBar seekBar;

    /**
     * {@link TextView} which displays the current time offset of the track in
     * a human readable format.
     */
    TextView timeCurrent;

    /**
     * {@link TextView} which displays the overall time of the track in a human
     * readable format.
     */
    private TextView timeTotal;

    /**
     * {@link TextView} which displays the current status of the player such
     * as the name of the track or any error messages.
     */
    private TextView trackTitleView;

    /**
     * {@link ImageView} which shows a background image behind the entire
     * Activity.
     */
    private ImageView backgroundImage;

    /**
     * Provides the XML layout for the {@link AlertDialog} which shows detailed
     * metadata on items in the playlist.
     */
    private View trackInfoView;

    /**
     * Stores the vertical scroll position of the "Track Info" dialog's layout.
     */
    int trackInfoScrollY;

    /**
     * Indicates whether the "Track Info" dialog is being shown.
     */
    boolean showingTrackInfo;

    /*
     * Fields used to store/cache the metadata for the selected track.
     */
    String trackInfoTitle;
    /**
     * These metadata strings are written to the instance-state Bundle under TrackInfo keys and
     * read back in onCreate, so an open track info dialog keeps its text across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose track info is being retrieved, and the task retrieving it.
     */
    AudioItem pendingTrackItem;
    /**
     * onPrepareDialog stores whichever loader it starts here, so onDestroy can cancel it; it is
     * cleared again when an asset cannot be opened.
     */
    CancellableTask infoTask;

    /**
     * Indicates whether this activity is being recreated due to a
     * configuration change.
     */
    private boolean retainingConfig;

    /**
     * Stores the state of the {@link Playlist} list view (such as the scroll
     * position) whenever the activity has to be recreated due to a change in
     * rotation, locale, and so on.
     */
    private Parcelable listState;

    /**
     * Indicates whether the progress indicator needs to be shown in the
     * Action Bar when the activity is created/recreated.
     */
    private boolean progressPending;

    /**
     * Indicates whether a playlist refresh action should be added to the
     * Action Bar.
     */
    private boolean needRefreshAction;

    /**
     * Remembers whether this activity's playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * The {@link MenuItem} allowing the user to manually initiate a refresh
     * of this activity's playlist.
     */
    private MenuItem refreshMenuItem;

    /**
     * The Service which plays the audio.
     */
    AudioService audioService;

    /**
     * Receives notifications from {@link #audioService} when changes occur to
     * its state.
     */
    private Audio63355AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives notifications from {@link SetRingtoneService}.
     */
    private Audio63355SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives notifications from the service which loads and expands this
     * activity's list of tracks.
     */
    private Audio63355PlaylistManagerReceiver playlistManagerReceiver;

    boolean cacheServiceBound;

    /**
     * Indicates whether this activity is bound to {@link #audioService}.
     */
    boolean serviceConnected = false;

    /**
     * Indicates whether binding to {@link #audioService} has been requested.
     */
    private boolean bindRequested = false;

    /**
     * Indicates whether "Set as Ringtone" menu item should be displayed.
     */
    private boolean ringtoneMenuEnabled = true;

    /**
     * Indicates whether "Set as Notification" menu item should be displayed.
     */
    private boolean notificationMenuEnabled = true;

    /**
     * Indicates whether "Set as Alarm" menu item should be displayed.
     */
    private boolean alarmMenuEnabled = true;

    /**
     * Indicates whether "Share with..." menu item should be displayed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Indicates whether "Share" Action Bar item should be displayed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Stores the most recently selected theme.
     */
    int themeId = -1;

    boolean blinkOn = false;

    /**
     * Stores the current status of the player.
     */
    String statusText;

    /**
     * Used to provide a "heads up" to general message (or error) text.
     */
    private Toast toast = null;

    /**
     * Stores the current player type.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Used to post runnables to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Offset added to list positions to get the index in the playlist.
     */
    private int listOffset;

    /**
     * Stores the device's current display rotation.
     */
    private int rotation = -1;

    /**
     * {@link ServiceConnection} used when binding to {@link #audioService}.
     */
    private ServiceConnection playerConnection = new PlaybackConnection(this);

    private ServiceConnection cacheConnection = new CacheConnection(this);

    /**
     * Started while playback is paused (the current time blinks), stopped otherwise.
     */
    PositionTicker blinkTicker = new PositionTicker(new VisibilityBlinker(this));

    /**
     * {@link Runnable} posted to the seek bar to update the playback position.
     */
    Runnable positionUpdater = new ProgressUpdater(this);
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio63355CacheRefreshTask loadTask;
    CancellableTask playlistTask;

    /**
     * Stores this activity's current playlist.
     */
    Playlist playlist;
    /**
     * When set, the next updateListAdapter call that has both a playlist and a service may start
     * track 0, and then clears it; onCreate resets it to false before deciding how to obtain the
     * playlist.
     */
    boolean pendingSync;
    /**
     * When null, the cache actions in the context menu start AudioCacheService with an intent
     * instead of calling it directly, and isCached reports false for every URL.
     */
    AudioCacheService audioCacheService;

    /**
     * Returns a human-readable description of an audio item.
     * 
     * @param item {@link AudioItem} describing the track
     * 
     * @return {@link String} containing a human-readable description
     */
    private String describeItem(AudioItem item)
    {
        // Worked example: title "T", artist "A", no album, year "Y" and URL "u" give "T (A, Y)
        // u". Without a title, only the URL is used and artist, album and year are ignored.
        String description = "";

        if (item != null)
        {
            description = item.getTitle();

            if (description != null && description.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = false;
                boolean hasAlbum = false;
                boolean hasYear = false;

                if (artist != null && artist.length() > 0)
                    hasArtist = true;

                if (album != null && album.length() > 0)
                    hasAlbum = true;

                if (year != null && year.length() > 0)
                    hasYear = true;

                // The parenthesised part lists only the non-empty fields among artist, album and
                // year, in that order and comma separated; for example, with no artist, album "B"
                // and year "Y" add " (B, Y)", and with none of the three nothing is added.
                if (hasArtist || hasAlbum || hasYear)
                {
                    description = description + " (";

                    if (hasArtist)
                    {
                        description = description + artist;

                        if (hasAlbum)
                            description = description + ", " + album;

                        if (hasYear)
                            description = description + ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        description = description + album;

                        if (hasYear)
                            description = description + ", " + year;
                    }
                    else if (hasYear)
                    {
                        description = description + year;
                    }

                    description = description + ")";
                }

                // The URI is appended only when the item asks for it; in this branch the title is
                // non-empty, so a space always separates the URI from it.
                if (item.showsUri())
                {
                    if (description.length() > 0)
                        description = description + " ";

                    description = description + item.getUri();
                }
            }
            else
            {
                String url = item.getUri();

                if (url != null && url.length() > 0)
                    description = item.getUri();
                else
                    description = "";
            }
        }
        // An empty description stays empty, so that the callers fall back to the screen's title.
        return description.length() == 0 ? description : getString(R.string.listening_to, description);
    }

    /**
     * Sets the specified audio item as the ringtone, notification sound, or
     * alarm sound.
     * 
     * @param index index of the item in the playlist
     * @param type {@link RingtoneManager} type of sound to set
     */
    private void setAsRingtone(int index, int type)
    {
        // Every path needs mounted external storage; without it a toast names the requested sound
        // type and no service is started.
        String extStorageState = Environment.getExternalStorageState();
        boolean externalStorage = Environment.MEDIA_MOUNTED.equals(extStorageState);
        AudioItem item = null;
        Intent service;

        if (externalStorage)
        {
            if (playlist != null)
            {
                if (playlist.hasIndex(index))
                {
                    // An index outside the playlist leaves item null, which leads to the "could
                    // not get selected item" toast below.
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    // Live streams are refused before telephony is checked, so a stream on a
                    // device without a phone radio gets the stream message.
                    if (item.getSource().isStreaming())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                                       ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE))
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // still go ahead on devices without a phone radio.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService does the actual work; the item, the playlist folder
                        // and the RingtoneManager type travel as extras, and the receiver
                        // registered in onStart listens for its RINGTONE_SET and ERROR broadcasts.
                        service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.calnovex.adhan.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        service.putExtra("com.calnovex.adhan.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                                           ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the playlist manager with the LOAD action for the JSON playlist file, passing
     * maxAgeMillis through as MAX_AGE_MILLISECS. Nothing is returned; the outcome arrives as one
     * of the PlaylistManager broadcasts registered in onStart.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent service = new Intent("com.calnovex.adhan.Audio63355.PlaylistManager.action.LOAD", null, this,
                                    Audio63355_PlaylistManager.class);

        service.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME",
                         "Audio63355_playlist.json");
        service.putExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(service);
    }

    /**
     * Binds the playlist field to the list, restores the last saved scroll position, and may start
     * playback once. A null view makes the whole call a no-op.
     */
    void updateListAdapter(ListView view)
    {
        if (view != null)
        {
            // The adapter is created only once; later calls hand the new playlist to the existing
            // adapter, so the ListView keeps the same adapter instance.
            if (getListAdapter() == null)
            {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio63355));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();

                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Reads the listIndex and listTop values written by savePlaybackPosition; when none
            // were saved, the list goes to row 0 at offset 0.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Play the first track once if the service is stopped, or paused
            // on another playlist.
            if (pendingSync && playlist != null && audioService != null)
            {
                boolean servicePlaylistIsSame;

                servicePlaylistIsSame = playlist.isSameSourceAs(audioService.getPlaylist());

                // Examples: a stopped service plays track 0; a service paused on this same
                // playlist is left paused; a service paused on another playlist plays track 0; a
                // service that is neither stopped nor paused is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistIsSame))
                {
                    playTrack(0);
                }

                // Cleared only after a check that had both playlist and service; if either was
                // null, the pending sync waits for a later call.
                pendingSync = false;
            }
        }
    }

    /**
     * Shows the shuffle-on drawable only for SHUFFLE; SEQUENTIAL and any other value get the off
     * drawable. Without the indicator view nothing changes.
     */
    void updateShuffleIndicator(PlayOrder shuffleMode)
    {
        ImageView shuffleIndicator;
        Drawable shuffleDrawable = null;

        shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
                    break;
                case SHUFFLE:
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_on);
                    break;
                default:
                    shuffleDrawable = getResources().getDrawable(R.drawable.ic_indicator_shuffle_off);
                    break;
            }

            shuffleIndicator.setImageDrawable(shuffleDrawable);
        }
    }

    /**
     * Sets the shuffle mode of the application.
     * 
     * @param mode {@link PlayOrder} to set
     * @param announcement {@link String} containing the announcement to be
     *      displayed after setting the mode (may be null)
     */
    private void setShuffleMode(PlayOrder mode, String announcement)
    {
        SharedPreferences prefs;
        Editor editPrefs;
        Playlist servicePlaylist;

        // The local playlist is reshuffled on every switch to SHUFFLE, even if it was already in
        // shuffle order.
        if (playlist != null)
        {
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }

        // servicePlaylist is null both when no service is bound and when the service holds no
        // playlist; in either case only the local playlist and the indicator change.
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
        {
            servicePlaylist.setPlayOrder(mode);

            // The service's playlist is reshuffled only when isSameContentAs says it differs from
            // this activity's playlist, which was already shuffled just above. When there is no
            // local playlist it is always reshuffled.
            if (mode == PlayOrder.SHUFFLE &&
                ((playlist != null) ? !servicePlaylist.isSameContentAs(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        // The indicator and the stored preference are updated even when neither playlist exists,
        // so the next getShuffleMode call returns this mode.
        updateShuffleIndicator(mode);

        // Saved in the named "com.calnovex.adhan.AudioActivity" file rather than getPreferences(),
        // under PLAYLIST_MODE as the enum name. getShuffleMode parses it back with valueOf, so
        // stored values must stay valid PlayOrder names.
        prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            editPrefs = prefs.edit();

            if (editPrefs != null)
            {
                editPrefs.putString("PLAYLIST_MODE", mode.name());
                editPrefs.commit();
            }
        }

        if (announcement != null && announcement.length() > 0)
            showToast(announcement);
    }

    /**
     * Maps OFF, ONE_TRACK and ALL_TRACKS to their own drawables; any other value shows the off
     * drawable.
     */
    void updateRepeatIndicator(RepeatMode repeatMode)
    {
        ImageView repeatIndicator;
        Drawable repeatDrawable = null;

        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
                    break;
                case ONE_TRACK:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_one);
                    break;
                case ALL_TRACKS:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_all);
                    break;
                default:
                    repeatDrawable = getResources().getDrawable(R.drawable.ic_indicator_repeat_off);
                    break;
            }

            repeatIndicator.setImageDrawable(repeatDrawable);
        }
    }

    /**
     * Configures the application's repeat mode.
     * 
     * @param mode {@link RepeatMode} indicating the new mode
     * @param announcement {@link String} containing the announcement to be
     *      displayed after setting the mode (may be null)
     */
    private void setRepeatMode(RepeatMode mode, String announcement)
    {
        SharedPreferences prefs;
        Editor editPrefs;

        // Unlike shuffle, repeat mode is set on the service directly as well as on the local
        // playlist, with no content comparison.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.setRepeatMode(mode);

        updateRepeatIndicator(mode);

        // Stored as the enum name under REPEAT_MODE in the same shared file as the shuffle mode,
        // so getRepeatMode reads it back after the activity is recreated.
        prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
        {
            editPrefs = prefs.edit();

            if (editPrefs != null)
            {
                editPrefs.putString("REPEAT_MODE", mode.name());
                editPrefs.commit();
            }
        }

        if (announcement != null && announcement.length() > 0)
            showToast(announcement);
    }

    /**
     * This method creates a {@link Toast} once, then updates it. The
     * advantage of this approach is that if multiple toasts are to be displayed
     * in a short span of time, then the previous message is replaced with the
     * current message, and the Toast does not have to slide off the screen
     * before being replaced with the updated Toast.
     * 
     * @param message {@link String} to be displayed
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the Play/Pause buttons to ensure that the correct one is active
     * depending on the current playback state of the player and whether the
     * playing track is from the currently loaded playlist.
     * 
     * @param show <tt>true</tt> if the pause button should be shown while this
     *      activity's playlist is playing
     */
    void updatePlayPauseButtons(boolean show)
    {
        boolean showPause;

        // Pause is shown only when the caller asks for it and the service holds this playlist; for
        // example, show true while the service is playing another playlist still shows Play.
        showPause = show && isPlayingPlaylist();

        // Look up the controls if they haven't been found yet.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        // Now update the controls appropriately for the current playback state.
        if (playButton != null)
        {
            // Exactly one of the two buttons is visible at a time; GONE also removes the hidden
            // one from layout.
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns whether the track at the specified location has been cached.
     * 
     * @param url {@link String} location of the track
     * @return <tt>true</tt> if the cached file exists
     */
    final boolean isCached(String url)
    {
        // Returns false without a cache service or for a null or empty URL, so getPath is asked
        // only about non-empty URLs; otherwise the result is whether the file at the service's
        // path for that URL exists at this moment.
        return audioCacheService != null && url != null && url.length() > 0 &&
               new File(audioCacheService.getPath(url)).exists();
    }

    /**
     * Causes the specified audio track to be played.
     * 
     * @param index index of the track in the playlist
     */
    void playTrack(int index)
    {
        Intent playIntent;

        // The local cursor moves first, so the playlist handed to the service already points at
        // the chosen track.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        // Requires the list adapter to be set; the track is started only when the adapter has an
        // item at this index.
        if (getListAdapter().getItem(index) != null)
        {
            if (audioService != null)
            {
            	// The service gets this activity's playlist object and is prepared with
            	// play-on-load turned off; the play intent below names the track through its
            	// TRACK_INDEX extra.
            	audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setPlayOnLoad(false);

                playIntent = new Intent(audioService.getPlayAction(),
                                        null, this, audioService.getClass());
                playIntent.putExtra("com.calnovex.adhan.extra.TRACK_INDEX", index);
                startService(playIntent);

                // Clearing the cached title view makes updateSeekBar write the service's current
                // track name on its next active pass, because it sets the title only while this
                // field is null.
                trackTitleView = null;

                // When not yet bound, the same play intent is used to bind and the seek bar is not
                // refreshed here; once bound, the seek bar is refreshed at once.
                if (!serviceConnected)
                {
                    bindRequested = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        } 
    }

    /**
     * Hands the specified playlist to {@link #audioService}. If the service
     * is playing the same playlist, its current track stays selected.
     * 
     * @param newPlaylist {@link Playlist} to hand to the service
     */
    final void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing unless both the service and the new playlist exist; a service without a
        // playlist simply receives newPlaylist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null)
            {
                Playlist.prepareForMerge();

                // The comparison uses the playlist field, not newPlaylist: when the service
                // already holds a playlist equal to this activity's, index matching is skipped and
                // only the player state is copied.
                if (!oldPlaylist.equalsPlaylist(playlist))
                {
                    // A service playlist from a different source ends the sync here: the service
                    // keeps its playlist and newPlaylist is not handed over.
                    if (!oldPlaylist.isSameSourceAs(newPlaylist))
                        return;

                    // Starts from the service playlist's current index. If that is -1 or its item
                    // is not the service's current item, the current item is searched in
                    // newPlaylist, first as an item and then by URI. Example: old index 3 matching
                    // the current item keeps 3; on a mismatch whose URI sits at index 5 of
                    // newPlaylist, 5 is used.
                    int index = oldPlaylist.getCurrentIndex();

                    if (index == -1 ||
                        !AudioItem.sameTrack(oldPlaylist.getItem(index),
                                              audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOfItem(item);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.getUri());
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index outside newPlaylist, including -1 when nothing matched, leaves
                    // newPlaylist's own current index unchanged.
                    if (newPlaylist.hasIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copied whenever the service had a playlist, so newPlaylist carries the service's
                // player state into the handover.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }

            // Reached when the service had no playlist or the sources matched; the service is
            // prepared after it receives the playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    /**
     * Updates the track length indicator with a new value.
     * 
     * @param value {@link String} containing the new value
     */
    private void setTotalTime(String value)
    {
        // Looked up lazily and cached; onStop does not clear this view, unlike trackTitleView and
        // seekBar.
        if (timeTotal == null)
            timeTotal = (TextView) findViewById(R.id.time_total);

        if (timeTotal != null)
            timeTotal.setText(value);
    }

    /**
     * Returns the name of the specified ringtone type.
     * 
     * @param type int ringtone type
     * @return {@link String} containing the name
     */
    private String ringtoneTypeName(int type)
    {
        String typeName;
        switch (type)
        {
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
                // Any type other than the three RingtoneManager constants throws, so callers must
                // pass only those.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Updates the elapsed time indicator.
     * 
     * @param value {@link String} containing the new value
     */
    void setCurrentTime(String value)
    {
        // Looked up lazily like timeTotal; without the view the update is silently dropped.
        if (timeCurrent == null)
            timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null)
            timeCurrent.setText(value);
    }

    /**
     * Updates the current status message.
     * 
     * @param title {@link String} containing the track's title
     */
    final void setTrackTitle(String title)
    {
        // statusText is stored even when no view exists, so onSaveInstanceState can save it and
        // onCreate can apply it again after recreation.
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Asks the playlist manager service to expand this activity's playlist
     * and save it afterwards.
     */
    final void expandPlaylist()
    {
        Intent service = new Intent("com.calnovex.adhan.Audio63355.PlaylistManager.action.EXPAND",
                                    null, getApplicationContext(),
                                    Audio63355_PlaylistManager.class);
        Playlist playlistToExpand;

        // The playlist is built with only name, load mode, play order, repeat mode and owner; the
        // track arrays go to the manager as resource ids in the intent.
        playlistToExpand = new PlaylistBuilder(this)
                .setName("Audio63355/playlist_470087_503402_63355")
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();


        if (playlistToExpand != null)
        {
            // The playlist object is handed over through a static setter, not the intent, and is
            // set before the service is started.
            Audio63355_PlaylistManager.setCurrentPlaylist(playlistToExpand);
            service.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID", R.array.Audio63355_track_files);
            service.putExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio63355_track_titles);
            service.putExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio63355_track_descriptions);
            service.putExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio63355_track_types);
            service.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", "Audio63355_playlist.json");
            service.putExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(service);
            // The spinner appears in the refresh action, or is deferred through progressPending
            // until the menu exists.
            showRefreshProgress();
        }
        else
        {
            // When the builder returns null, the user is told and the list is rebound to whatever
            // playlist the field already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                           Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * The stored REPEAT_MODE name wins, with OFF when nothing is stored; Enum.valueOf throws
     * IllegalArgumentException for an unknown name. The playlist, service and OFF fallbacks apply
     * only when no preferences object is returned.
     */
    final RepeatMode getRepeatMode()
    {
        SharedPreferences prefs;
        RepeatMode repeatMode = null;

        prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.getRepeatMode();
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the stored default. onClick,
     * onPrepareOptionsMenu and both playlist builders read shuffle state through this method, so
     * the preference decides the mode rather than the playlist.
     */
    final PlayOrder getShuffleMode()
    {
        PlayOrder playOrder = null;
        SharedPreferences prefs;

        prefs = getSharedPreferences("com.calnovex.adhan.AudioActivity", MODE_PRIVATE);

        if (prefs != null)
            playOrder = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));

        if (playOrder == null)
        {
            if (playlist != null)
                playOrder = playlist.getPlayOrder();
            else if (audioService != null)
                playOrder = audioService.getPlayOrder();
            else
                playOrder = PlayOrder.SEQUENTIAL;
        }

        return playOrder;
    }

    /**
     * Records the first visible row and the pixel offset of its top edge, so setSelectionFromTop
     * can restore the exact scroll; for example, row 7 scrolled 12 pixels up stores listIndex 7
     * and listTop -12. Called from onPause and before a manual refresh.
     */
    private void savePlaybackPosition()
    {
        int listIndex;
        int listTop;
        SharedPreferences prefs;
        Editor edit;
        View firstChild;

        listIndex = getListView().getFirstVisiblePosition();
        firstChild = getListView().getChildAt(0);
        listTop = (firstChild == null ? 0 : firstChild.getTop());

        prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            edit = prefs.edit();

            if (edit != null)
            {
                edit.putInt("listIndex", listIndex);
                edit.putInt("listTop", listTop);

                // Player state and current track are written only when a playlist exists.
                if (playlist != null)
                {
                    edit.putString("playerState", playlist.getPlayerState().name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are stored before the caller
                // continues.
                edit.commit();
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameSourceAs matches with this one. The
     * playback state is not checked, so a stopped service on this playlist counts.
     */
    final boolean isPlayingPlaylist()
    {
        boolean result = false;

        result = (audioService != null &&
                  playlist != null && 
                  playlist.isSameSourceAs(audioService.getPlaylist()));

        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
     * returns false, which hides the ringtone context item and refuses ringtone requests.
     */
    private boolean hasTelephony()
    {
        boolean result = false;
        TelephonyManager tm;

        tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        result = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return result;
    }

    /**
     * Builds the text/plain ACTION_SEND intent used by both the Action Bar share provider and the
     * share menu item. The text comes from the service's current track while the service is
     * active, otherwise from the local current item through describeItem, and last from the
     * theme's title.
     */
    private Intent createShareIntent()
    {
        Intent shareIntent = null;
        String shareText = "";
        String defaultTrackName;

        if (audioService != null && audioService.isActive())
        {
            String tmpTitle = audioService.getCurrentTrackName();

            // The no_track placeholder is treated like an empty name, so it is not shared as a
            // title.
            if (tmpTitle != null && tmpTitle.length() > 0 &&
                !tmpTitle.equals(getString(R.string.no_track)))
            {
                shareText = getString(R.string.listening_to, tmpTitle);
            }

            AudioItem currentItem = audioService.getCurrentItem();

            // A URI the item asks to show is appended even when no title was usable, so the text
            // may be just the URI.
            if (currentItem != null && currentItem.showsUri())
            {
                if (shareText.length() > 0)
                    shareText = shareText + " ";

                shareText = shareText + currentItem.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
            shareText = describeItem(playlist.getCurrentItem());
        }

        // Example: an inactive service and a local index of -1 leave shareText empty, so
        // listening_to is formatted with the theme's title.
        if (shareText.length() == 0)
        {
            defaultTrackName = ActionBarHelper.getTitleFor(this, themeId);
            shareText = getString(R.string.listening_to, defaultTrackName);
        }

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        return shareIntent;
    }

    /**
     * refreshMenuItem exists only after onCreateOptionsMenu has found it; until then the request
     * is kept in progressPending, which onCreateOptionsMenu replays and onSaveInstanceState saves.
     */
    private void showRefreshProgress()
    {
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

    /**
     * Clearing progressPending even without a menu item also cancels any deferred spinner request.
     */
    final void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }

        progressPending = false;
    }

    /**
     * Updates the state of the SeekBar to indicate how much of the track has
     * been played.
     */
    final void updateSeekBar()
    {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            boolean playingThisPlaylist = false;

            playingThisPlaylist = (audioService != null && isPlayingPlaylist());

            // Controls are enabled only when the service holds this playlist; otherwise the bar is
            // disabled and the play and pause buttons are left as they are.
            if (playingThisPlaylist)
            {
                seekBar.setEnabled(true);
                // The maximum follows the service's duration; an inactive service only resets
                // progress to 0 and leaves both time labels unchanged.
                if (audioService.isActive())
                {
                    int duration;
                    int currentPosition;
                    String currentTime;

                    seekBar.setMax(audioService.getDuration());

                    // Set the status text if it hasn't been shown yet.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getCurrentTrackName());
                    }

                    currentPosition = audioService.getPosition();

                    // A position of -1 means the service has none, shown as progress 0 and 0:00; a
                    // duration of -1 likewise shows 0:00 as the total.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormat.format(currentPosition);
                        setCurrentTime(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        currentTime = TimeFormat.format(duration);
                        setTotalTime(currentTime);
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // positionUpdater is posted to run one second later only while playing, so a
                    // paused track gets no timed position refresh from here.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
                else 
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each call, replacing the previous one.
                seekBar.setOnSeekBarChangeListener(new Audio63355SeekBarListener(this));

                // Passing isPlaying means a paused track on this playlist shows Play rather than
                // Pause.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static setter, then starts it with the
     * SAVE action for the JSON file; onStop calls this when the playlist is expandable and the
     * manager is neither saving nor expanding.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.calnovex.adhan.Audio63355.PlaylistManager.action.SAVE",
                                        null, this, Audio63355_PlaylistManager.class);
        intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME",
                             "Audio63355_playlist.json");
        Audio63355_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        // ActivityLifecycle is told before the default back handling runs.
        ActivityLifecycle.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        Intent control = null;
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                // Play hands this playlist to the service and starts its play action at the local
                // current index, or 0 without a playlist; PLAYER_TYPE 0 is the same value onStart
                // sends when binding.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    control = new Intent(audioService.getPlayAction(),
                                         null, this,
                                         audioService.getClass());
                    control.putExtra("com.calnovex.adhan.extra.TRACK_INDEX",
                                     (playlist != null) ? playlist.getCurrentIndex() : 0);
                    control.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
                    startService(control);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist the service steps tracks; otherwise only
                // the local cursor moves and the adapter is notified so the rows are rebuilt,
                // without starting playback.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                                            null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Same split as Previous; locally, advance is told the move was MANUAL.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), 
                                            null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(TrackAdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box)
            {
                // Any order other than SEQUENTIAL counts as on, so pressing the indicator turns
                // shuffle off.
                PlayOrder order = getShuffleMode();

                if (order == PlayOrder.SEQUENTIAL)
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat_box)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step in a
                // toast.
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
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
                        // No other cases permitted.
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem)
    {
        boolean result = true;
        int itemId = menuItem.getItemId();
        Intent share = null;
        Intent startDownload;

        // Menu items carry the raw list position as their id, so listOffset is added to get the
        // playlist index; an id of -1 goes straight to the superclass.
        if (itemId != -1)
        {
            itemId += listOffset;

            switch (menuItem.getGroupId())
            {
                case 1: // Set as ringtone
                    // The enabled flags are checked again here, as well as when the menu is built.
                    if (ringtoneMenuEnabled)
                        setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2: // Set as notification sound
                    if (notificationMenuEnabled)
                        setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case 3: // Set as alarm sound
                    if (alarmMenuEnabled)
                        setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);

                    break;
                case 4: // Share
                    if (shareMenuEnabled)
                    {
                        String shareText = "";
                        String defaultTrackName;

                        // The share text describes the long-pressed row, not the playing track,
                        // and falls back to the theme title when describeItem returns an empty
                        // string.
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(itemId);

                            if (selectedItem != null)
                            {
                                shareText = describeItem(selectedItem);

                                if (shareText.length() == 0)
                                {
                                    defaultTrackName = ActionBarHelper.getTitleFor(this, themeId);
                                    shareText = getString(R.string.listening_to, defaultTrackName);
                                }

                                share = new Intent(Intent.ACTION_SEND);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null)
                        {
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareText);
                            startActivity(share);
                        }
                    }
                    break;
                case 6: // Track info
                    // Remembers the item and opens progress dialog 3; its onPrepareDialog starts
                    // the matching metadata loader.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // Cache now
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        // Only cacheable, non-streaming items are queued. Cache now and Cache
                        // later differ only in the last argument of requestDownload and in the
                        // AUTOPLAY extra, true here and false below.
                        if (item != null && item.isCacheable() && !item.getSource().isStreaming())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(item.getUri(), false, true);
                            }
                            else
                            {
                                startDownload = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                startDownload.putExtra("com.calnovex.adhan.extra.FROM_URI", item.getUri());
                                startDownload.putExtra("com.calnovex.adhan.extra.AUTOPLAY", true);
                                startService(startDownload);
                            }
                        }
                    }
                    break;
                case 12: // Cache later
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null && item.isCacheable() && !item.getSource().isStreaming())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.requestDownload(item.getUri(), false, false);
                            }
                            else
                            {
                                startDownload = new Intent("com.calnovex.adhan.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                startDownload.putExtra("com.calnovex.adhan.extra.FROM_URI", item.getUri());
                                startDownload.putExtra("com.calnovex.adhan.extra.AUTOPLAY", false);
                                startService(startDownload);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs a connected cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                            audioCacheService.cancelDownload(item.getUri());
                    }
                    break;
                case 14: // Play
                    playTrack(itemId);
                    break;
                // Group 15 does the same as Play.
                case 15:
                    playTrack(itemId);
                    break;
                case 16: // Pause
                    // Pause and Stop act only when the row is this playlist's current track and
                    // the service holds this playlist; other rows are ignored.
                    if (audioService != null && 
                        playlist != null &&
                        (playlist.isSameSourceAs(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(itemId)))
                    {
                        audioService.prepare();
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(),
                                                null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop
                    if (audioService != null &&
                        playlist != null &&
                        (playlist.isSameSourceAs(audioService.getPlaylist()) &&
                         playlist.isCurrentIndex(itemId)))
                    {
                        audioService.prepare();
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, 
                                                this, audioService.getClass()));
                    }
                    break;
                case 18: // Rewind
                {
                    boolean doUpdate = false;

                    // Rewinding the loaded track seeks the service to 0 and also zeroes the cached
                    // progress; any other row only zeroes the cached progress, which needs a cache
                    // service. The list is rebuilt only when one of these changed something.
                    if (audioService != null &&
                        playlist != null)
                    {
                        if (playlist.isSameSourceAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId))
                        {
                            // The track is loaded in the service, so rewind it
                            // there as well.
                            audioService.prepare();
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress(playlist.getItemUrl(itemId), 0);
                            doUpdate = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUrl(itemId), 0);
                            doUpdate = true;
                        }
                    }

                    if (doUpdate)
                    {
                        BaseAdapter adapter;

                        adapter = (BaseAdapter) getListAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                }
                case 19: // Delete download
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null)
                        {
                            // Deletion goes straight to the cache service when it is connected,
                            // otherwise as a DELETE intent to AudioCacheService.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(item.getUri());
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.calnovex.adhan.AudioCache.action.DELETE",
                                                                 null,
                                                                 getApplicationContext(),
                                                                 AudioCacheService.class);
                                deleteIntent.putExtra("com.calnovex.adhan.extra.FROM_URI", item.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);

        // The controls layout is inflated in place of the stub; if inflation returns nothing, the
        // stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView inflatedTitle;
                inflatedTitle = (TextView) inflated.findViewById(R.id.track_title);
                if (inflatedTitle != null)
                {
                    // parseColor throws IllegalArgumentException for a bad color string; the catch
                    // leaves the title at its layout color.
                    try
                    {
                        int defColor = Color.parseColor("#bebebe");
                        inflatedTitle.setTextColor(defColor);
                    }
                    catch (IllegalArgumentException iae1) { }
                }
            }
        }
        // These lookups run after the stub is inflated, so any controls it provides can be found.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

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

        View shuffleBox;
        shuffleBox = findViewById(R.id.indicator_shuffle_box);

        if (shuffleBox != null)
        {
            shuffleBox.setOnClickListener(this);
        }

        View repeatBox;
        repeatBox = findViewById(R.id.indicator_repeat_box);

        if (repeatBox != null)
        {
            repeatBox.setOnClickListener(this);
        }

        // -1 marks the theme as unresolved; a value already set is kept.
        if (themeId == -1)
            themeId = ActionBarHelper.getThemeIndexFor(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
        	ActionBarHelper.configureBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Long-pressing a row then calls onCreateContextMenu with AdapterContextMenuInfo.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null)
        {
            int backImgRes = R.drawable.audio63355_background_image;
            Resources res = getResources();
            
            ImageLoader.loadInto(backgroundImage, res, backImgRes);
        }
        
        View backFrosting = findViewById(R.id.background_frosting);
        if(backFrosting != null)
        {
            backFrosting.setBackgroundColor(0x7f333333);
        }
        
        boolean hasDialog = false;

        // Restores the track info dialog state and the deferred flags; a saved pendingTrackItem
        // means a metadata fetch was under way, which hasDialog records.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
                hasDialog = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingSync = false;
        // If the manager is idle, the playlist is either requested from it, when the resource
        // arrays can be loaded that way, or built here from the arrays and bound at once. While
        // the manager is busy, no playlist is built or requested here.
        if (!Audio63355_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.canLoadFromResources(this,
                R.array.Audio63355_track_types, R.array.Audio63355_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A restored track info dialog asks for a max age of 0; otherwise 86400000 ms,
                // which is 24 hours.
                requestPlaylistLoad((showingTrackInfo || hasDialog) ?
                        0L : 86400000L);
            }
            else
            {
                playlist = new PlaylistBuilder(this)
                        .setName("Audio63355/playlist_470087_503402_63355")
                        .setResources(this, R.array.Audio63355_track_files,
                                R.array.Audio63355_track_titles,
                                R.array.Audio63355_track_descriptions,
                                R.array.Audio63355_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();

                updateListAdapter(listView);
            }
        }
        else
        {
            // After recreation these flags came from the Bundle; only a fresh start works them out
            // from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.canLoadFromResources(this,
                        R.array.Audio63355_track_types, R.array.Audio63355_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner, deferred if the menu is not built yet.
            if (Audio63355_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityLifecycle.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        ScreenHelper.configure(this);

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = null;
        AudioItem item = null;
        String customTitle = null;

        // The cast relies on the menu being registered for the ListView in onCreate, which
        // supplies AdapterContextMenuInfo.
        adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int itemPosition = adapterMenuInfo.position;
        itemPosition += listOffset;

        if (playlist != null)
        {
            // Rows outside the playlist get no items at all.
            if (playlist.hasIndex(itemPosition))
            {
                item = playlist.getItem(itemPosition);

                if (item != null)
                {
                    customTitle = item.getTitle();

                    // Every entry uses the raw list position as its item id; onContextItemSelected
                    // adds listOffset back, and the group id picks the action.
                    menu.setHeaderTitle(customTitle);

                    // Track info
                    menu.add(6, adapterMenuInfo.position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry also needs telephony, while setAsRingtone refuses only the
                // ringtone type without it.
                if (ringtoneMenuEnabled && hasTelephony())
                {
                    menu.add(1, adapterMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled)
                {
                    menu.add(2, adapterMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled)
                {
                    menu.add(3, adapterMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled)
                {
                    menu.add(4, adapterMenuInfo.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result;

        switch(id)
        {
            // The switch compiles only if ABOUT_DIALOG differs from 2 and 3.
            case ActionBarHelper.ABOUT_DIALOG:
                result = AboutDialogs.createAboutDialog(this);
                break;
            case 2: // Track info
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's fields and scroll view.
                trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DismissOnClickListener(this))
                        .setOnCancelListener(new DismissOnCancelListener(this))
                        .create();
                break;
            case 3: // Retrieving track info
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog is handled by Audio63355CancelTaskListener.
                progressDialog.setOnCancelListener(new Audio63355CancelTaskListener(this));
                result = progressDialog;
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets a fresh intent each time the menu is created and keeps its share
        // history in share_history.xml.
        if (shareActionEnabled)
        {
            MenuItem shareMenuItem;
            shareMenuItem = menu.findItem(R.id.share);


            if (shareMenuItem != null)
            {
                ShareActionProvider provider;
                provider = (ShareActionProvider) shareMenuItem.getActionProvider();

                if (provider != null)
                {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(createShareIntent());
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        menuInflater.inflate(R.menu.default_options_menu, menu);

        // Without a refresh action the field is nulled, so showRefreshProgress only records a
        // deferred request.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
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

        // Any metadata task still running is cancelled and its item forgotten.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        // Drawables are detached from the background view before the reference is dropped.
        if (backgroundImage != null)
        {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Negative indexes, possible only with a negative listOffset, are ignored.
        int index = position + listOffset;

        if (index >= 0)
        {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Intent intent;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, 
                                            this, audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateListAdapter can restore it when the
                // list is rebound.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so they also go to
            // ActionBarHelper.handleMenuItem and then to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlayOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists; without one they go
                // on to ActionBarHelper and then to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // No current track is looked up; the item only shows this toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        if (!handled)
        {
            if (!ActionBarHelper.handleMenuItem(this, item))
            {
                handled = super.onOptionsItemSelected(item);
            }
            else
            {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        ActivityLifecycle.onPause(this);
        super.onPause();
        // Saving on every pause covers both leaving the screen and configuration changes.
        savePlaybackPosition();
        // onRetainNonConfigurationInstance sets it to true again when a configuration change keeps
        // the instance.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        TextView title = null;
        TextView artist = null;
        TextView album = null;
        TextView year = null;
        TextView shoutcast = null;
        TextView description = null;
        View artistHead = null;
        View artistLine = null;
        View albumHead = null;
        View albumLine = null;
        View yearHead = null;
        View yearLine = null;
        View shoutcastHead = null;
        View shoutcastLine = null;
        View descriptionHead = null;
        View descriptionLine = null;

        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Dialog 2 is filled only while showingTrackInfo is set and the view exists; otherwise
            // it keeps its previous contents.
            if (showingTrackInfo && trackInfoView != null)
            {
                title = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (title != null)
                {
                    // An empty or null title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        title.setText(trackInfoTitle);
                    }
                    else
                    {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                artistHead = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artist = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional field's heading, divider line and text are shown or hidden
                // together, so a missing artist leaves no empty row; album, year, shoutcast and
                // description below follow the same rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHead != null)
                    {
                        artistHead.setVisibility(View.VISIBLE);
                    }
                    
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artist != null)
                    {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHead != null)
                        artistHead.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artist != null)
                        artist.setVisibility(View.GONE);
                }

                albumHead = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                album = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHead != null)
                    {
                        albumHead.setVisibility(View.VISIBLE);
                    }
                    
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (album != null)
                    {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHead != null)
                        albumHead.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (album != null)
                        album.setVisibility(View.GONE);
                }

                yearHead = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                year = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHead != null)
                    {
                        yearHead.setVisibility(View.VISIBLE);
                    }
                    
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (year != null)
                    {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHead != null)
                        yearHead.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (year != null)
                        year.setVisibility(View.GONE);
                }

                shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHead != null)
                    {
                        shoutcastHead.setVisibility(View.VISIBLE);
                    }
                    
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcast != null)
                    {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHead != null)
                        shoutcastHead.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcast != null)
                        shoutcast.setVisibility(View.GONE);
                }

                descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                description = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHead != null)
                    {
                        descriptionHead.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (description != null)
                    {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // Only the description branch restores the scroll, through a runnable
                        // posted to the scroll view so it runs after this preparation has
                        // finished.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                            scrollView.post(new ScrollToPositionRunnable(this, scrollView));
                    }
                }
                else
                {
                    if (descriptionHead != null)
                        descriptionHead.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts a new loader each time it is prepared; the task is kept in infoTask
            // so onDestroy can cancel it.
            AudioItem itemToGetInfoFor;

            itemToGetInfoFor = pendingTrackItem;

            if (itemToGetInfoFor != null)
            {
                // Streams go to TrackInfoLoader with their URI; other items report to
                // MetadataLoadedHandler through either an asset task or a file task.
                if (itemToGetInfoFor.getSource().isStreaming())
                {
                    Audio63355StreamInfoCallback callback;
                    TrackInfoLoader task;

                    callback = new Audio63355StreamInfoCallback(this,
                                                         itemToGetInfoFor);
                    task = new TrackInfoLoader(callback);
                    infoTask = task;
                    task.execute(itemToGetInfoFor.getUri());
                }
                else
                {
                    MetadataLoadedHandler callback;

                    callback = new MetadataLoadedHandler(this,
                    										itemToGetInfoFor);

                    // Load the track info metadata from the APK's assets if
                    // the audio item is an asset.
                    if (itemToGetInfoFor.isAsset())
                    {
                        MetadataLoaderTask task;
                        String fileName;

                        task = new MetadataLoaderTask(callback);
                        infoTask = task;

                        try 
                        {
                            String assetFolder;
                            fileName = itemToGetInfoFor.getUri();
                            // For example, folder "audio" and URL "a.mp3" open "audio/a.mp3"; a
                            // null or empty folder opens the URL as is. A dialog restored while the
                            // playlist loads again has no playlist yet; its folder is the name the
                            // playlist is built with.
                            assetFolder = playlist != null ? playlist.getFolder() : "Audio63355/playlist_470087_503402_63355";

                            if (assetFolder != null && !"".equals(assetFolder))
                                fileName = assetFolder + "/" + fileName;

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which sends control to the fallback below.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        }
                        catch (IOException ioe)
                        {
                            // On failure the pending item is cleared and the fallback runnable is
                            // posted with the item instead of loading.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;

                            // Post the fallback runnable to the UI thread.
                            if (this.handler != null) 
                                this.handler.post(new MetadataLoadedFallback(this, itemToGetInfoFor));
                        }
                    }
                    else
                    {
                        // Otherwise read the metadata from the item's location.
                        FileInfoTask task;

                        task = new FileInfoTask(callback);
                        infoTask = task;
                        task.execute(itemToGetInfoFor.getUri());
                    }
                }
            }
            else
            {
                // Without a pending item an error runnable is posted.
                if (handler != null)
                    handler.post(new ShowTrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMode = shuffleMenuItem.getSubMenu();

            if (shuffleMode != null)
            {
                // Checks the submenu entry that matches the stored shuffle mode; anything other
                // than SEQUENTIAL checks the on entry.
                PlayOrder order = getShuffleMode();
                MenuItem selected = shuffleMode.findItem(
                    (order == PlayOrder.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selected != null)
                {
                    selected.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu repeatMode = repeatMenuItem.getSubMenu();

            if (repeatMode != null)
            {
                MenuItem selected;
                RepeatMode currentMode;
                int id;

                currentMode = getRepeatMode();
                
                // Any unknown repeat value checks the off entry.
                switch(currentMode)
                {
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

                selected = repeatMode.findItem(id);

                if (selected != null)
                    selected.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only an expandable playlist consults the manager's saved status: EXPANDED starts another
        // expansion, SAVED a load with a 24-hour max age, and any other status does nothing.
        if (playlistExpandable)
        {
            ActivityLifecycle.onRestart();

            PlaylistStatus status;

            status = Audio63355_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // The list state is held until onResume, which applies it once and clears it.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (listState != null)
        {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityLifecycle.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;

        Object retaining = super.onRetainNonConfigurationInstance();

        return retaining;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // listState is also kept in the field, so onResume on this same instance applies it again.
        listState = getListView().onSaveInstanceState();

        outState.putParcelable("listState", listState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read only while the dialog is showing; otherwise the key is not written
        // and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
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
    protected void onStart()
    {
        super.onStart();
        ActivityLifecycle.onStart(this);
        ActionBar myBar = getSupportActionBar();

        // Reapply the Action Bar style for the current theme.
        ActionBarHelper.refreshTheme(myBar, themeId);

        // Read again on each start, so a preference changed while away takes effect here.
        playbackSource = PodcastPreferences.getPlaybackSource(this);

        // bindRequested stops a second onStart from binding again before the connection arrives;
        // onStop clears both flags.
        if (!serviceConnected && !bindRequested)
        {
            bindRequested = true;
            Intent startIntent = new Intent("com.calnovex.adhan.audio.action.START", null,
                                            this, AudioService.class);
            startIntent.putExtra("com.calnovex.adhan.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if absent, and onStop unregisters and nulls it, so
        // every registration pairs with one unregistration across start and stop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.calnovex.adhan.broadcast.STATE_CHANGED");
            filter.addAction("com.calnovex.adhan.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.calnovex.adhan.broadcast.POSITION_CHANGED");
            filter.addAction("com.calnovex.adhan.broadcast.TRACK_CHANGED");
            filter.addAction("com.calnovex.adhan.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio63355AudioServiceReceiver(this);

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.calnovex.adhan.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.calnovex.adhan.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio63355SetRingtoneReceiver(this);

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter;

            filter = new IntentFilter("com.calnovex.adhan.Audio63355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.calnovex.adhan.Audio63355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.calnovex.adhan.Audio63355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.calnovex.adhan.Audio63355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.calnovex.adhan.Audio63355.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio63355PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes the seek bar at once; if audioService is still null, the bar is disabled.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is expandable and the manager is neither saving nor
        // expanding.
        if (playlistExpandable)
        {
            if (!Audio63355_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Unbinds once connected or while the binding is pending, then resets bindRequested so the
        // next onStart binds again.
        if (serviceConnected || bindRequested)
        {
            // After unbinding, both flags are reset even if the connection never arrived.
            unbindService(playerConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again; clearing trackTitleView also
        // makes the next updateSeekBar write the title again.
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
