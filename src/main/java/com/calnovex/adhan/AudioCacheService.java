package com.calnovex.adhan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Started and bound service that fronts an AudioCacheStore and forwards every store call to the
 * current cache. Saving, loading and downloading run in separate services, and their results come
 * back as broadcasts to the three receivers registered in onCreate. Only one save and one load are
 * tracked at a time, each by file name.
 */
public class AudioCacheService extends Service implements AudioCacheStore{
	
	/*
	 * File name for the most recent version of the cache.
	 */
	String cacheFileName = "";
	
	/*
	 * File name waiting to be loaded once the current cache has been saved.
	 */
	String pendingFileName = "";
	
	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy. While it is null,
	 * every delegating method below returns an empty or default value.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	/**
	 * Only stored here and never passed on to the cache. The cache's own listener is set in
	 * onCreate or by the loader receiver.
	 */
	CacheListener listener;
	
	boolean saving;	
	String savingFileName;
	
	boolean loading;
	String loadingFileName;
	
	/**
	 * Each receiver is created and registered only while its field is null, so a repeated onCreate
	 * on the same instance does not register it twice.
	 */
	@Override
	public void onCreate()
	{
		NetworkUtils.init( this );
		// NULLCACHE is compared by identity, so only that shared instance is replaced here.
		if( cache == null || cache == AudioCacheMap.NULLCACHE)
		{
			cache = new AudioCacheMap();
		}
		cache.setListener( new ServiceCacheListener( this ));
		
		// Add receiver for broadcasts concerning downloads
		if( downloaderReceiver == null)
		{
			// Create IntentFilter for the downloader receiver
			IntentFilter filter = new IntentFilter( "com.calnovex.adhan.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.calnovex.adhan.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.calnovex.adhan.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.calnovex.adhan.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			
			// Register downloader receiver
			downloaderReceiver = new FileDownloaderReceiver(this);
			if( downloaderReceiver != null)
			{
				registerAppReceiver( downloaderReceiver, filter);
			}
		}
		
		// Add receiver for broadcasts concerning saving the audio cache
		if( saverReceiver == null)
		{			
			// Create IntentFilter for the saver receiver
			IntentFilter filter = new IntentFilter( "com.calnovex.adhan.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.calnovex.adhan.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.calnovex.adhan.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT);
			
			// Create new receiver for the service
			saverReceiver = new AudioCacheSaverReceiver(this);
			
			// Register if not null
			if( saverReceiver != null)
			{
				registerAppReceiver( saverReceiver, filter);
				// The saving and loading flags are reset only when the matching receiver is
				// registered here.
				saving = false;
				savingFileName = "";	
			}
		}
		
		// Add receiver for the loader
		if( loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter( "com.calnovex.adhan.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.calnovex.adhan.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.calnovex.adhan.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			
			loaderReceiver = new AudioCacheLoaderReceiver( this );
			if( loaderReceiver != null)
			{
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}
	}
	
	/**
	 * Context.RECEIVER_NOT_EXPORTED exists from API 33. With it, the receiver gets only broadcasts
	 * from this app or the system. Older versions use the two-argument form.
	 */
	private void registerAppReceiver( BroadcastReceiver receiver, IntentFilter filter )
	{
		if( Build.VERSION.SDK_INT >= 33 )
		{
			this.registerReceiver( receiver, filter, Context.RECEIVER_NOT_EXPORTED );
		}else
		{
			this.registerReceiver( receiver, filter );
		}
	}
	
	/**
	 * Order matters here. Receivers are unregistered first and savingFileName is cleared, so the
	 * final startSave is not skipped as a duplicate of a save already in flight. The save must run
	 * before cache is nulled, because startSave reads it. Its result broadcast is no longer
	 * received. If no file was ever loaded, cacheFileName is empty and nothing is saved.
	 */
	@Override
	public void onDestroy()
	{
		// Unregister receivers
		if( downloaderReceiver != null)
		{
			this.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
		}
		
		if( saverReceiver != null)
		{
			this.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		
		if( loaderReceiver != null)
		{
			this.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		
		// Save the cache to its current file.
		startSave( cacheFileName );
		
		// Cease listening for changes to the cache
		if ( cache != null)
		{
			cache.setListener( null );
			
		}
		cache = null;
	}

	private final Handler handler = new Handler();
	
	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is returned on every bind.
		return new ServiceBinder( this );
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onUnbind(android.content.Intent)
	 */
	@Override
	public boolean onUnbind( Intent intent )
	{
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand( final Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if( action.equals( AudioCacheService.START_SERVICE ))
		{
			// Do nothing... it just starts the service
		}else if( action.equals(AudioCacheService.SAVE_CACHE))
		{
			// Check the filename
			String fileName = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
			// A missing or empty file name falls back to CACHE_FILE_NAME. LOAD_CACHE below does
			// the same.
			if( fileName == null || fileName.length() == 0)
			{
				fileName = CACHE_FILE_NAME;
			}
			
			startSave(fileName);
			
		}else if( action.equals( AudioCacheService.LOAD_CACHE))
		{
			// Check the filename
			String fileName = intent.getStringExtra( AudioCacheService.EXTRA_FILENAME );
			if( fileName == null || fileName.length() == 0)
			{
				fileName = CACHE_FILE_NAME;
			}
			
			loadCache(fileName);
			
		}else if( action.equals( AudioCacheService.SET_ITEM ))
		{
			// Nothing to do for this action
		}else if( action.equals( AudioCacheService.REQUEST_DOWNLOAD ))
		{
			requestDownload( intent.getStringExtra( AudioCacheService.EXTRA_FROM_URI ),
							 intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false ),
							 intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false ));
		}else if( action.equals( AudioCacheService.DELETE_CACHED ))
		{
			deleteCached( intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		}		
		
		// The service is not recreated after being killed, so the pending save, load and queue
		// state is lost with the process.
		return START_NOT_STICKY;
	}
	
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheSaverReceiver saverReceiver;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	
	public static final String CACHE_FILE_NAME = "com.calnovex.adhan_cache.dat";
	
	/**
	 * A call for the name already being saved is dropped, as is a call with an empty name or a
	 * null cache. A different name starts a second save while the first may still run.
	 * savingFileName then tracks only the newer one, so the saver receiver ignores results for the
	 * older.
	 */
	private void startSave( String cacheFileName )
	{
		// Start saver
		if(    cacheFileName != null 
			&& cacheFileName.length() > 0 
			&& cache != null
			&& (! cacheFileName.equals( savingFileName )))
		{
			// Setup a new intent for the saver
			Intent saver = new Intent( this, AudioCacheSaver.class );
			// The cast requires cache to be an AudioCacheMap, which holds for every value this
			// class assigns to it.
			saver.putExtra( "com.calnovex.adhan.extra.AUDIO_CACHE", (AudioCacheMap) cache );
			saver.putExtra( EXTRA_FILENAME, cacheFileName);
			
			// Update status of service
			saving = true;
			savingFileName = cacheFileName;
			
			// Enqueue the intent
			startService( saver );				
		}
	}
 
	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#getItem(java.lang.String)
	 */
	@Override
	public final CacheItem getItem(String fromUri)
	{
		// Without a cache this returns CacheItem.empty() rather than null.
		CacheItem item = null;
		
		if( cache != null )
		{
			item = cache.getItem( fromUri );
		}else
		{
			item = CacheItem.empty();
		}
		
		return item;
	}
	
	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#getCacheDirPath()
	 */
	@Override
	public final String getCacheDirPath()
	{
		String cacheDir = "";
		
		if( cache != null )
		{
			cacheDir = cache.getCacheDirPath();
		}
		
		return cacheDir;
	}
	
	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#setListener(com.calnovex.adhan.CacheListener)
	 */
	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#setProgress(java.lang.String, int)
	 */
	@Override
	public final void setProgress(String fromUri, int progress) {
		if( this.cache != null )
		{
			cache.setProgress( fromUri, progress );
		}
	}

	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#setProgressStatus(java.lang.String, int, com.calnovex.adhan.CacheState)
	 */
	@Override
	public final void setProgressStatus(String fromUri, int progress,
			CacheState status) {
		if( this.cache != null )
		{
			cache.setProgressStatus( fromUri, progress, status );
		}
	}

	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#setStatus(java.lang.String, com.calnovex.adhan.CacheState)
	 */
	@Override
	public final void setStatus(String fromUri, CacheState status) {
		if( this.cache != null )
		{
			cache.setStatus( fromUri, status );
		}
	}

	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#setFilePath(java.lang.String, java.lang.String)
	 */
	@Override
	public final void setFilePath(String fromUri, String filePath) {
		if( this.cache != null )
		{
			cache.setFilePath( fromUri, filePath );
		}
	}

	final void broadcastDownloaded( String from, String to, boolean autoplay )
	{
		// Create intent for broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( AudioCacheService.BROADCAST_DOWNLOADED  );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		
		// Add file path that was downloaded.
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
		broadcastIntent.putExtra( AudioCacheService.EXTRA_TO_PATH, to);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay );
		
		//Send broadcast
		this.sendBroadcast( broadcastIntent  );
	}
	
	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#setPlayable(java.lang.String, boolean)
	 */
	@Override
	public final void setPlayable( String fromUri, boolean playable )
	{
		if( this.cache != null)
		{
			this.cache.setPlayable( fromUri, playable );
		}
	}
	
	/**
	 * Queues a file to downloaded via a request sent to the downloader service. If the file
	 * has already been downloaded, broadcasts a notice that this is the case.
	 * 
	 * @param fromUri		URI from which the file must be downloaded.
	 * @param force			If true, the file is downloaded again even if it is already cached.
	 * @param autoplay		Passed along with the broadcasts so that the file may be played once available. 
	 * 
	 * @return				Reports the success of enqueuing the request.
	 */
	public final boolean requestDownload( String fromUri, boolean force, boolean autoplay)
	{
		// Returns true when the file is already cached on disk or a download was started. Returns
		// false for a null cache, a null or empty URI, or no connection.
		boolean success = true;
		
		if( cache != null && fromUri != null && fromUri.length() > 0 )
		{
			// Update if it has already been downloaded... just in case the file
			// has been deleted, check to see if the part still exists
			if( force == false && cache.isCached( fromUri ))
			{
				// Is there an existing file...?
				String filePath = cache.getPath(fromUri);
				// A cached entry whose file is gone falls through to a fresh download, as does
				// force set to true.
				File file = new File(filePath);
				if( file.exists() )
				{
					// Set the cache's status to 'READY'
					cache.setStatus( fromUri, CacheState.READY );
					
					// Broadcast that the file already exists
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_ALREADY_IN_CACHE );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
					broadcastIntent.putExtra( EXTRA_TO_PATH, filePath);
					broadcastIntent.putExtra( EXTRA_AUTOPLAY, autoplay );
					sendBroadcast( broadcastIntent );
					// No download is started in this case; callers get ALREADY_IN_CACHE instead of
					// DOWNLOADING or DOWNLOADED.
					return success;
				}
			}
			
			// Offline, the entry's status is left unchanged and nothing is queued.
			if( NetworkUtils.isConnected() )
			{
				// Set the status of item to QUEUED
				cache.setStatus( fromUri, CacheState.QUEUED );
				
				// Make sure that the directory exists
				File dir = new File( cache.getCacheDirPath() );
				// The result is ignored; mkdirs also returns false when the directory already
				// exists.
				dir.mkdirs();
				
				// Make sure that it's a unique file name
				String toPath = cache.resolvePath(fromUri);
				// The resolved path is registered before the intent is built. TO_PATH is then read
				// back through getPath, so the downloader gets the same path the cache records.
				cache.setFilePath( fromUri, toPath ); // Register the expected file.
				
				// Start to download that file...
				Intent downloadIntent = new Intent( this, FileDownloader.class );
				downloadIntent.putExtra(EXTRA_FROM_URI, fromUri );
				downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
				downloadIntent.putExtra("com.calnovex.adhan.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay );
				downloadIntent.putExtra(EXTRA_OVERWRITE, false );
				ArrayList<String> mimeTypes = new ArrayList<String>();
				mimeTypes.add( "text/html" );
				downloadIntent.putStringArrayListExtra("com.calnovex.adhan.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
				this.startService(downloadIntent);
				
			}else
			{
				success = false;
			}
		}else
		{
			success = false;
		}
		
		return success;
	}
	
	
	
	/**
	 * Sent with an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILE, "" );
		this.sendBroadcast( intent );
	}
	
	/**
	 * status must not be null. It is sent as its enum name, e.g. "QUEUED", so receivers can map it
	 * back with CacheState.valueOf.
	 */
	final void broadcastStatusChange( String fromUri, CacheState status )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_STATUS_CHANGE );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		intent.putExtra( EXTRA_FILE, fromUri );
		this.sendBroadcast( intent );
	}

	final void broadcastDownloading(String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction( BROADCAST_DOWNLOADING );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra(EXTRA_FROM_URI, fromUri );
		intent.putExtra( EXTRA_TO_PATH, toPath );
		this.sendBroadcast( intent );					
	}

	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#contains(java.lang.String)
	 */
	@Override
	public final boolean contains(String fromUri) {
		boolean contains = false;
		
		if( cache != null)
		{
			contains = cache.contains( fromUri );
		}
		
		return contains;
	}

	final void broadcastDeleted( String fromUri, String toPath) {

		Intent intent = new Intent();
		intent.setAction( BROADCAST_DELETED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra(EXTRA_FROM_URI, fromUri );
		intent.putExtra( EXTRA_TO_PATH, toPath );
		this.sendBroadcast( intent );	
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#isCached(java.lang.String)
	 */
	@Override
	public final boolean isCached(String fromUri) {
		
		boolean isCached = false;
		
		if( cache != null)
		{
			isCached = cache.isCached( fromUri );
		}
		
		return isCached;
	}

	@Override
	public final CacheState getStatus(String fromUri) {
		CacheState status = CacheState.NONE;
		
		if( cache != null )
		{
			status = cache.getStatus( fromUri );
		}
		
		return status;
	}


	final void broadcastErrorMessage( String file, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_ERROR_MESSAGE, errorMessage );
		intent.putExtra( EXTRA_FILE, file ); 
		this.sendBroadcast( intent );	
	}

	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#getPath(java.lang.String)
	 */
	@Override
	public final String getPath(String fromUri) {
		String path = "";
		
		if( cache != null )
		{
			path = cache.getPath( fromUri );
		}
		
		return path;
	}

	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#getFileName(java.lang.String)
	 */
	@Override
	public final String getFileName(String fromUri) {
		String fileName = "";
		
		if( cache != null )
		{
			fileName = cache.getFileName( fromUri );
		}
		
		return fileName;
	}
	
	/* (non-Javadoc)
	 * @see com.calnovex.adhan.AudioCacheStore#resolvePath(java.lang.String)
	 */
	@Override
	public final String resolvePath(String fromUri) {
		
		String resolved = "";
		
		if( cache != null)
		{
			resolved = cache.resolvePath( fromUri );
		}
		
		return resolved;
	}

	/**
	 * Sets the loading flag and starts loading the cache from the given file,
	 * unless that file is already being loaded.
	 */
	final void loadCache( String cacheFileName )
	{
		// Only the newest request is tracked. The loader receiver applies a result only when its
		// file name equals loadingFileName, so an earlier load still running is discarded when it
		// finishes. A request for the name already loading is dropped.
		if( cacheFileName != null && cacheFileName.length() > 0 && cache != null && (! cacheFileName.equals( loadingFileName)))
		{
			// Start loading the cache
			Intent loader = new Intent( this, AudioCacheLoader.class );
			loader.putExtra(EXTRA_FILENAME, cacheFileName);
			
			// Update the status of the service
			loading = true;
			loadingFileName = cacheFileName;
			
			// Start it
			startService( loader );
			
			// If this is the pending filename that needed to be loaded, remove
			// it from the front of the queue
			if( cacheFileName.equals(pendingFileName))
			{
				pendingFileName = "";
			}
		}
	}
	
	/**
	 * Loads the given cache file, first saving the current cache if another file
	 * has already been loaded.
	 */
	public final void queueLoad( String cacheFileName )
	{
		// Null or empty names are ignored. There is a single pending slot, so a later call with
		// another file replaces an earlier pending name.
		if( cacheFileName != null && cacheFileName.length() > 0 )
		{
			// If this is the first cache file that we're loading then we need to load it
			// ASAP. Otherwise, we should queue pending files until the existing cache
			// is saved to a binary file
			if( this.cacheFileName == null || this.cacheFileName.length() == 0 )
			{
				loadCache( cacheFileName );
			}else if( ! cacheFileName.equals(this.cacheFileName ))
			{
				// Queue the file until the current cache is saved
				pendingFileName  = cacheFileName;
				// The saver receiver loads the pending file once this save reports saved,
				// cancelled or error. If the save is skipped because the same name is already
				// being saved, the pending load waits for that earlier save instead.
				startSave( this.cacheFileName );
			}else
			{
				// We should not be queueing the file if it's already been loaded...
				this.pendingFileName = "";
			}
		}
	}

	/**
	 * Enqueues a request to cancel the download so that FileDownloader receives the intent.
	 * 
	 * @param fromUri File whose download is being cancelled.
	 */
	public final void cancelDownload( String fromUri )
	{
		if( cache != null && fromUri != null && fromUri.length() > 0 )
		{
			CacheState status = cache.getStatus( fromUri );
			// Only a download in progress is cancelled. The CANCELLED status is set later by the
			// downloader receiver. Queued and other states are left untouched.
			if( status == CacheState.QUEUED )
			{
				// Queued downloads are left as they are
			}else if( status == CacheState.DOWNLOADING )
			{
				// Enqueue a cancellation request for the downloading service...
				Intent intent = new Intent( "com.calnovex.adhan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra( EXTRA_FROM_URI, fromUri );
				this.startService(intent);
			}
		}
	}

	/**
	 * Deletes the cached file if it exists. If it doesn't exist, updates the entry's status
	 * accordingly.
	 * 
	 * @param fromUri File whose file is to be deleted.
	 * 
	 * @return True if the entry is cached and deletion was handled, else false. Note that
	 * 		   this method returns a true value even if there's no concrete File to be deleted,
	 * 		   whereas a false value indicates a missing URI, no connection or an entry
	 * 		   that isn't cached.
	 */
	public final boolean deleteCached( String fromUri )
	{
		boolean success = true;
		
		// Returns false when offline, even though the deletion itself is local. Returns true when
		// the stored path is empty, although nothing is done.
		if( cache != null && fromUri != null && fromUri.length() > 0 
			&& NetworkUtils.isConnected()
			&& cache.isCached( fromUri ))
		{
			String path = cache.getPath(fromUri);
			if( path != null && path.length() > 0)
			{
				File file = new File(path);
				if( file.exists())
				{					
					// Delete the file in the background...
					FileDeleteTask task = new FileDeleteTask( new FileDeleteCallback( this, fromUri, path ));
					// The task runs in the background, so this method returns before the file is
					// handled.
					task.execute( path );
				}else
				{
					// A missing file is treated as deleted: the entry stays but is marked not
					// playable and READY.
					cache.setPlayable( fromUri, false );
					cache.setStatus( fromUri, CacheState.READY );
				}
			}
		}else
		{
			success = false;
		}
		
		return success;
	}
	
	
	
	final void broadcastSaved( String fileName )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( AudioCacheService.BROADCAST_SAVED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_FILENAME, fileName );
		this.sendBroadcast(broadcast);				
	}
	
	final void broadcastLoaded( String fileName )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( AudioCacheService.BROADCAST_LOADED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_FILENAME, fileName );
		this.sendBroadcast(broadcast);	
	}

	final void broadcastCancelled( String fileName )
	{
		Intent broadcast = new Intent();
		broadcast.setAction( AudioCacheService.BROADCAST_CANCELLED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_FILENAME, fileName );
		this.sendBroadcast(broadcast);		
	}

	final void broadcastFileError( final String fileName )
	{
		
		Intent broadcast = new Intent();
		broadcast.setAction( AudioCacheService.BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_FILE, fileName );
		this.sendBroadcast(broadcast);			
	}


	
	public static final String START_SERVICE = "com.calnovex.adhan.AudioCache.action.START";
	
	public static final String SAVE_CACHE = "com.calnovex.adhan.AudioCache.action.SAVE_CACHE";

	public static final String LOAD_CACHE = "com.calnovex.adhan.AudioCache.action.LOAD_CACHE";
	
	public static final String SET_ITEM = "com.calnovex.adhan.AudioCache.action.SET_ITEM";
	
	public static final String REQUEST_DOWNLOAD = "com.calnovex.adhan.AudioCache.action.DOWNLOAD";
	
	public static final String DELETE_CACHED = "com.calnovex.adhan.AudioCache.action.DELETE";
	
	public static final String BROADCAST_DOWNLOADED = "com.calnovex.adhan.AudioCache.broadcast.DOWNLOADED";
	
	public static final String BROADCAST_DOWNLOADING = "com.calnovex.adhan.AudioCache.broadcast.DOWNLOADING";
	
	public static final String BROADCAST_DELETED = "com.calnovex.adhan.AudioCache.broadcast.DELETED";
	
	public static final String BROADCAST_ERROR = "com.calnovex.adhan.AudioCache.broadcast.ERROR";
	
	public static final String BROADCAST_STATUS_CHANGE = "com.calnovex.adhan.AudioCache.broadcast.STATUS_CHANGE";
	
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.calnovex.adhan.AudioCache.broadcast.ALREADY_IN_CACHE";
	
	public static final String BROADCAST_SAVED = "com.calnovex.adhan.AudioCache.broadcast.SAVED";
	
	public static final String BROADCAST_LOADED = "com.calnovex.adhan.AudioCache.broadcast.LOADED";
	
	public static final String BROADCAST_CANCELLED = "com.calnovex.adhan.AudioCache.broadcast.CANCELLED";
	
	public static final String EXTRA_FROM_URI = "com.calnovex.adhan.extra.FROM_URI";
	
	public static final String EXTRA_TO_PATH = "com.calnovex.adhan.extra.TO_PATH";
	
	public static final String EXTRA_FILE = "com.calnovex.adhan.extra.FILE";
	
	public static final String EXTRA_FILENAME = "com.calnovex.adhan.extra.FILENAME";
	
	public static final String EXTRA_ERROR_MESSAGE = "com.calnovex.adhan.extra.ERROR_MESSAGE";
	
	public static final String EXTRA_STATUS = "com.calnovex.adhan.extra.STATUS";
	
	public static final String EXTRA_AUTOPLAY = "com.calnovex.adhan.extra.AUTOPLAY";

	public static final String EXTRA_OVERWRITE = "com.calnovex.adhan.extra.OVERWRITE";
}
