/*
 * Walks every entry of the Audio63341 activity's playlist on the AsyncTask worker thread and
 * writes playability and status corrections into the cache service. onPostExecute then refreshes
 * the list on the UI thread. doInBackground reads the activity's playlist, cacheService and
 * audioService directly. It checks isCancelled before each entry, so a cancel stops the pass
 * between two entries.
 */
package com.calnovex.adhan;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that reconciles each playlist entry's cache state with the network and the
 * player. It returns whether any entry changed.
 */
final class Audio63341CacheSyncTask extends AsyncTask {

	/**
	 * No constructor sets this, so it must be assigned before execute, because every step reads
	 * through it.
	 */
	Audio63341 activity;

	@Override
	protected final Object doInBackground(final Object[] values) {
		boolean changed = false;
		// Without both a playlist and the cache service, nothing is checked and the result is
		// false.
		if (this.activity.playlist == null || this.activity.cacheService == null) {
			if (this.activity.playlist != null) {
				final AudioCacheService service = this.activity.cacheService;
			}
		} else {
			// Connectivity is read once per pass, so all entries are judged against the same
			// network state.
			final boolean networkAvailable = NetworkUtils.isConnected();
			// This second check gates only download requests. The first one gates playability.
			final boolean downloadsAllowed = NetworkUtils.isWifiConnected();
			if (this.activity.audioService != null) {
				// If the service plays another playlist, currentItem is the empty item, so no
				// entry here counts as current.
				final boolean isCurrentPlaylist = this.activity.playlist.isSameSourceAs(this.activity.audioService.getPlaylist());
				final AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
				final int itemCount = this.activity.playlist.size();
				int i = 0;
				while (i < itemCount && !isCancelled()) {
					final AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						final String itemId = item.getUri();
						final boolean isCurrentItem = item.isSameAs(currentItem);
						if (this.activity.cacheService.contains(itemId)) {
							final CacheItem cacheEntry = this.activity.cacheService.getItem(itemId);
							// A cached entry stays playable only while the network is up and the
							// item is available. Otherwise it is marked unplayable.
							if (cacheEntry.isPlayable() && !(networkAvailable && Audio63341.isCached(this.activity, itemId))) {
								this.activity.cacheService.setPlayable(itemId, false);
								changed = true;
							}
							final CacheState state = cacheEntry.getState();
							// Queued entries are requested for download only when downloads are
							// allowed and the item is cacheable and not a local file. A request
							// does not set changed.
							if (downloadsAllowed && state == CacheState.QUEUED) {
								if (item.isCacheable() && !item.getSource().isLocal()) {
									this.activity.cacheService.requestDownload(item.getUri(), false, false);
								}
							} else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
								this.activity.cacheService.setStatus(itemId, CacheState.STOPPED);
								changed = true;
							}
						}
						// This runs even for items not in the cache. A player that is neither
						// playing nor paused leaves the status untouched.
						if (isCurrentPlaylist && isCurrentItem) {
							// These writes come after the STOPPED check, so the current entry ends
							// the pass with its live status. A streaming item gets STREAMING, and
							// any other playing item gets PLAYING.
							if (this.activity.audioService.isPlaying()) {
								if (this.activity.audioService.isStreaming()) {
									this.activity.cacheService.setStatus(itemId, CacheState.STREAMING);
									changed = true;
								} else {
									this.activity.cacheService.setStatus(itemId, CacheState.PLAYING);
									changed = true;
								}
							} else if (this.activity.audioService.isPaused()) {
								this.activity.cacheService.setStatus(itemId, CacheState.PAUSED);
								changed = true;
							}
						}
					}
					i++;
				}
			} else {
				// With no audio service, only playability is checked and statuses are left as they
				// are.
				final int itemCount = this.activity.playlist.size();
				for (int i = 0; i < itemCount && !isCancelled(); i++) {
					final AudioItem item = this.activity.playlist.getItem(i);
					if (item != null) {
						final String itemId = item.getUri();
						if (this.activity.cacheService.contains(itemId) && this.activity.cacheService.getItem(itemId).isPlayable() && !(networkAvailable && Audio63341.isCached(this.activity, itemId))) {
							this.activity.cacheService.setPlayable(itemId, false);
							changed = true;
						}
					}
				}
			}
		}
		// Boxed for the raw AsyncTask signature. onPostExecute casts it back to Boolean.
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(final Object result) {
		final Boolean changed = (Boolean) result;
		// The list is refreshed only when something changed and the task was not cancelled.
		if (!isCancelled() && changed) {
			final BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
			if (listAdapter != null) {
				listAdapter.notifyDataSetChanged();
			}
		}
	}
}
