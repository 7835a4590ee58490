/*
 * Works off the UI thread to match each playlist item against the cache service. It deletes cached
 * copies that should not be kept, requests downloads for queued entries, and keeps play-state
 * statuses in line with the playback service. Its Boolean result goes to onPostExecute, which
 * redraws the list only when something changed. The player field is never assigned in this class
 * and must be set before execute, since both phases read it.
 */
package com.calnovex.adhan;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that matches cache entries to the playlist and the playback state. It returns
 * Boolean true when any cached copy was deleted or any entry had its status set.
 */
final class Audio63349CacheSyncTask extends AsyncTask implements CancellableTask {

  /**
   * If this is still null when the task runs, doInBackground throws a NullPointerException on its
   * first read.
   */
  Audio63349 player;

  @Override
  protected final Object doInBackground(Object[] params) {
    // Once true, this is never reset, so a single deletion or status change anywhere in the list
    // makes the whole pass report true.
    boolean changed = false;
    // Nothing is changed, and false is returned, unless both the playlist and the cache service
    // exist.
    if (player.playlist != null && player.audioCacheService != null) {
      // Network state is read once per pass, so a change during the loop only takes effect on the
      // next run.
      boolean wifiAvailable = NetworkUtils.isWifiConnected();
      // For example, with Wi-Fi down but isConnected true, a playable cached copy is still deleted
      // above, while a QUEUED entry for the same item is still sent for download below.
      boolean mobileAvailable = NetworkUtils.isConnected();
      if (player.audioService != null) {
        // The service's current item is used only when it is playing this same playlist; otherwise
        // the empty item is compared instead.
        boolean playlistLoaded = player.playlist.isSameSourceAs(player.audioService.getPlaylist());
        AudioItem currentItem = playlistLoaded ?
            player.audioService.getCurrentItem() :
            AudioItem.empty();
        // Cancellation is checked before each item, so a cancelled run can stop partway through
        // the list.
        for (int i = 0, l = player.playlist.size();
          i < l && !isCancelled();
          i++) {
          AudioItem item = player.playlist.getItem(i);
          if (item != null) {
            String url = item.getUri();
            // This is computed even when another playlist is loaded, but every later use also
            // requires playlistLoaded.
            boolean currentlyPlaying = item.isSameAs(currentItem);
            if (player.audioCacheService.contains(url)) {
              CacheItem cacheItem = player.audioCacheService.getItem(url);
              // Cached copies are deleted unless Wi-Fi is up and the player still needs to
              // keep them.
              if (cacheItem.isPlayable()
                  && !(wifiAvailable && player.isTrackCached(url))) {
                player.audioCacheService.deleteCached(url);
                changed = true;
              }
              // The status comes from the entry fetched before any deletion above, so a
              // just-deleted entry can still be acted on below.
              CacheState status = cacheItem.getState();
              if (mobileAvailable && status == CacheState.QUEUED) {
                  // Downloads are requested only for cacheable items whose source is not local,
                  // and both flags are passed as false.
                  if (item.isCacheable() && !item.getSource().isLocal()) {
                    player.audioCacheService.requestDownload(item.getUri(), false, false);
                  }
              } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                // Entries left marked playing or streaming are reset to STOPPED when they are not
                // the service's current item.
                if (!playlistLoaded || !currentlyPlaying) {
                  player.audioCacheService.setStatus(url, CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // The current item's status follows the service: STREAMING or PLAYING while it plays,
            // PAUSED when paused. Any other state leaves it unchanged.
            if (playlistLoaded && currentlyPlaying) {
              if (player.audioService.isPlaying()) {
                if (player.audioService.isStreaming()) {
                  player.audioCacheService.setStatus(url, CacheState.STREAMING);
                  changed = true;
                } else {
                  player.audioCacheService.setStatus(url, CacheState.PLAYING);
                  changed = true;
                }
              } else if (player.audioService.isPaused()) {
                player.audioCacheService.setStatus(url, CacheState.PAUSED);
                changed = true;
              }
            }
          }
        }
      } else {
        // Without a playback service, only the cached-copy cleanup runs.
        for (int i = 0, l = player.playlist.size();
          i < l && !isCancelled();
          i++) {
          AudioItem item = player.playlist.getItem(i);
          if (item != null) {
            String url = item.getUri();
            if (player.audioCacheService.contains(url)) {
              CacheItem cacheItem = player.audioCacheService.getItem(url);
              // Same keep rule as above: with Wi-Fi down, every playable cached copy in the
              // playlist is deleted, whatever isTrackCached says.
              if (cacheItem.isPlayable()
                  && !(wifiAvailable && player.isTrackCached(url))) {
                player.audioCacheService.deleteCached(url);
                changed = true;
              }
            }
          }
        }
      }
    }
    // Every path returns a Boolean, which onPostExecute relies on when it casts the result.
    return new Boolean(changed);
  }

  /**
   * Nothing is undone on cancellation, so deletions and status changes made before the stop stay
   * in effect.
   */
  @Override
  protected final void onCancelled() {
  }

  @Override
  protected final void onPostExecute(Object result) {
    Boolean res = (Boolean)result;
    // A cancelled task never touches the adapter, even if entries changed.
    if (isCancelled()) {
      return;
    }
    if (res.booleanValue()) {
      // The list adapter is cast to BaseAdapter; when it is null there is no list to redraw.
      BaseAdapter adapter = (BaseAdapter)player.getListAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
}
