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
 * Requests run one at a time on a worker thread. CANCEL is handled in onStartCommand on the main
 * thread, because a queued CANCEL would only run after the work it is meant to stop. Status is
 * mirrored into SharedPreferences so the static checks can read it from other components.
 */
public class Audio63346_PlaylistManager extends IntentService {
	
	/**
	 * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread, so they must stay volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistFile;
	private volatile PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by all instances in the process. A successful LOAD or EXPAND
	 * replaces it, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	
	
	
	public Audio63346_PlaylistManager() {
		super("Audio63346_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Load the stored playlist.
	 * @param loadFileName Filename of the playlist to load
	 * @param maxAge Maximum acceptable age. The playlist age is simply the
	 * 		difference between its time of saving and current time.
	 * @return The loaded playlist, or null if failure.
	 */
	private Playlist loadPlaylist(String loadFileName, long maxAge) {
		long now;
		long age;
		Playlist playlist = null;

		playlistFile = new PlaylistStore();
		if (playlistFile != null) {
			try {
				// The time is read before loading, so time spent in load does not add to the age.
				now = System.currentTimeMillis();
				playlistFile.load(this, loadFileName);
		    	// A cancelled load throws nothing and sets no status here, since the caller reports
		    	// it, and null is returned.
		    	if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					age = now - playlistFile.timestamp;
					// && binds tighter than ||. A maxAge of zero or less turns the age check off.
					// A negative age (save time in the future) counts as stale. Example: with
					// maxAge 86400000 and a file saved 90000000 ms ago, the status is STALE and
					// null is returned.
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						playlist = playlistFile.toPlaylist();
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Read the current {@link PlaylistStatus} (from the {@link SharedPreferences}
	 * instance shared by this package's components).
	 * @param context Context to use to access the {@link SharedPreferences} instance.
	 * @return Current status, or {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name must match the one in setStatus.
		SharedPreferences settings = context.getSharedPreferences("com.calnovex.adhan.Audio63346.PlaylistManager", Context.MODE_PRIVATE);
		
		// Retrieve the persistent status
		if (settings != null && settings.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a constant. Renaming
			// a constant makes older stored values unreadable.
			status = PlaylistStatus.valueOf(settings.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name())
					);
		}
		return status;
	}
			
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the specified playlist to the specified file
	 * @param playlist Playlist to save
	 * @param fileName Save filename
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new PlaylistStore(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}


		}
	}
	
	private void setStatus(PlaylistStatus status) {
		SharedPreferences settings;
		SharedPreferences.Editor settingsEditor;
		
		this.status = status;

		// Store the status to shared preferences for other components to access
		settings = getSharedPreferences("com.calnovex.adhan.Audio63346.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
		   settingsEditor = settings.edit();
		   if (settingsEditor != null) {
			   settingsEditor.putString("STATUS", status.name());
			   // The status field is set before this write, so broadcastError reports it. commit
			   // writes synchronously, so readStatus sees the new value once setStatus returns.
			   settingsEditor.commit();
		   }
		}
	}
	
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers call setStatus first.
		intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.calnovex.adhan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Determine if the playlist manager is currently expanding a playlist.
	 * @param context Context to use to check stored preferences for current status.
	 * @return True if the playlist manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determine if the playlist manager is currently saving or expanding a playlist.
	 * @param context Context to use to check stored preferences for current status.
	 * @return True if the playlist manager is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Performs lifecycle setup just prior to the creation of the service
	 * component.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Performs lifecycle cleanup just prior to the destruction of the
	 * service component: cancels a pending or running load and expansion.
	 */
	@Override
	public void onDestroy() {
		// While saving, the store is left running. Only a load is cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = TaskState.CANCELLED;
			}
		}
	
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * Runs on a background thread to perform the actual load/save/expand operation.
	 * @param intent Intent indicating the required operation.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String fileName;
		String playlistId;
		Playlist playlist = null;
		boolean saveOnDone = false;
		long maxFileAge;
		Resources res;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;

		if (intent == null) {
			return;
		}
		
