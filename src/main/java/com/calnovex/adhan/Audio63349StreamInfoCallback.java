/*
 * Handles the result of a stream-metadata lookup for one item. It closes the progress dialog,
 * clears the metadata task, writes every track-info field on the activity from the metadata or
 * from the item alone, and then opens the track-info dialog. Only the title and a multi-line
 * stream footer depend on the metadata. Because every field is overwritten before showDialog, no
 * value from an earlier item remains.
 */
package com.calnovex.adhan;

/**
 * Fills the track-info fields from stream metadata and then shows dialog 2.
 */
final class Audio63349StreamInfoCallback implements MetadataListener {

  final Audio63349 player;
  final AudioItem item;

  Audio63349StreamInfoCallback(Audio63349 activity, AudioItem item) {
    this.player = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    // Dialog 3 is removed and the metadata task cleared first, whatever the result.
    player.removeDialog(Audio63349.DIALOG_GETTING_TRACK_INFO);
    player.metadataTask = null;
    // Null or the shared empty metadata falls back to the item's own title with no stream footer.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      StringBuilder footer = new StringBuilder();
      // Footer lines and the title gap use the platform line separator rather than a fixed
      // newline.
      String newl = System.getProperty("line.separator");
      // The current song is appended after a blank line, and only when it is non-empty.
      if (metadata.getStreamTitle().length() > 0) {
        // For example, an item titled Radio with stream title Song gives Radio, two separators,
        // then Song.
        player.trackInfoTitle = item.getTitle() + newl + newl + metadata.getStreamTitle();
      } else {
        player.trackInfoTitle = item.getTitle();
      }
      // Any non-zero status counts as online.
      if (metadata.getStatus() != 0) {
        footer.append(player.getString(R.string.metadata_status_online));
      } else {
        footer.append(player.getString(R.string.metadata_status_offline));
      }
      footer.append(newl);
      // The listener line takes two format arguments, current listeners then unique listeners,
      // while each of the later lines takes one.
      footer.append(player.getString(R.string.metadata_current_listeners,
        metadata.getCurrentListeners(),
        metadata.getUniqueListeners()));
      footer.append(newl);
      footer.append(player.getString(R.string.metadata_peak_listeners,
        metadata.getPeakListeners()));
      footer.append(newl);
      footer.append(player.getString(R.string.metadata_max_listeners,
        metadata.getMaxListeners()));
      footer.append(newl);
      footer.append(player.getString(R.string.metadata_bitrate,
        metadata.getBitrate()));
      player.trackInfoShoutcast = footer.toString();
    } else {
      player.trackInfoTitle = item.getTitle();
      player.trackInfoShoutcast = "";
    }
    // Album, artist and year are always cleared on this path.
    player.trackInfoAlbum = "";
    player.trackInfoArtist = "";
    player.trackInfoYear = "";
    player.trackInfoDescription = item.getDescription();
    // The dialog opens scrolled to the top.
    player.trackInfoScrollY = 0;
    player.showingTrackInfo = true;
    // Clearing pendingTrackItem here, like metadataTask above, marks the lookup as finished on the
    // activity.
    player.pendingTrackItem = null;
    player.showDialog(Audio63349.DIALOG_TRACK_INFO);
  }
}
