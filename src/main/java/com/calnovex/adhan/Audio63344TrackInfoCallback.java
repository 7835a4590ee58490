/*
 * Receives track info for one AudioItem, fills Audio63344's track-info fields from it, clears the
 * task and pending item, and shows dialog 2 after removing dialog 3.
 */
package com.calnovex.adhan;

final class Audio63344TrackInfoCallback implements TrackInfoListener {
    final Audio63344 audio;
    final AudioItem item;
    Audio63344TrackInfoCallback(Audio63344 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioMetadata info) {
        audio.removeDialog(3);

        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.getTitle();

        // A null result blanks artist, album and year, while title and description still come from
        // the item; the shoutcast text and scroll offset are always reset.
        if (info != null) {
            audio.trackInfoArtist = info.getArtist();
            audio.trackInfoAlbum = info.getAlbum();
            audio.trackInfoYear = info.getYear();
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.getDescription();
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