		action = intent.getAction();
		if ("com.calnovex.adhan.Audio63346.PlaylistManager.action.LOAD".equals(action)) {
			
			// Load playlist
			setStatus(PlaylistStatus.LOADING);
			fileName = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
			// The default is 86400000 ms, which is 24 hours. Pass 0 or less to accept a file of
			// any age.
			maxFileAge = intent.getLongExtra("com.calnovex.adhan.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			} else {
				playlist = loadPlaylist(fileName, maxFileAge);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist == null) {
					Intent loadFailureIntent = new Intent();
					loadFailureIntent.setAction("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					loadFailureIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This carries the status loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
					loadFailureIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.STATUS", status.name());
					loadFailureIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(loadFailureIntent);
				} else if (playlist != null) {
					Intent loadIntent = new Intent();
					loadIntent.setAction("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a loaded playlist replaces the current one. A failure keeps the
					// previous playlist.
					currentPlaylist = playlist;
					loadIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME", fileName);
					sendBroadcast(loadIntent);
				}
			}
		
		} else if ("com.calnovex.adhan.Audio63346.PlaylistManager.action.EXPAND".equals(action)) {
			
			// Expand playlist
			setStatus(PlaylistStatus.EXPANDING);
			playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else {
				playlistId              = playlist.getId();

				// A missing ID gives 0, which getStringArray rejects with
				// Resources.NotFoundException.
				filesResId              = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId             = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId       = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId         = intent.getIntExtra("com.calnovex.adhan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				fileName                = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a filename that is neither null nor empty.
				saveOnDone              = fileName != null && !"".equals(fileName)
											&& intent.getBooleanExtra(
												"com.calnovex.adhan.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
												false);
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist != null ? playlist.getId() : null);
					return;
				
				} else 	if (playlist == null) {

					playlist = null;
				
				} else {
				
					// Load the resource arrays and build the expanded playlist
					res = getResources();
					if (res == null) { 
						
						// Should never occur
						
						playlist = null;

					} else {
						
						// The builder is kept in a field so onStartCommand and onDestroy can
						// cancel it.
						expander = new PlaylistBuilder(playlist.getId(), playlist.getName());
						if (expander != null) {
							String[] filesRes      = res.getStringArray(filesResId);
							String[] titlesRes     = res.getStringArray(titlesResId);
							String[] descriptionsRes = res.getStringArray(descriptionsResId);
							String[] trackTypesRes = res.getStringArray(trackTypesResId);
							playlist = expander.setLoadMode(playlist.getLoadMode())
								.setPlayOrder(playlist.getPlayOrder())
								.setRepeatMode(playlist.getRepeatMode())
								.setOwner(playlist.getOwner())
								.addTracks(filesRes, titlesRes, descriptionsRes, trackTypesRes)
								.build();
						} else {
							playlist = null;
						}
					}
			    }
				// Cancellation is checked before the null result, so a cancelled build reports
				// CANCELLED_EXPANDING.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("com.calnovex.adhan.Audio63346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra("com.calnovex.adhan.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						sendBroadcast(expandedIntent);
					}
					// The save runs after the EXPANDED broadcast, so its status replaces EXPANDED.
					if (saveOnDone) {
						savePlaylist(playlist, fileName);
					}
				}
			}
		
		} else if ("com.calnovex.adhan.Audio63346.PlaylistManager.action.SAVE".equals(action)) {
			
			// Save playlist
			setStatus(PlaylistStatus.SAVING);
			fileName = intent.getStringExtra("com.calnovex.adhan.PlaylistManager.extra.FILENAME");
			savePlaylist(currentPlaylist, fileName);
			
		} else if ("com.calnovex.adhan.Audio63346.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancel requests are handled in onStartCommand
		}		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.calnovex.adhan.Audio63346.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				// This flag stays set for the rest of this instance.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service drops requests still queued.
				this.stopSelf();
			}
		}
		// The super call queues every intent for onHandleIntent, including CANCEL, whose branch
		// there does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
