/*
 * Clears the player's track-info flag when the dialog this listener is attached to is cancelled.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class ResetFlagOnCancelListener implements DialogInterface.OnCancelListener {

  final Audio63349 player;

  ResetFlagOnCancelListener(Audio63349 activity) {
    player = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog) {
    player.showingTrackInfo = false;
  }
}
