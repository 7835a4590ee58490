/*
 * Handles the result of a tag-based track-info lookup. It closes the progress dialog, clears the
 * metadata task, copies the title and description from the item and the artist, album and year
 * from the tags, and then opens the track-info dialog scrolled to the top.
 */
package com.calnovex.adhan;

/**
 * Fills the track-info fields from tag data and shows dialog 2. A null result leaves artist, album
 * and year empty, while the title and description still come from the item.
 */
final class Audio63349TrackInfoCallback implements TrackInfoListener {

  final Audio63349 player;
  final AudioItem item;

  Audio63349TrackInfoCallback(Audio63349 activity, AudioItem item) {
    player = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(AudioMetadata trackInfo) {
    player.removeDialog(Audio63349.DIALOG_GETTING_TRACK_INFO);
    player.metadataTask = null;
    player.trackInfoTitle = item.getTitle();
    if (trackInfo != null) {
      // The tag strings are copied as returned, so a null artist, album or year stays null here,
      // unlike the empty strings set in the null-result branch.
      player.trackInfoArtist = trackInfo.getArtist();
      player.trackInfoAlbum = trackInfo.getAlbum();
      player.trackInfoYear = trackInfo.getYear();
    } else {
      player.trackInfoArtist = "";
      player.trackInfoAlbum = "";
      player.trackInfoYear = "";
    }
    // The stream footer is always cleared, since this path has no stream metadata.
    player.trackInfoShoutcast = "";
    player.trackInfoDescription = item.getDescription();
    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;
    player.pendingTrackItem = null;
    player.showDialog(Audio63349.DIALOG_TRACK_INFO);
  }
}
