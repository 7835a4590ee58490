/*
 * Loads a playlist from a file, rebuilds its tracks from string-array resources, and saves
 * playlists, all on a background service thread, announcing each outcome by broadcast. The action
 * strings and the preference file carry this class's own prefix, while the extra keys are shared
 * with the other manager, so each class keeps its own status and intents. onHandleIntent processes
 * LOAD, EXPAND and SAVE sequentially through loadPlaylist, a PlaylistBuilder and savePlaylist.
 * onStartCommand intercepts CANCEL on the main thread. The static currentPlaylist links the steps:
 * LOAD or setCurrentPlaylist must fill it before EXPAND or SAVE can use it.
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

/********************************************************************************
 * Audio63345_PlaylistManager is responsible for loading, expanding and saving
 * playlists.
 *
 * It does so within its own thread (inherited from IntentService class).
 * 
 ********************************************************************************
 */
public class Audio63345_PlaylistManager extends IntentService {
	
	/* Internal status variables */
	private volatile boolean cancelRequested;
	/**
	 * Written only through setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it, so the status must be set before they run. It is volatile because onDestroy reads it
	 * from the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/* The current playlist */
	private static Playlist currentPlaylist;

	/* The PlaylistStore used to load or save a Playlist */
	private volatile PlaylistStore store;
	
	/* The PlaylistBuilder used to expand a Playlist */
	private volatile PlaylistBuilder expander;
	
	/* Returns the current Playlist */
	static Playlist getCurrentPlaylist() {
		// The static field is shared by all instances and survives the service being destroyed
		// while the process lives. It is null until a LOAD succeeds or setCurrentPlaylist runs.
		return currentPlaylist;
	}
	
	/* Returns a Playlist loaded from a file (null if it doesn't exist, is stale or couldn't be loaded) */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		
		// Each load gets a fresh store. The volatile field lets onStartCommand and onDestroy mark
		// it CANCELLED mid-load.
		store = new PlaylistStore();

		if (store != null) {
			try {
				// Time is sampled before loading, so the age counts from the start of the read.
				long currentTimeMillisecs = System.currentTimeMillis();
				store.load(this, filename);
				// If the store was cancelled, no status is written here; onHandleIntent reports
				// CANCELLED_LOADING instead.
				if (!store.isCancelled() && !store.isFailed()) {
					long playlistAgeMillisecs = currentTimeMillisecs - store.timestamp;
					// A max age of zero or less disables the check. For a max age of 3,600,000 ms,
					// a timestamp 600,000 ms old is FRESH and one 4,000,000 ms old is STALE. A
					// future timestamp gives a negative age and is STALE.
					if (maxAgeMillisecs <= 0L || (playlistAgeMillisecs >= 0L && playlistAgeMillisecs <= maxAgeMillisecs)) {
						playlist = store.toPlaylist();
						setStatus(PlaylistStatus.FRESH);
					} else {
						// A stale playlist is not returned, and the caller reports
						// PLAYLIST_NOT_LOADED with STALE.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				/* Playlist file doesn't exist */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/* Returns the persisted status */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		// UNKNOWN is the answer until setStatus has stored something.
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences("com.calnovex.adhan.Audio63345.PlaylistManager", Context.MODE_PRIVATE);
		
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			// The stored text comes only from status.name() in setStatus, so valueOf gets a valid
			// constant name.
			currentStatus = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return currentStatus;
	}
	
	/* Sets the current Playlist to be used */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/* Saves the given Playlist to a file */
	private void savePlaylist(Playlist playlist, String filename) {
		// Missing playlist or filename, including an empty filename, skips straight to
		// ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStore(playlist);
			if (store == null) {
				return;
			}
			try {
				// A successful save returns early, leaving the trailing error path for bad input
				// or an IOException.
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.calnovex.adhan.Audio63345.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				/* Error saving file */
				e.printStackTrace();
			}
		}
		
		// Shared error exit for rejected input and failed writes. The filename is added to the
		// broadcast only if it is non-null.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/* Persists current status */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Must match the file name and STATUS key that getStatus reads, or the static checks would
		// see nothing.
		SharedPreferences statusPrefs = getSharedPreferences("com.calnovex.adhan.Audio63345.PlaylistManager", Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit persists synchronously, so the status is stored before the broadcast that
				// usually follows.
				editor.commit();
			}
		}
	}
	
	/* Broadcasts an error along with the current status */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.calnovex.adhan.Audio63345.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the in-memory status, so callers call setStatus with the error status beforehand.
		broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		sendBroadcast(broadcastIntent);
	}
	
