/*
 * Reconciles Audio63342's cache service entries with wifi and playback state, item by item over
 * the activity's playlist, on a background thread. doInBackground demotes playable entries and
 * requests downloads for queued ones. When the audio service is bound, it also corrects playing,
 * streaming and paused states, then returns whether anything changed. onPostExecute refreshes the
 * list adapter if so. The audio field must be set before execute, since the background work
 * dereferences it directly.
 */
package com.calnovex.adhan;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask {
    Audio63342 audio;

    @Override
    protected final Object doInBackground(Object ... params) {
        // Set once any setPlayable or setStatus call is made; download requests alone do not set
        // it.
        boolean altered = false;
        if (audio.playlist != null && audio.cacheService != null) {
            boolean wifiReady = NetworkUtils.isWifiConnected();
            // Both flags come from the same wifi check: wifiReady governs demoting playable
            // entries, and allowOnline gates download requests.
            boolean allowOnline = NetworkUtils.isWifiConnected();
            boolean matchingPlaylist = false;
            AudioItem activeItem = null;
            if (audio.audioService != null) {
                matchingPlaylist = audio.playlist.isSameSourceAs(audio.audioService.getPlaylist());
                // When the service holds another playlist, items are compared against
                // AudioItem.empty() instead of the service's current item.
                activeItem = (matchingPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty());
                int count = audio.playlist.size();
                // The loop checks isCancelled before each item, so a cancel stops the pass early
                // and keeps the changes made so far.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        boolean active = item.isSameAs(activeItem);
                        // Sync cached items
                        if (audio.cacheService.contains(key)) {
                            CacheItem cacheItem = audio.cacheService.getItem(key);
                            if (cacheItem.isPlayable()) {
                                // A playable entry becomes unplayable when wifi is down or its
                                // key isn't being cached.
                                if (!wifiReady || !audio.isCached(key)) {
                                    audio.cacheService.setPlayable(key, false);
                                    altered = true;
                                }
                            }
                            CacheState status = cacheItem.getState();
                            // A queued entry for a cacheable item from a non-local source gets a
                            // download request, but only when wifi is up.
                            if (allowOnline && status == CacheState.QUEUED) {
                                AudioSource source = item.getSource();
                                if (item.isCacheable() && !source.isLocal()) {
                                    audio.cacheService.requestDownload(item.getUri(), false, false);
                                }
                            } else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
                                // A leftover playing or streaming state is reset to stopped,
                                // except on the active item of the matching playlist, which the
                                // block below sets.
                                if (!matchingPlaylist || !active) { // Ignore state of current active item
                                    audio.cacheService.setStatus(key, CacheState.STOPPED);
                                    altered = true;
                                }
                            }
                        }

                        // Sync state of active track
                        if (matchingPlaylist && active) {
                            if(audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.cacheService.setStatus(key, CacheState.STREAMING);
                                    altered = true;
                                } else {
                                    audio.cacheService.setStatus(key, CacheState.PLAYING);
                                    altered = true;
                                }
                            } else if(audio.audioService.isPaused()) {
                                audio.cacheService.setStatus(key, CacheState.PAUSED);
                                altered = true;
                            }
                        }
                    }
                }
            } else {
                // Without an audio service, only playable flags are demoted; no states change and
                // no downloads are requested.
                int count = audio.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = audio.playlist.getItem(i);
                    if (item != null) {
                        String key = item.getUri();
                        if (audio.cacheService.contains(key)) {
                            CacheItem cacheItem = audio.cacheService.getItem(key);
                            if (cacheItem.isPlayable()) {
                                if (!wifiReady || !audio.isCached(key)) {
                                    audio.cacheService.setPlayable(key, false);
                                    altered = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return new Boolean(altered);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean update = (Boolean) result;
        if (isCancelled()) { return; }

        // The adapter is notified only when some entry changed and the task was not cancelled.
        if (update) {
            BaseAdapter adapter = (BaseAdapter) audio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected final void onCancelled() { }
}
