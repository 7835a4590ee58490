package com.calnovex.adhan;

/**
 * Fills the track info fields from looked-up info, then shows dialog 2.
 */
final class Audio63342TrackInfoCallback implements TrackInfoListener {
    final Audio63342 audio;
    final AudioItem item;

    Audio63342TrackInfoCallback(Audio63342 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 info) {
        audio.removeDialog(3);

        Audio63342.resetTrackInfo(audio);
        audio.trackInfoTitle = item.getTitle();

        // Null info leaves artist, album and year as empty strings, never null.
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
        Audio63342.populateTrackInfo(audio);

        // Set before showing the dialog; the cancel and click listeners clear it again.
        audio.showingTrackInfo = true;
        Audio63342.refreshTrackInfo(audio);
        audio.showDialog(2);
    }
}
