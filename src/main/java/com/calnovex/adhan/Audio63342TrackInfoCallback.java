/*
 * Receives track info for one AudioItem, fills Audio63342's track-info fields from it, clears the
 * task and pending item, and shows dialog 2 after removing dialog 3.
 */
package com.calnovex.adhan;

final class Audio63342TrackInfoCallback implements TrackInfoListener {
    final Audio63342 audio;
    final AudioItem item;

    Audio63342TrackInfoCallback(Audio63342 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioMetadata info) {
        audio.removeDialog(3);

        audio.infoTask = null;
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
        audio.pendingInfoItem = null;
        audio.showDialog(2);
    }
}