	/* Convenience method checks whether currently expanding a playlist */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/* Convenience method checks whether currently loading or expanding a playlist */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Reads persisted state, which keeps the last written value even after the service that
		// wrote it has stopped.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/* Convenience method checks whether currently saving or expanding a playlist */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/* Constructor */
	public Audio63345_PlaylistManager() {
		// Passed to IntentService as the worker thread's name.
		super("Audio63345_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While SAVING, the store is left alone so the file write can complete. The builder is
	 * cancelled only when pending or running.
	 */
	@Override
	public void onDestroy() {
		/* Cancel the store if it's still working (unless saving!) */
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = TaskState.CANCELLED;
		}		
		/* Stops async expansion task */
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// The worker thread handles intents one by one in order, so this instance never loads,
		// expands and saves at the same time.
		if (intent != null) {
			final String action = intent.getAction();

			/* Load Playlist */
			if ("com.calnovex.adhan.Audio63345.PlaylistManager.action.LOAD".equals(action)) {

				// Persisting LOADING first makes isLoadingOrExpanding true even while the filename
				// is still unchecked.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
				// If the extra is absent, files older than 86,400,000 ms (24 hours) count as
				// stale.
				long maxAgeMillisecs = intent.getLongExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename != null && !"".equals(filename)) {
					
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel flag from the store, the builder or onStartCommand overrides a
					// successful read, and currentPlaylist stays as it was.
					if (cancelRequested || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calnovex.adhan.Audio63345.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only this branch replaces the shared playlist on load. Receivers get
							// just the filename and read the playlist via getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.calnovex.adhan.Audio63345.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing loaded, using the status loadPlaylist set,
						// such as NOT_FOUND or STALE.
						broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename is rejected without touching a store.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			/* Expand Playlist */
			} else if ("com.calnovex.adhan.Audio63345.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// A local copy fixes which playlist this run expands even if setCurrentPlaylist is
				// called meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlistToExpand != null) {
					String playlistID = playlistToExpand.getId();
					// Every id defaults to 0, so callers must pass real string-array ids.
					// Resources.getStringArray throws Resources.NotFoundException for one that
					// does not resolve.
					int filesResID = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResID = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs the flag and a non-empty filename.
					boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received before expansion starts returns before any builder exists.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.getId());
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Storing the builder in the volatile field lets onStartCommand cancel
							// it while tracks are being added or built.
							expander = new PlaylistBuilder(playlistToExpand.getId(), playlistToExpand.getName());
							if (expander != null) {
								String[] filenames = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypeNames = resources.getStringArray(trackTypesResID);
								// Copies id, name, load mode, play order, repeat mode and owner
								// from the source playlist and takes the tracks from the four
								// resource arrays.
								expandedPlaylist = expander
										.setLoadMode(playlistToExpand.getLoadMode())
										.setPlayOrder(playlistToExpand.getPlayOrder())
										.setRepeatMode(playlistToExpand.getRepeatMode())
										.setOwner(playlistToExpand.getOwner())
										.addTracks(filenames, titles, descriptions, trackTypeNames)
										.build();
							}
						}
					}
					// Checked after build, so a cancel during expansion wins even when a playlist
					// came back.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.calnovex.adhan.Audio63345.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist before broadcasting lets receivers
							// read the expanded playlist right away.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// Runs after the PLAYLIST_EXPANDED broadcast. The status then moves from
						// EXPANDED to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// No current playlist, so the error broadcast has no filename and no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			/* Save Playlist */
			} else if ("com.calnovex.adhan.Audio63345.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist repeats SAVING. A missing playlist or filename turns this into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME"));
			} else if ("com.calnovex.adhan.Audio63345.PlaylistManager.action.CANCEL".equals(action)) {
				/* Cancel is handled in onStartCommand(), so it is ignored here */
			}
		}		
	}

	/**
	 * Called on the main thread before the intent is queued, which lets CANCEL act while the
	 * worker thread is still busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/* Immediately try to cancel the Playlist task and stop the service */
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.calnovex.adhan.Audio63345.PlaylistManager.action.CANCEL".equals(action)) {
				// LOAD and EXPAND read this flag. It is never cleared, so it affects every later
				// intent this instance handles.
				cancelRequested = true;
				if (store != null) {
					/* Notifies store to stop working on the file */
					store.state = TaskState.CANCELLED;
				}
				/* Stops async expansion task */
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf without an id stops the service regardless of queued intents, which
				// triggers onDestroy.
				stopSelf();
			}
		}
		// CANCEL is still queued by IntentService, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
