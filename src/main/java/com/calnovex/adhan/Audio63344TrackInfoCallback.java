package com.calnovex.adhan;

/**
 * Fills the track info fields from looked-up info, then shows dialog 2.
 */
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

        Audio63344.clearTrackInfoTask(audio);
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
        Audio63344.resetTrackInfoScroll(audio);

        // Set before showing the dialog; the cancel listener clears it again.
        audio.showingTrackInfo = true;
        Audio63344.clearPendingTrackItem(audio);
        audio.showDialog(2);
    }
}
