/*
 * Clears the player's track-info flag when any button of the dialog it is attached to is clicked.
 */
package com.calnovex.adhan;

import android.content.DialogInterface;

final class ResetFlagOnClickListener implements DialogInterface.OnClickListener {

  final Audio63349 player;

  ResetFlagOnClickListener(Audio63349 activity) {
    player = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    player.showingTrackInfo = false;
  }
}
