/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A LOAD reads a playlist file through PlaylistStore and,
 * if the file is fresh enough, makes it the static current playlist. An EXPAND builds a new
 * playlist from the current one plus four string-array resources, and can then save it. A SAVE
 * writes the current playlist to a file, and each step's PlaylistStatus name is committed to a
 * private preferences file that the static status helpers read. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it sets a shared flag and cancels the running store or
 * builder while the worker is still busy.
 */
package com.calnovex.adhan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are queued and handled in order on a single worker thread, and the service stops itself
 * once the queue is empty, so instance fields such as cancelled last only as long as one such run.
 */
public class Audio63355_PlaylistManager extends IntentService {

    /**
     * Each manager class has its own preferences file, so the statuses of different managers do not
     * overwrite each other.
     */
    public static final String PLAYLIST_MANAGER_STATE_FILE_NAME =
                                        "com.calnovex.adhan.Audio63355.PlaylistManager";
    /**
     * Key under which setStatus writes the status name and readStatus looks it up.
     */
    public static final String STATE_KEY                        = "STATUS";
    /**
     * Sent after a LOAD succeeds, with the filename; the playlist itself is left in the static
     * current playlist, not in the intent.
     */
    public static final String BROADCAST_ACTION_LOADED          = "com.calnovex.adhan"
                                                                + ".Audio63355"
                                                                + ".PlaylistManager.broadcast"
                                                                + ".PLAYLIST_LOADED";
    /**
     * Sent when a LOAD ends without a playlist and without cancellation; EXTRA_STATUS carries the
     * status loadPlaylist left, such as STALE or NOT_FOUND.
     */
    public static final String BROADCAST_ACTION_NOT_LOADED      = "com.calnovex.adhan"
                                                                + ".Audio63355"
                                                                + ".PlaylistManager.broadcast"
                                                                + ".PLAYLIST_NOT_LOADED";
    /**
     * Sent after an EXPAND succeeds, with EXTRA_PLAYLIST_ID set to the new playlist's id, which
     * the builder takes from the base playlist.
     */
    public static final String BROADCAST_ACTION_EXPANDED        = "com.calnovex.adhan"
                                                                + ".Audio63355"
                                                                + ".PlaylistManager.broadcast"
                                                                + ".PLAYLIST_EXPANDED";
    /**
     * Sent after savePlaylist writes the file, with EXTRA_FILENAME set to the name used.
     */
    public static final String BROADCAST_ACTION_SAVED           = "com.calnovex.adhan"
                                                                + ".Audio63355"
                                                                + ".PlaylistManager.broadcast"
                                                                + ".PLAYLIST_SAVED";
    /**
     * Sent for failed or cancelled loads, expands and saves, always with EXTRA_STATUS and, when
     * known, the filename or playlist id.
     */
    public static final String BROADCAST_ACTION_ERROR           = "com.calnovex.adhan"
                                                                + ".Audio63355"
                                                                + ".PlaylistManager.broadcast"
                                                                + ".ERROR";
    /**
     * The extra keys, unlike the action strings, hold no per-class segment.
     */
    public static final String EXTRA_STATUS                     = "com"
                                                                + ".calnovex"
                                                                + ".adhan"
                                                                + ".PlaylistManager"
                                                                + ".extra"
                                                                + ".STATUS";
    public static final String EXTRA_FILENAME                   = "com"
                                                                + ".calnovex"
                                                                + ".adhan"
                                                                + ".PlaylistManager"
                                                                + ".extra"
                                                                + ".FILENAME";
    /**
     * Put on EXPANDED broadcasts and on ERROR broadcasts from EXPAND that have a base playlist.
     */
    public static final String EXTRA_PLAYLIST_ID                = "com"
                                                                + ".calnovex"
                                                                + ".adhan"
                                                                + ".PlaylistManager"
                                                                + ".extra"
                                                                + ".PLAYLIST_ID";
    /**
     * This and the next three int extras name the string-array resources that EXPAND reads and
     * passes together to addTracks.
     */
    public static final String EXTRA_FILES_RES_ID               = "com"
                                                                + ".calnovex"
                                                                + ".adhan"
                                                                + ".PlaylistManager"
                                                                + ".extra"
                                                                + ".FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com"
                                                                + ".calnovex"
                                                                + ".adhan"
                                                                + ".PlaylistManager"
                                                                + ".extra"
                                                                + ".TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com"
                                                                + ".calnovex"
                                                                + ".adhan"
                                                                + ".PlaylistManager"
                                                                + ".extra"
                                                                + ".DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com"
                                                                + ".calnovex"
                                                                + ".adhan"
                                                                + ".PlaylistManager"
                                                                + ".extra"
                                                                + ".TRACK_TYPES_RES_ID";
    /**
     * Boolean extra for EXPAND; it has effect only when EXTRA_FILENAME is also a non-empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com"
                                                                + ".calnovex"
                                                                + ".adhan"
                                                                + ".PlaylistManager"
                                                                + ".extra"
                                                                + ".SAVE_AFTER_EXPANDING";
    /**
     * Long extra for LOAD; it defaults to 86,400,000 ms (24 hours), and zero or less turns the age
     * check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS          = "com"
                                                            + ".calnovex"
                                                            + ".adhan"
                                                            + ".PlaylistManager"
                                                            + ".extra"
                                                            + ".MAX_AGE_MILLISECS";
    /**
     * Acted on only in onStartCommand; onHandleIntent does nothing for this action.
     */
    public static final String ACTION_CANCEL                    = "com.calnovex.adhan"
                                                                + ".Audio63355"
                                                                + ".PlaylistManager.action"
                                                                + ".CANCEL";
    /**
     * Needs EXTRA_FILENAME; EXTRA_MAX_AGE_MILLISECS is optional.
     */
    public static final String ACTION_LOAD                      = "com.calnovex.adhan"
                                                                + ".Audio63355"
                                                                + ".PlaylistManager.action"
                                                                + ".LOAD";
    /**
     * Needs a current playlist, set by an earlier LOAD or EXPAND or by setCurrentPlaylist, plus
     * the four resource-id extras.
     */
    public static final String ACTION_EXPAND                      = "com.calnovex.adhan"
                                                                + ".Audio63355"
                                                                + ".PlaylistManager.action"
                                                                + ".EXPAND";
    /**
     * Writes the current playlist to the file named in EXTRA_FILENAME.
     */
    public static final String ACTION_SAVE                      = "com.calnovex.adhan"
                                                                + ".Audio63355"
                                                                + ".PlaylistManager.action"
                                                                + ".SAVE";

