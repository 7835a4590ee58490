/*
 * Runs off the main thread to bring the cache entries of the activity's playlist into line with
 * the network and the player. It clears the playable flag where an entry cannot be played,
 * requests downloads for queued remote items when online, and sets each entry's state to stopped,
 * streaming, playing or paused. doInBackground walks the playlist and returns whether any entry
 * was written. onPostExecute then refreshes the list adapter only when that result is true.
 * Nothing is changed when playlist or audioCacheService is null, and cancelling stops the walk
 * between items and suppresses the refresh.
 */
package com.calnovex.adhan;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio63347CacheRefreshTask
extends AsyncTask
{

	    /**
	     * Nothing is undone on cancel, so entries written before the cancel stay written.
	     */
	    final protected void onCancelled()
	    {
	    }

	    /**
	     * Returns a Boolean that is true only when at least one cache entry was written; params is
	     * not read.
	     */
	    final protected Object doInBackground(Object params[])
	    {
	        boolean anyChanged = false;
	        if(activity.playlist != null && activity.audioCacheService != null)
	        {
	            // connected gates the playable check below, while offline gates the download
	            // request.
	            boolean connected = NetworkUtils.isConnected();
	            boolean offline = !NetworkUtils.isConnected();
	            if(activity.audioService != null)
	            {
	                boolean changed = false;
	                // When the service holds a different playlist, the empty item stands in as
	                // current, and the stop check below then applies to every entry whatever
	                // isCurrent says.
	                boolean samePlaylist = activity.playlist.isSameSourceAs(activity.audioService.getPlaylist());
	                AudioItem currentItem = null;
	                if(samePlaylist)
	                    currentItem = activity.audioService.getCurrentItem();
	                else
	                    currentItem = AudioItem.empty();
	                int count = activity.playlist.size();
	                // Cancellation is checked before each item, so a cancelled run can stop
	                // part-way with earlier entries already changed.
	                for(int i = 0; i < count && !isCancelled(); i++)
	                {
	                    AudioItem item = activity.playlist.getItem(i);
	                    if(item != null)
	                    {
	                        String uri = item.getUri();
	                        boolean isCurrent = item.isSameAs(currentItem);
	                        // Items with no cache entry skip the playable and stop updates but can
	                        // still get the current-item status further down.
	                        if(activity.audioCacheService.contains(uri))
	                        {
	                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
	                            // A playable entry is marked unplayable when disconnected or when
	                            // isCached returns false for the uri.
	                            if(cacheItem.isPlayable() && (!connected || !activity.isCached(uri)))
	                            {
	                                activity.audioCacheService.setPlayable(uri, false);
	                                changed = true;
	                            }
	                            CacheState state = cacheItem.getState();
	                            // When connected, a queued cacheable item with a remote source
	                            // gets a download request. This branch skips the stop check below.
	                            if(!offline && state == CacheState.QUEUED)
	                            {
	                                if(item.isCacheable() && !item.getSource().isLocal())
	                                {
	                                    activity.audioCacheService.requestDownload(item.getUri(), false, false);
	                                }
	                            } else
	                            if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent))
	                            {
	                                // Example: the service moved from track 2 to track 3 of this
	                                // playlist; track 2's entry still says playing and isCurrent
	                                // is false, so it becomes stopped, while track 3 is set from
	                                // the live player below.
	                                activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
	                                changed = true;
	                            }
	                        }
	                        // For the service's current item the state is overwritten from the
	                        // live player: streaming or playing while it plays, paused while
	                        // paused, untouched otherwise. Each write counts as a change even if
	                        // the state already matched, so the adapter is refreshed on every run
	                        // while something plays.
	                        if(samePlaylist && isCurrent)
	                            if(activity.audioService.isPlaying())
	                            {
	                                if(activity.audioService.isStreaming())
	                                {
	                                    activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
	                                    changed = true;
	                                } else
	                                {
	                                    activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
	                                    changed = true;
	                                }
	                            } else
	                            if(activity.audioService.isPaused())
	                            {
	                                activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
	                                changed = true;
	                            }
	                    }
	                }

	                // changed is copied out even after a cancel, so the result still reports
	                // writes made before the loop stopped.
	                anyChanged = changed;
	            } else
	            {
	                // Without a player service only the playable flag is checked, and states stay as
	                // they are.
	                int count = activity.playlist.size();
	                for(int i = 0; i < count && !isCancelled(); i++)
	                {
	                    AudioItem item = activity.playlist.getItem(i);
	                    if(item != null)
	                    {
	                        String uri = item.getUri();
	                        if(activity.audioCacheService.contains(uri))
	                        {
	                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
	                            if(cacheItem.isPlayable() && (!connected || !activity.isCached(uri)))
	                            {
	                                activity.audioCacheService.setPlayable(uri, false);
	                                anyChanged = true;
	                            }
	                        }
	                    }
	                }

	            }
	        } else
	        {
	            if(activity.playlist != null)
	            {
	                AudioCacheService cacheService = activity.audioCacheService;
	            }
	        }
	        // Boxed so the flag can travel through AsyncTask's Object result into onPostExecute.
	        return new Boolean(anyChanged);
	    }

	    final protected void onPostExecute(Object result)
	    {
	        // The cast relies on doInBackground always returning a non-null Boolean.
	        Boolean changed = (Boolean)result;
	        if(!isCancelled() && changed.booleanValue())
	        {
	            // Cast to BaseAdapter to reach notifyDataSetChanged, which redraws the rows with
	            // the new cache states.
	            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
	            if(adapter != null)
	                adapter.notifyDataSetChanged();
	        }
	    }

	    Audio63347 activity;
	
}
