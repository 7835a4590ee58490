/*
 * Receives AudioCacheSaver's results for AudioCacheService. For the save the service is waiting
 * on, it reports the outcome to the service's clients, clears saving and savingFileName, and then
 * starts the load queued in pendingFileName. The service thus finishes a save before a queued load
 * starts, and the loader receiver handles whatever that load returns.
 */
package com.calnovex.adhan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles results from AudioCacheSaver. It is unregistered in onDestroy, so the final save started
 * there is never reported here.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver {
   final AudioCacheService service;
   
   public AudioCacheSaverReceiver(AudioCacheService service) {
      this.service = service;
   }

   @Override
   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.calnovex.adhan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
         String fileName = intent.getStringExtra("com.calnovex.adhan.extra.FILENAME");
         // Only the result for savingFileName is handled. A save superseded by a later startSave
         // with another name is ignored.
         if(fileName != null && fileName.equals(this.service.savingFileName)) {
            this.service.broadcastSaved(fileName);
            this.service.saving = false;
            this.service.savingFileName = "";
            // A queued load runs after the save whether it succeeded, was cancelled or failed, so
            // switching files never waits on a successful save.
            if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
               this.service.loadCache(this.service.pendingFileName);
               // Cleared after loadCache is called; the loader receiver also clears it once that
               // file has loaded.
               this.service.pendingFileName = "";
            }
         }
      } else if("com.calnovex.adhan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
         String fileName = intent.getStringExtra("com.calnovex.adhan.extra.FILENAME");
         // Handled like SAVED; only what is reported to clients differs.
         if(fileName != null && fileName.equals(this.service.savingFileName)) {
            this.service.broadcastCancelled(fileName);
            this.service.saving = false;
            this.service.savingFileName = "";
            if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
               this.service.loadCache(this.service.pendingFileName);
               this.service.pendingFileName = "";
            }
         }
      } else if("com.calnovex.adhan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
         String fileName = intent.getStringExtra("com.calnovex.adhan.extra.FILENAME");
         // The in-memory cache is not touched, so a failed save loses nothing held in memory.
         if(fileName != null && fileName.equals(this.service.savingFileName)) {
            this.service.broadcastError();
            this.service.saving = false;
            this.service.savingFileName = "";
            if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
               this.service.loadCache(this.service.pendingFileName);
               this.service.pendingFileName = "";
            }
         }
      }

   }
}