    /**
     * Last status set by this instance; broadcasts read it for EXTRA_STATUS and onDestroy checks
     * it on the main thread while the worker writes it, hence volatile.
     */
    private   volatile PlaylistStatus status
                        = PlaylistStatus.UNKNOWN;
    /**
     * Store of the latest load or save, kept so onStartCommand and onDestroy can mark it cancelled
     * from the main thread.
     */
    private   volatile PlaylistStore playlistStore;
    /**
     * Builder of the latest expand, kept so a CANCEL or onDestroy can cancel it from the main
     * thread.
     */
    private   volatile PlaylistBuilder playlistExpander;
    /**
     * Only ever set to true, by a CANCEL in onStartCommand, so every later LOAD or EXPAND handled
     * by this instance reports cancellation.
     */
    private   volatile boolean cancelled;

    /**
     * Static, so it is shared by all instances and outlives each run of the service within the
     * process; a successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor
     */
    public Audio63355_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio63355_PlaylistManager");
    }

    /**
     * Returns the playlist last set by a successful LOAD or EXPAND or by setCurrentPlaylist, or
     * null if there has been none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null unless the file was read and is fresh enough. The reason is left in the status:
     * STALE, NOT_FOUND or ERROR_LOADING. If the store reports cancelled, no status is set here,
     * since the caller reports it.
     */
    private Playlist loadPlaylist(
            final String filename,
            final long maxAgeMillis
            ) {
        Playlist playlist = null;
        long now = 0;

        // A new store per load, kept in the field so a CANCEL or onDestroy can mark this load
        // cancelled while it runs.
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // The clock is read before the file is loaded, so age is measured from the start
                // of the load.
                now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // Example: with now at 1,000,000,000 and a stored timestamp of 999,000,000,
                    // age is 1,000,000 ms, under the 86,400,000 default, so the playlist is FRESH.
                    long age = now - playlistStore.timestamp;
                    // A timestamp later than now gives a negative age, which counts as STALE
                    // unless maxAgeMillis is zero or less.
                    if (   (maxAgeMillis <= 0)
                        || ((age >= 0) && (age <= maxAgeMillis))
                        ) {
                        playlist = playlistStore.toPlaylist();
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status any instance last committed, from any context such as an Activity, or
     * UNKNOWN if none was ever stored. The stored text must be a PlaylistStatus constant name, as
     * setStatus writes it, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences
            = context.getSharedPreferences(
                PLAYLIST_MANAGER_STATE_FILE_NAME,
                Context.MODE_PRIVATE
            );

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATE_KEY)) {
                status = PlaylistStatus.valueOf(
                    sharedPreferences.getString(
                        STATE_KEY,
                        PlaylistStatus.UNKNOWN.name()
                    )
                );
            }
        }

        return status;
    }

    /**
     * Lets other code set the base for the next EXPAND or the source for the next SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a new PlaylistStore and broadcasts SAVED with the filename. A
     * null playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING
     * and an ERROR broadcast that carries the filename when there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (   (playlist != null)
            && (filename != null)
            && !"".equals(filename)
            ) {
            // SAVING is set here as well as for ACTION_SAVE, so an EXPAND that saves afterwards
            // also shows SAVING, which keeps onDestroy from marking the store cancelled mid-write.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    // Returning here skips the error status and broadcast below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        // Reached for invalid input or after an IOException was caught.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the status in the field for this instance's broadcasts and writes it to the
     * preferences file that readStatus and the is-helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences
            = getSharedPreferences(
                PLAYLIST_MANAGER_STATE_FILE_NAME,
                Context.MODE_PRIVATE
            );
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(STATE_KEY, status.name());
                // commit writes synchronously on the calling thread, here the worker, so the
                // status is stored before any broadcast that follows it goes out.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so each caller sets the failure status before
     * calling; a null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * Like the two helpers below, goes by the persisted status, so it reflects the last committed
     * value even when no instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * True from the start of a LOAD or EXPAND until the next status change.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (   (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING)
               );
    }

    /**
     * EXPANDING counts here too, since an EXPAND may go on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (   (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING)
                );
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While SAVING, the store is left alone so the write is not cut off; a pending or running
        // load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (   (playlistStore != null)
                    && (   playlistStore.isPending()
                            || playlistStore.isRunning()
                       )
               ) {
                playlistStore.state = TaskState.CANCELLED;
            }
        }
        // A pending or running expand is cancelled whatever the status.
        if (   (playlistExpander != null)
            && (   playlistExpander.isPending()
                || playlistExpander.isRunning()
               )
           ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle Intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Set only for EXPAND, when a non-empty save filename and the flag are both given.
        boolean saveAfterExpanding = false;
        Playlist expandedPlaylist;

        if (intent != null) {
            // Each call handles one queued intent on the worker thread; an action that matches
            // none of the four is ignored.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed first, so isLoadingOrExpanding is true for the whole load,
                // including the filename check.
                setStatus(PlaylistStatus.LOADING);

                final String filename
                                = intent.getStringExtra(EXTRA_FILENAME);

                final long maxAgeMillis
                                = intent.getLongExtra(
                                    EXTRA_MAX_AGE_MILLISECS,
                                    86400000L // 24 hours
                                );

                // A missing or empty filename fails at once without creating a store; when it was
                // null, the ERROR broadcast carries no filename.
                if (   (filename == null)
                    || "".equals(filename)
                   ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // CANCEL is dropped and the current playlist is kept.
                    if (   cancelled
                        || (   (playlistStore != null)
                            && playlistStore.isCancelled()
                           )
                        || (   (playlistExpander != null)
                            && playlistExpander.isCancelled()
                           )
                       ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Redundant check
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the base for later EXPAND and SAVE
                            // requests; the status stays FRESH as loadPlaylist set it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // No playlist and no cancellation: the status explains why, for example
                        // STALE after a file older than maxAgeMillis.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is committed before the base is checked, so it shows even for an
                // expand that fails at once.
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expand works from the same base even if
                // setCurrentPlaylist changes the static field meanwhile.
                Playlist base = currentPlaylist;

                if (base != null) {
                    // Used by the error broadcasts after the build.
                    String basePlaylistId = base.getId();
                    // Missing resource-id extras default to 0, which names no resource, and
                    // getStringArray throws Resources.NotFoundException for an id it cannot find.
                    int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename
                            = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing or empty filename turns saving off.
                    if (   (saveFilename != null)
                        && !"".equals(saveFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false)) {
                        saveAfterExpanding = true;
                    }
                    // A CANCEL handled before this point ends the expand before any resource is
                    // read, with no further status change.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.getId());
                        return;
                    } else if (base != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the build, so a CANCEL arriving during it
                            // can reach this builder through onStartCommand.
                            playlistExpander = new PlaylistBuilder(
                                    base.getId(),
                                    base.getName()
                                    );
                            if (playlistExpander != null) {
                                // The four arrays are passed to addTracks in this order: files,
                                // titles, descriptions, track types.
                                String[] playlistFiles
                                        = resources.getStringArray(filesResId);
                                String[] playlistTitles
                                        = resources.getStringArray(titlesResId);
                                String[] playlistDescriptions
                                        = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes
                                        = resources
                                        .getStringArray(trackTypesResId);
                                // The new builder keeps the base playlist's id, name, load mode,
                                // play order, repeat mode and owner, and takes its tracks from
                                // the four resource arrays.
                                expandedPlaylist = playlistExpander
                                        .setLoadMode(base.getLoadMode())
                                        .setPlayOrder(base.getPlayOrder())
                                        .setRepeatMode(base.getRepeatMode())
                                        .setOwner(base.getOwner())
                                        .addTracks(playlistFiles,
                                           playlistTitles,
                                           playlistDescriptions,
                                           trackTypes)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked before the result, so a playlist built while a cancel arrived is
                    // dropped and the base stays current.
                    if (   (playlistExpander != null)
                        && playlistExpander.isCancelled()
                       ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Redundant if
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the base before the broadcast, so a
                            // receiver calling getCurrentPlaylist gets the new one.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // first and then SAVED or ERROR.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // Without a current playlist nothing is read, and the ERROR broadcast has
                    // neither id nor filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist reports the result; a null current playlist or a missing filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                        EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId
    ) {

            if (    (intent != null)
                && ACTION_CANCEL.equals(intent.getAction())
               ) {
                // Read by the checks in the LOAD and EXPAND branches on the worker thread.
                cancelled
                    = true;
                if (playlistStore != null) {
                    // The state is set directly, whether the store is loading or saving.
                    playlistStore.state = TaskState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service whatever other start requests
                // are pending, which leads to onDestroy.
                stopSelf();
            }

        // The CANCEL intent is still passed on to be queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(
                intent,
                flags,
                startId
        );
    }

}
