/*
 * Serves load, expand and save requests for playlists in sequence on an IntentService worker and
 * announces each result with a broadcast. It keeps its own static playlist and its own preference
 * file, separate from those of Audio63341_PlaylistManager. LOAD accepts a stored file only within
 * its maximum age and then makes it current. EXPAND builds a fuller playlist from the current one
 * and four string-array resources, optionally saving it. SAVE persists the current playlist.
 * Status is mirrored into SharedPreferences by setStatus, so the static queries work without the
 * service. Cancellation is handled early, in onStartCommand.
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

public class Audio63342_PlaylistManager extends IntentService {

	/**
	 * Swapped for a new instance by each load or save and marked cancelled from other threads,
	 * which is why it is volatile.
	 */
	private volatile PlaylistStore storage;
	private volatile PlaylistBuilder expander;
	/**
	 * Raised only by CANCEL and never reset, so later LOAD and EXPAND requests in this service
	 * instance all report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * One playlist for the whole process that survives the service stopping. LOAD and EXPAND
	 * overwrite it, SAVE persists it, and the static accessors expose it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last setStatus call and feeds the STATUS extra of broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio63342_PlaylistManager() {
		super("Audio63342_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Null means anything other than a fresh, readable file. The status set here tells which:
	 * STALE, NOT_FOUND or ERROR_LOADING. A cancelled load sets none, since the caller reports it.
	 */
	private Playlist loadPlaylist(String filename, long validityMillis) {
		
		Playlist playlist = null;

		storage = new PlaylistStore();
		if (storage != null) {
			try {
				// Read before loading, so the duration of the read does not count toward the age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isCancelled() || storage.isFailed()) {
					
					// A cancel is reported by the caller
					if (storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

				} else {

					// With a 86400000 ms limit, a file saved 100000000 ms ago gives elapsed
					// 100000000, which exceeds it, so STALE. A timestamp from the future gives a
					// negative elapsed, also STALE. A limit of 0 or less turns the age test off.
					long elapsed = now - storage.timestamp;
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
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Lets any Context query progress without binding to the service; it returns UNKNOWN until a
	 * status has been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sPrefs = contextWrapper.getSharedPreferences("com.calnovex.adhan.Audio63342.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sPrefs != null &&
			sPrefs.contains("STATUS")) {
			// Enum.valueOf rejects any string that is not a PlaylistStatus constant with
			// IllegalArgumentException, so the key should be written only through setStatus.
			status = PlaylistStatus.valueOf(sPrefs
					.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Succeeds only with a non-null playlist, a non-empty filename and no IOException, ending in
	 * SAVED and PLAYLIST_SAVED. Every other path ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&	filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistStore(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						"com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
					return; // not to call broadcastError()
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the preference together. commit() is synchronous, so the stored value
	 * is current before the next broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sPrefs = getSharedPreferences("com.calnovex.adhan.Audio63342.PlaylistManager",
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
	 * The STATUS extra is the field at send time, which is why every caller sets the status first.
	 * Null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.ERROR");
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
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		// Based on the stored status, so these answer even after the service has stopped, until
		// setStatus writes again.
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
		// While saving, the store is not cancelled, so a write in progress can complete. The
		// builder is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
		if (storage != null && (storage.isRunning() || storage.isPending())) {
			storage.state = TaskState.CANCELLED;
		}
		}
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
		
		if ("com.calnovex.adhan.Audio63342.PlaylistManager.action.LOAD".equals(action)) {
			
			// Recorded before validation, so LOADING covers the whole request.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
			// The fallback max age is 86400000 ms, one day.
			long validity = intent.getLongExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if (filename == null || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
			} else {
				Playlist loaded = loadPlaylist(filename, validity);
				// Comes before the null test because a cancelled load also yields null and must
				// report CANCELLED_LOADING, not NOT_LOADED. A builder cancelled during an earlier
				// EXPAND here triggers it as well.
				if (cancelled || 
					(storage != null && storage.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
	
				} else if (loaded == null) {
					// The STATUS extra carries the reason for the failure as set inside
					// loadPlaylist.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
						"com.calnovex.adhan.PlaylistManager.extra.STATUS",
						status.name());
					broadcastIntent.putExtra(
						"com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
	
				} else if (loaded != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, which holds only the filename, so receivers use
					// getCurrentPlaylist to obtain it.
					currentPlaylist = loaded;
					broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
	
				}
			}

		} else if ("com.calnovex.adhan.Audio63342.PlaylistManager.action.EXPAND".equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);
			// Snapshot of the static, so a concurrent setCurrentPlaylist cannot switch playlists
			// mid-expansion.
			Playlist currentPlaylist = Audio63342_PlaylistManager.currentPlaylist;
			if (currentPlaylist != null) {
				
				Playlist expandedPlaylist = null;
				
				String playlistId = currentPlaylist.getId();
				// Missing resource id extras default to 0.
				int filesResId = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
				// True only if the filename is non-empty and SAVE_AFTER_EXPANDING is true.
				boolean saveAfterExpanding = 
						 (filename != null && (!"".equals(filename)) && (intent.getBooleanExtra("com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
			
				// If cancelled earlier, no builder is made and the snapshot's id is reported.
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
					
				// Tested after build, so a cancel arriving during expansion is reported in place
				// of the result.
				if (expander != null && expander.isCancelled()) {
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					
				} else if (expandedPlaylist != null) {
	
					setStatus(PlaylistStatus.EXPANDED);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.calnovex.adhan.Audio63342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Made current before the broadcast, so listeners reading
						// getCurrentPlaylist get the expanded playlist.
						Audio63342_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
						sendBroadcast(broadcastIntent);
					}
					
					// Follows the EXPANDED broadcast, after which savePlaylist moves status
					// through SAVING to SAVED or ERROR_SAVING, each broadcast separately.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
	
				} else { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} 
			} else {
				// Without a current playlist, no expansion is possible and no id can be reported.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);	 
			}

		} else if ("com.calnovex.adhan.Audio63342.PlaylistManager.action.SAVE".equals(action)) {

			// Makes SAVING visible before the inputs are checked. A null current playlist or an
			// empty filename still leads to ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, filename);

		} else if ("com.calnovex.adhan.Audio63342.PlaylistManager.action.CANCEL".equals(action)) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, ahead of the queue, so work
		// already running is flagged cancelled before the service is asked to stop.
		if (intent != null && "com.calnovex.adhan.Audio63342.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) storage.state = TaskState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
        // The CANCEL intent still reaches the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
	}
}
