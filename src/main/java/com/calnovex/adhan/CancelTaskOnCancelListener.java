/*
 * Cancels the running track-metadata task when its dialog is cancelled, then clears the pending
 * item and task reference and removes the getting-info dialog.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class CancelTaskOnCancelListener implements DialogInterface.OnCancelListener {

  final Audio63349 player;

  CancelTaskOnCancelListener(Audio63349 activity) {
    player = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // When no task is running, cancelling the dialog does nothing, not even removing it.
    if (player.metadataTask != null) {
      player.metadataTask.cancel(true);
      player.pendingTrackItem = null;
      player.metadataTask = null;
      player.removeDialog(Audio63349.DIALOG_GETTING_TRACK_INFO);
    }
  }
}
