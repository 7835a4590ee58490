/*
 * Keeps one static playlist that screens read through getCurrentPlaylist, and that this service
 * loads from a file, rebuilds from four string-array resources, or writes back to a file. Each
 * request first sets a status, which setStatus stores both in the field and in preferences. Each
 * ends with a broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED,
 * or an ERROR carrying the status name. storage and expander hold the task under way, so
 * onStartCommand and onDestroy can cancel it from the main thread while onHandleIntent works on
 * the worker thread. Making these fields volatile lets each thread see the other's writes.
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
 * IntentService that loads, expands and saves the shared playlist one request at a time on its
 * worker thread. CANCEL is acted on in onStartCommand instead. Every step's status goes to private
 * preferences so other components can poll it through the static helpers, and results are sent out
 * as broadcasts.
 */
public class Audio63340_PlaylistManager extends IntentService {

	private volatile PlaylistStore storage;
	private volatile PlaylistBuilder expander;
	/**
	 * Once true, a LOAD still reads its file but reports CANCELLED_LOADING, and an EXPAND stops
	 * before building. SAVE runs regardless.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives each service instance and stays readable through
	 * getCurrentPlaylist. LOAD and EXPAND replace it, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the last value setStatus wrote. Both broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio63340_PlaylistManager() {
		super("Audio63340_PlaylistManager");
	}
	
	/**
	 * Returns whatever LOAD, EXPAND or setCurrentPlaylist stored last, or null before any of them
	 * has run.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null for every outcome except a fresh, readable file. The status left behind says
	 * which case it was: STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets none, since the
	 * caller reports it.
	 */
	private Playlist loadPlaylist(String filename, long validityMillis) {
		
		Playlist playlist = null;

		// A new store for each load, kept in the field so that a CANCEL arriving meanwhile can
		// mark it cancelled.
		storage = new PlaylistStore();
		if (storage != null) {
			try {
				// Taken before the load, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				// load can return with the store cancelled or failed instead of throwing, so those
				// flags are checked before the timestamp is trusted.
				storage.load(this, filename);
				if (storage.isCancelled() || storage.isFailed()) {
					
					// A cancel is reported by the caller
					if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				} else {

					long elapsed = now - storage.timestamp;
					// A validity of zero or less turns expiry off. A stored timestamp later than
					// now, giving a negative elapsed time, also counts as expired. With the
					// default 86400000 ms (24 hours), a file written 25 hours earlier is STALE.
					if (validityMillis > 0 &&
						(elapsed < 0 || elapsed > validityMillis)) {

						// Playlist file exists but has expired

						setStatus(PlaylistStatus.STALE);

					} else {

						playlist = storage.toPlaylist();
						setStatus(PlaylistStatus.FRESH);

					}
				}
			} 
			
			// If there is no saved playlist return null rather than 
			// throwing caught exceptions

			catch (FileNotFoundException e) { // source file does not exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so it has to be caught first
				// for NOT_FOUND to be reached. Every other read failure is logged and reported as
				// ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the stored status rather than any instance's field, so any component holding a
	 * ContextWrapper can call it. The result is UNKNOWN when nothing has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preference file and key that setStatus writes, so the two must be changed together.
		SharedPreferences sPrefs = contextWrapper.getSharedPreferences("com.calnovex.adhan.Audio63340.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sPrefs != null &&
			sPrefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name with no matching constant.
			// Renaming a PlaylistStatus constant therefore breaks reading a value stored under the
			// old name.
			status = PlaylistStatus.valueOf(sPrefs
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Sets no status and sends no broadcast. A later SAVE writes this playlist, and a later
		// EXPAND rebuilds from it.
		currentPlaylist = playlist;
	}
	
	/**
	 * Any path that does not reach the return below ends as ERROR_SAVING, with an error broadcast
	 * carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename goes straight to the ERROR_SAVING
		// tail without touching storage.
		if (playlist != null &&	filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStore(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver that polls readStatus
					// already sees it.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						"com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return; // not to call broadcastError()
				} catch (IOException e) {
					// The failure is only logged here. The status and the error broadcast come
					// from the shared tail below.
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// A save error never carries a playlistId, only the filename, which may be null.
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus elsewhere sees the new state once this returns.
	 * The field is kept too because broadcastError reports it, so call this before broadcastError.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sPrefs = getSharedPreferences("com.calnovex.adhan.Audio63340.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sPrefs != null) {
			SharedPreferences.Editor prefsEditor = sPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends ERROR with the status name taken from the field. A null filename or playlistId leaves
	 * that extra out, so a receiver reading it gets null either way.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
			"com.calnovex.adhan.PlaylistManager.extra.STATUS", status.name());
			if (filename != null) {
				broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
			}
			if (playlistId != null) {
				broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
			}
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * These three read the stored status, not this instance's field, so they work from any
	 * component whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While saving, the store is left running so a write in progress is not marked cancelled.
		// The expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
		if (storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = TaskState.CANCELLED;
		}
		}
		// The expander is cancelled only while running or pending, so a build that has finished
		// keeps its result.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same PlaylistManager, but it will not hold up anything else. When all
	 * requests have been handled, the PlaylistManager stops itself, so you
	 * should not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link
	 *            android.content.Context#startService(Intent)}. This may be
	 *            null if the service is being restarted after its process has
	 *            gone away; see
	 *            {@link android.app.Service#onStartCommand}
	 *            for details.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) 
			return;
		
		final String action = intent.getAction();
		
		if ("com.calnovex.adhan.Audio63340.PlaylistManager.action.LOAD".equals(action)) {
			
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
			// true for the whole request, even one that fails at once.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
			// The default maximum age is 86400000 ms, which is 24 hours. Pass 0 or less to accept
			// a file of any age.
			long validity = intent.getLongExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			// A null or empty filename ends as ERROR_LOADING without PLAYLIST_NOT_LOADED. The
			// screen's receiver ignores ERROR_LOADING, so no expansion follows.
			if (filename == null || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
			} else {
				Playlist loaded = loadPlaylist(filename, validity);
				// Cancellation is checked after the load returns and takes precedence over any
				// result, even a loaded playlist.
				if (cancelled || 
					(storage != null && storage.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	
				} else if (loaded == null) {
					// NOT_LOADED covers STALE, NOT_FOUND and ERROR_LOADING alike, and the screen's
					// receiver answers each of them by expanding the playlist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This extra tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND as left by loadPlaylist.
					broadcastIntent.putExtra(
						"com.calnovex.adhan.PlaylistManager.extra.STATUS",
						status.name());
					broadcastIntent.putExtra(
						"com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
	
				} else if (loaded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers calling getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = loaded;
					broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
	
				}
			}

		} else if ("com.calnovex.adhan.Audio63340.PlaylistManager.action.EXPAND".equals(action)) {
			
			// EXPANDING is set even when there is nothing to expand or the request is already
			// cancelled. Both of those paths replace it with an error status before returning.
			setStatus(PlaylistStatus.EXPANDING);
			// Local copy, so a concurrent setCurrentPlaylist cannot change which playlist is
			// expanded partway through.
			Playlist currentPlaylist = Audio63340_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				
				Playlist expandedPlaylist = null;
				
				// Read before the build, so an error or cancel reported later can still name the
				// playlist.
				String playlistId = currentPlaylist.getId();
				// Each of the four ids falls back to 0 when absent. getStringArray throws
				// Resources.NotFoundException for an id it cannot resolve, and it is not caught in
				// this method, so callers must supply all four.
				int filesResId = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
				// Saving afterwards needs the flag set and a non-empty filename.
				boolean saveAfterExpanding = 
						 (filename != null && (!"".equals(filename)) && (intent.getBooleanExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
			
				// The flag is checked only here, before the build. A cancel that arrives during
				// the build reaches the expander through cancel() and is caught by isCancelled
				// below.
				if (cancelled) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.getId());
					return;
	
	
				} else if (currentPlaylist != null) {
	
					Resources resources = this.getResources();
					if (resources != null) {
						// Create the expander
						expander = new PlaylistBuilder(
								currentPlaylist.getId(), currentPlaylist.getName());
						if (expander != null) {
							// Get the resources needed for expanding the playlist
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
	
							// Expand the playlist
							expandedPlaylist = expander
									.setLoadMode(currentPlaylist.getLoadMode())
									.setPlayOrder(currentPlaylist.getPlayOrder())
									.setRepeatMode(currentPlaylist.getRepeatMode())
									.setOwner(currentPlaylist.getOwner())
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}	
				}
					
				// A cancel that arrived during the build takes precedence over any playlist the
				// build produced.
				if (expander != null && expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else if (expandedPlaylist != null) {
	
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.calnovex.adhan.Audio63340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting so receivers see the expanded playlist. The
						// id extra lets them match it.
						Audio63340_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
						sendBroadcast(broadcastIntent);
					}
					
					// Runs after the EXPANDED broadcast, so status moves on to SAVING and then to
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						// Saves the expanded playlist directly rather than the static field,
						// though both hold the same object by this point.
						savePlaylist(expandedPlaylist, filename);
					}
	
				} else { 
					// Reached when getResources returned null or the build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} 
			} else {
				// No playlist has been loaded or set, so there is nothing to expand and no id to
				// report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);	 
			}

		} else if ("com.calnovex.adhan.Audio63340.PlaylistManager.action.SAVE".equals(action)) {

			// A missing filename still reaches savePlaylist, which turns it into ERROR_SAVING with
			// an error broadcast.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
			// Saves whatever LOAD or EXPAND last stored, or a playlist set through
			// setCurrentPlaylist.
			savePlaylist(currentPlaylist, filename);

		} else if ("com.calnovex.adhan.Audio63340.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, whereas onHandleIntent would see
	 * CANCEL only after the running request finishes. That is why the cancel flags are set here.
	 * The intent is still passed on and queued, and it later reaches the empty CANCEL branch. The
	 * cancelled flag stays set for the rest of this instance's life.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.calnovex.adhan.Audio63340.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) storage.state = TaskState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
	}
}
