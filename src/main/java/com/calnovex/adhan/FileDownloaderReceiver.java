/*
 * Listens for the four FileDownloader broadcast actions, matched here by their literal strings.
 * For each URI the cache knows, it moves the entry to the matching CacheState and then tells
 * clients through the service. DOWNLOADING is tested in its own if, apart from the else-if chain
 * for the other three; one intent has one action, so at most one branch runs.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Updates entry status from FileDownloader broadcasts and relays them to clients. It uses
 * service.cache directly; this relies on onDestroy unregistering it before the cache is set to
 * null.
 */
public class FileDownloaderReceiver extends BroadcastReceiver {

   /**
    * The service whose cache this receiver reads and writes directly, and whose broadcast helpers
    * notify clients.
    */
   final AudioCacheService service;
   
   public FileDownloaderReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.calnovex.adhan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
         String fromUri = intent.getStringExtra("com.calnovex.adhan.extra.FROM_URI");
         // URIs the cache does not contain are ignored, here and in every branch below.
         if(fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
            // toPath is passed on as it is, including null when the sender left it out.
            String toPath = intent.getStringExtra("com.calnovex.adhan.extra.TO_PATH");
            this.service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
            this.service.broadcastDownloading(fromUri, toPath);
         }
      }

      if("com.calnovex.adhan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
         String fromUri = intent.getStringExtra("com.calnovex.adhan.extra.FROM_URI");
         if(fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.calnovex.adhan.extra.TO_PATH");
            // Playable is set before the status, so the entry is already playable when it turns
            // DOWNLOADED.
            this.service.cache.setPlayable(fromUri, true);
            this.service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
            // Defaults to false when the broadcast carries no AUTOPLAY extra, the same default
            // FileDownloader uses.
            boolean autoplay = intent.getBooleanExtra("com.calnovex.adhan.extra.AUTOPLAY", false);
            this.service.broadcastDownloaded(fromUri, toPath, autoplay);
         }
      } else if("com.calnovex.adhan.FileDownloader.broadcast.CANCELLED".equals(action)) {
         String fromUri = intent.getStringExtra("com.calnovex.adhan.extra.FROM_URI");
         if(fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
            // Cancellation only updates the status; no broadcast goes to clients.
            this.service.cache.setStatus(fromUri, CacheState.CANCELLED);
         }
      } else if("com.calnovex.adhan.FileDownloader.broadcast.ERROR".equals(action)) {
         String fromUri = intent.getStringExtra("com.calnovex.adhan.extra.FROM_URI");
         if(fromUri != null && fromUri.length() > 0 && this.service.cache.contains(fromUri)) {
            // The status turns ERROR before either broadcast goes out, so the entry is already in
            // error when clients hear of it.
            this.service.cache.setStatus(fromUri, CacheState.ERROR);
            String errorMessage = intent.getStringExtra("com.calnovex.adhan.extra.ERROR_MESSAGE");
            // A non-empty message goes out through broadcastFileError. Otherwise broadcastError
            // sends an empty file name.
            if(errorMessage != null && errorMessage.length() > 0) {
               this.service.broadcastFileError(errorMessage);
               return;
            }

            this.service.broadcastError();
            return;
         }
      }

   }
}
