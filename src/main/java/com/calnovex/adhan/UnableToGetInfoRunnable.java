package com.calnovex.adhan;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast; the metadata task and the track-info fields are left
 * as they are.
 */
final class UnableToGetInfoRunnable implements Runnable {

  final Audio63349 player;

  UnableToGetInfoRunnable(Audio63349 activity) {
    player = activity;
  }

  @Override
  public final void run() {
    player.removeDialog(Audio63349.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(player, R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
