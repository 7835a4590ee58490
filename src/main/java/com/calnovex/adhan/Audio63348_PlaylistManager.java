/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the shared current playlist with tracks from
 * four string-array resources and can then save it, and SAVE writes the current playlist to a
 * file. Each step goes through setStatus, which keeps the PlaylistStatus both in a field and in a
 * private SharedPreferences file, so the static readStatus helpers can report progress without a
 * service instance. Results go out as broadcast intents carrying the filename, the playlist id or
 * the status name. CANCEL is acted on in onStartCommand on the main thread, so it can mark the
 * store and the builder cancelled while a job is still running.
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

public class Audio63348_PlaylistManager extends IntentService {

  /**
   * Builder for the running EXPAND job, kept in a field so onStartCommand and onDestroy, which run
   * on the main thread, can cancel it while the worker thread uses it.
   */
  private volatile PlaylistBuilder expander;
  private volatile PlaylistStore  store;

  /**
   * Set by a CANCEL intent in onStartCommand and read by the LOAD and EXPAND branches; nothing
   * here clears it, so it stays set for the rest of this service instance.
   */
  private volatile boolean cancelRequested;
  /**
   * Static, so the playlist outlives each service instance and is shared through
   * getCurrentPlaylist and setCurrentPlaylist; in this class only a successful LOAD or EXPAND
   * replaces it, and EXPAND and SAVE read it.
   */
  private static Playlist  currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio63348_PlaylistManager()
  {
    super("Audio63348_PlaylistManager");
  }

