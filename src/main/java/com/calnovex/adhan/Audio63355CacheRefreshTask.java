/*
 * Reconciles the owner's cache-service records with its playlist and playback service on a
 * background thread, then asks the list adapter to redraw. doInBackground reads owner.playlist,
 * owner.audioCacheService and owner.audioService, and it writes playable flags and play states
 * back into the cache service. It returns a Boolean that onPostExecute reads on the UI thread. The
 * owner field must be set before the task runs, since every step dereferences it. Network state is
 * sampled once per run, so a change during the walk is only seen on a later run.
 */
package com.calnovex.adhan;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background task to refresh cache state based on current playback.
 */
final class Audio63355CacheRefreshTask extends AsyncTask {
    /**
     * The activity whose playlist, services and list adapter are read and updated. No constructor
     * sets it here, so the caller assigns it before execute.
     */
    Audio63355 owner;

    /**
     * Walks the playlist off the UI thread, correcting each cached item's playable flag and play
     * state. Returns true when any change needs a list redraw; does nothing without a playlist or
     * cache service.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
        // Set by any change to a row's flag or state, and the task's only result.
        boolean listUpdated = false;
        if (owner.playlist != null && owner.audioCacheService != null) {
            // Both readings are taken once before the loop and reused for every item.
            boolean connected = NetworkUtils.isConnected();
            boolean cachingEnabled = NetworkUtils.isWifiConnected();

            if (owner.audioService != null) {
                // The current item counts only when the service plays this same list; otherwise an
                // empty item is compared instead.
                boolean isSameList = owner.playlist.isSameSourceAs(owner.audioService.getPlaylist());
                AudioItem currentlyPlaying = isSameList ? owner.audioService.getCurrentItem() : AudioItem.empty();

                // The size is read once, so the loop bound does not follow a playlist that changes
                // during the run; null items are skipped.
                int playlistCount = owner.playlist.size();
                int i = 0;
                while (true) {
                    // Cancellation is checked once per item, so a cancelled run stops partway and
                    // keeps the changes it already made.
                    if (i >= playlistCount || isCancelled()) {
                        break;
                    }
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String path = item.getUri();
                        // Both later checks pair this with isSameList, so a match against the
                        // empty item alone never marks a row as current.
                        boolean isCurrentItem = item.isSameAs(currentlyPlaying);
                        // Items without a cache record skip the flag and state checks but still
                        // reach the current-item update below.
                        if (owner.audioCacheService.contains(path)) {
                            CacheItem ci = owner.audioCacheService.getItem(path);
                            if (ci.isPlayable()) {
                                // A cached copy stays playable only while connected and while its
                                // cached file exists; otherwise it is marked unplayable.
                                boolean inOfflineSet = connected && owner.isCached(path);
                                if (!inOfflineSet) {
                                    owner.audioCacheService.setPlayable(path, false);
                                    listUpdated = true;
                                }
                            }
                            CacheState state = ci.getState();
                            // Queued items start downloading only with caching enabled, and only
                            // for cacheable, non-local sources.
                            if (cachingEnabled && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.getSource().isLocal()) {
                                    // listUpdated stays unchanged here, so requesting a download
                                    // alone does not trigger a redraw.
                                    owner.audioCacheService.requestDownload(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A playing or streaming mark left on anything but the current
                                // item of this list is reset to stopped.
                                if (!isSameList || !isCurrentItem) {
                                    owner.audioCacheService.setStatus(path, CacheState.STOPPED);
                                    listUpdated = true;
                                }
                            }
                        }
                        // Runs after the reset above, so the current item ends with the live
                        // service state. If the service is neither playing nor paused, the state
                        // is left as it was.
                        if (isSameList && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                // isStreaming is only consulted while playing, so a paused stream
                                // is recorded as PAUSED, not STREAMING.
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(path, CacheState.STREAMING);
                                    listUpdated = true;
                                } else {
                                    owner.audioCacheService.setStatus(path, CacheState.PLAYING);
                                    listUpdated = true;
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(path, CacheState.PAUSED);
                                listUpdated = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                // Without a playback service only playable flags are corrected; play states are
                // left alone.
                int playlistCount = owner.playlist.size();
                int i = 0;
                // Same bound and per-item cancellation check as the loop above, written as a plain
                // loop condition.
                while (i < playlistCount && !isCancelled()) {
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String path = item.getUri();
                        if (owner.audioCacheService.contains(path)) {
                            CacheItem ci = owner.audioCacheService.getItem(path);
                            if (ci.isPlayable()) {
                                boolean inOfflineSet = connected && owner.isCached(path);
                                if (!inOfflineSet) {
                                    owner.audioCacheService.setPlayable(path, false);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                    i++;
                }
            }
        }
        // Boxed so onPostExecute can cast the Object result back; false whenever the playlist or
        // cache service was missing.
        return new Boolean(listUpdated);
    }

    /**
     * Nothing is undone on cancel; changes already written to the cache service stay, and
     * AsyncTask calls this instead of onPostExecute.
     */
    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs on the UI thread. The adapter is notified only when something changed and the task was
     * not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
        Boolean listUpdated = (Boolean)result;
        // Unboxing relies on doInBackground returning a non-null Boolean, which every path above
        // does.
        if (!isCancelled() && listUpdated) {
            // The cast requires the list adapter to be a BaseAdapter; a null adapter is skipped.
            BaseAdapter adapter = (BaseAdapter)owner.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
