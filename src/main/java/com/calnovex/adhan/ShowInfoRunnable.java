/*
 * Swaps the getting-info dialog for the track-info dialog. The title and description come from the
 * item, and the other fields are blanked.
 */
package com.calnovex.adhan;

final class ShowInfoRunnable implements Runnable {

  final Audio63349 player;
  final AudioItem item;

  ShowInfoRunnable(Audio63349 playerActivity, AudioItem item) {
    this.player = playerActivity;
    this.item = item;
  }

  @Override
  public final void run() {
    player.removeDialog(Audio63349.DIALOG_GETTING_TRACK_INFO);
    player.metadataTask = null;
    // Here the pending item is cleared before the fields are set, unlike in the metadata
    // callbacks.
    player.pendingTrackItem = null;
    player.trackInfoTitle = item.getTitle();
    player.trackInfoArtist = "";
    player.trackInfoAlbum = "";
    player.trackInfoYear = "";
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.getDescription();
    // Opens the info dialog scrolled to the top.
    player.trackInfoScrollY = 0;
    // The flag stays true until cleared, for example by a reset listener.
    player.showingTrackInfo = true;
    player.showDialog(Audio63349.DIALOG_TRACK_INFO);
  }
}
