/*
 * Applies AudioCacheLoader's results to AudioCacheService's shared fields. On LOADED it installs
 * the map, gives it a listener and clears a matching pending load. On every outcome for the file
 * being loaded, it reports to the service's clients and clears loading and loadingFileName.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheLoaderReceiver extends BroadcastReceiver {
   final AudioCacheService service;
   
   public AudioCacheLoaderReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.calnovex.adhan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
         String fileName = intent.getStringExtra("com.calnovex.adhan.extra.FILENAME");
         // Results for any file other than the one currently loading are dropped, so a superseded
         // load cannot overwrite the cache.
         if(fileName != null && fileName.equals(this.service.loadingFileName)) {
            // cacheFileName changes only here, so later saves go to the file just loaded.
            this.service.cacheFileName = fileName;
            this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.calnovex.adhan.extra.AUDIO_CACHE");
            // The pending load for this file is now done, so it is cleared to keep the saver
            // receiver from starting it again.
            if(fileName.equals(this.service.pendingFileName)) {
               this.service.pendingFileName = "";
            }

            // The loaded map replaces the cache outright, so it needs its own listener; the one
            // set in onCreate belonged to the old map.
            this.service.cache.setListener(new LoadedCacheListener(this));
            this.service.broadcastLoaded(fileName);
            // In every branch, loading is cleared only after clients have been told.
            this.service.loading = false;
            this.service.loadingFileName = "";
         }
      } else if("com.calnovex.adhan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
         String fileName = intent.getStringExtra("com.calnovex.adhan.extra.FILENAME");
         if(fileName != null && fileName.equals(this.service.loadingFileName)) {
            this.service.broadcastCancelled(fileName);
            this.service.loading = false;
            this.service.loadingFileName = "";
         }
      } else if("com.calnovex.adhan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
         String fileName = intent.getStringExtra("com.calnovex.adhan.extra.FILENAME");
         // An error leaves the old cache and cacheFileName as they were.
         if(fileName != null && fileName.equals(this.service.loadingFileName)) {
            this.service.broadcastError();
            this.service.loading = false;
            this.service.loadingFileName = "";
            return;
         }
      }

   }
}