  static Playlist  getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns the playlist only when it loaded and is young enough, otherwise null. A cancelled load
   * sets no status here, since the caller reports it.
   */
  private Playlist  loadPlaylist(String filename, long maxPlaylistAgeMillisecs)
  {
    Playlist  playlist = null;

    store = new PlaylistStore();

    if (store != null) {
      try {
        // The clock is read before loading, so time spent reading the file does not add to the
        // playlist's age.
        long now = System.currentTimeMillis();
        store.load(this, filename);
        if (!store.isCancelled() && !store.isFailed()) {
          // Example: a timestamp one hour before now gives an age of 3600000 ms, under the default
          // limit of 86400000 ms, so the result is FRESH; a timestamp later than now gives a
          // negative age and counts as STALE.
          long playlistAge = now - store.timestamp;
          // A limit of zero or less turns the age check off, so any loaded playlist is accepted.
          if (maxPlaylistAgeMillisecs <= 0 || (playlistAge >= 0 && (playlistAge <= maxPlaylistAgeMillisecs)) ) {
            playlist = store.toPlaylist();
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (store.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Reads the same preferences file and STATUS key that setStatus writes and turns the stored name
   * back into the enum constant; gives UNKNOWN when no status was ever written.
   */
  static PlaylistStatus readStatus(ContextWrapper  ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences =
            ctx.getSharedPreferences("com.calnovex.adhan.Audio63348.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      if (preferences.contains("STATUS")) {
        String statusStr = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        status = PlaylistStatus.valueOf(statusStr);
      }
    }

    return status;
  }

  static void  setCurrentPlaylist(Playlist  playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, fails with ERROR_SAVING before anything is written.
   */
  private void savePlaylist(Playlist playlist, String  filename)
  {
    if (playlist == null || filename == null || "".equals(filename) ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    // SAVING is set here as well because EXPAND calls this after setting EXPANDED; while the
    // status is SAVING, onDestroy leaves the store running.
    setStatus(PlaylistStatus.SAVING);

    store = new PlaylistStore(playlist);

    if (store != null) {
      try {
        store.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        // Notify all the subscribers that the playlist is saved.
        Intent  intent = new Intent();
        intent.setAction("com.calnovex.adhan.Audio63348.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Every status change passes through here so the field and the persisted copy match; commit
   * writes synchronously, so readStatus sees the new value once this returns.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;

    SharedPreferences preferences =
            getSharedPreferences("com.calnovex.adhan.Audio63348.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the ERROR broadcast with the current status name, so callers set the status first; the
   * filename and playlist id extras are added only when not null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent  errorIntent = new Intent();
    errorIntent.setAction("com.calnovex.adhan.Audio63348.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      errorIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }

  /**
   * These helpers read only the persisted status, so any component with a ContextWrapper can check
   * progress without reaching the service itself.
   */
  static boolean  isExpanding(ContextWrapper ctx)
  {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper  ctx)
  {
    PlaylistStatus stat = readStatus(ctx);
    return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus stat = readStatus(ctx);
    return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * Marks the store cancelled unless a save is in progress and cancels the builder if it is
   * pending or running, so an unfinished job can notice the service going away.
   */
  @Override
  public void onDestroy()
  {
    // While saving, the store is the save task, and it is left to finish.
    if (status != PlaylistStatus.SAVING) {
      if (store != null && (store.isPending() || store.isRunning())) {
        store.state = TaskState.CANCELLED;
      }
    }

    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * IntentService calls this on its worker thread for each queued intent in arrival order, so
   * LOAD, EXPAND and SAVE never overlap within one instance.
   */
  @Override
  protected void onHandleIntent(Intent  requestIntent)
  {
    if (requestIntent != null) {
      final String action = requestIntent.getAction();

      if ("com.calnovex.adhan.Audio63348.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String  filename = requestIntent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
        long    maxPlaylistAgeMillisecs = requestIntent.getLongExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        Playlist  playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);

        // Cancellation is tested before the null check because a cancelled load also returns null;
        // it is then reported as CANCELLED_LOADING on the ERROR broadcast.
        if (cancelRequested || ((store != null && store.isCancelled())  || (expander != null && expander.isCancelled()))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (playlist == null) {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.calnovex.adhan.Audio63348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS", status.name()); // Status left by the failed load
          notLoadedIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(notLoadedIntent);
        } else {
          // Notify all the subscribers that the playlist is loaded.
          Intent  intent = new Intent();
          intent.setAction("com.calnovex.adhan.Audio63348.PlaylistManager.broadcast.PLAYLIST_LOADED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // The shared playlist is replaced before the broadcast is sent, so a receiver calling
          // getCurrentPlaylist gets the new one.
          Audio63348_PlaylistManager.currentPlaylist = playlist;
          intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(intent);
        }
      } else if ("com.calnovex.adhan.Audio63348.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = currentPlaylist;

        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        // The id is taken now because the playlist variable may be set to null below, and the
        // error broadcasts still carry it.
        final String playlistId = playlist.getId();

        final int filesResId = requestIntent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = requestIntent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descsResId = requestIntent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int typesResId = requestIntent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        boolean saveAfterExpanding = false;
        final String filename = requestIntent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
        // A missing (null) or empty filename turns saving off.
        if (filename != null && !"".equals(filename)) {
          saveAfterExpanding = requestIntent.getBooleanExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        }

        if (cancelRequested) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.getId());
          return;
        } else if (playlist != null) {
          final Resources resources = getResources();

          if (resources != null) {
            // The builder goes into the field before building, so a CANCEL handled on the main
            // thread can reach it during the build.
            expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
            if (expander == null) {
              playlist = null;
            } else {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descs = resources.getStringArray(descsResId);
              final String[] trackTypes = resources.getStringArray(typesResId);

              // Keeps the id, name, load mode, play order, repeat mode and owner of the current
              // playlist and adds tracks from the four arrays.
              playlist = expander
                      .setLoadMode(playlist.getLoadMode())
                      .setPlayOrder(playlist.getPlayOrder())
                      .setRepeatMode(playlist.getRepeatMode())
                      .setOwner(playlist.getOwner())
                      .addTracks(files, titles, descs, trackTypes)
                      .build();
            }
          } else {
            playlist = null;
          }
        }

        // A cancelled builder takes precedence over a null result, so a cancelled build is
        // reported as CANCELLED_EXPANDING, not ERROR_EXPANDING.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          // EXPANDED is set before the optional save, which then moves the status on to SAVING,
          // SAVED or ERROR_SAVING.
          setStatus(PlaylistStatus.EXPANDED);

          // Notify all the subscribers that the playlist is expanded.
          if (playlist != null) {
            Intent  intent = new Intent();
            intent.setAction("com.calnovex.adhan.Audio63348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist becomes the shared one, so a later SAVE writes it rather than
            // the loaded version.
            Audio63348_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
            sendBroadcast(intent);
          }
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        }
      } else if ("com.calnovex.adhan.Audio63348.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = requestIntent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      } else if ("com.calnovex.adhan.Audio63348.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier job
   * still holds the worker thread; unlike onDestroy, it marks the store cancelled even during a
   * save.
   */
  @Override
  public int    onStartCommand(Intent  requestIntent, int flags, int startId)
  {
    if (requestIntent != null) {
      final String action = requestIntent.getAction();
      if ("com.calnovex.adhan.Audio63348.PlaylistManager.action.CANCEL".equals(action)) {
        this.cancelRequested = true;
        if (store != null) {
          store.state = TaskState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf asks the service to stop; super is still called below, so the CANCEL intent is
        // also passed on to the queue.
        stopSelf();
      }
    }

    return super.onStartCommand(requestIntent, flags, startId);
  }
}
