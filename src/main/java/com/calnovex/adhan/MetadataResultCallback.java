package com.calnovex.adhan;

final class MetadataResultCallback implements MetadataListener {
    final Audio63340 activity;
    final AudioItem item;

    MetadataResultCallback(Audio63340 mainActivity, AudioItem playlistItem) {
        activity = mainActivity;
        item = playlistItem;
    }

    @Override
    public final void onMetadataLoaded(AudioMetadata metadataInfo) {
        // The loading dialog is removed before dialog 2 is shown below.
        activity.removeDialog(3);
        Audio63340.access$4400(activity);
        activity.trackInfoTitle = item.getTitle();
        // Null metadata leaves artist, album and year as empty strings.
        if (metadataInfo != null) {
            activity.trackInfoArtist = metadataInfo.getArtist();
            activity.trackInfoAlbum = metadataInfo.getAlbum();
            activity.trackInfoYear = metadataInfo.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // This path has no stream status, so the shoutcast text is cleared.
        activity.trackInfoShoutcast = "";
        activity.trackInfoExtra = item.getDetails();
        Audio63340.access$4800(activity);
        activity.showingTrackInfo = true;
        Audio63340.access$5100(activity);
        activity.showDialog(2);
    }
}
