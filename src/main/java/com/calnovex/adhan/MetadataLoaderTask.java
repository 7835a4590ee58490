/*
 * Reads an audio file's tags off the main thread and hands them to a listener. doInBackground
 * takes an AssetFileDescriptor, extractMetadata opens a MediaMetadataRetriever on its byte range,
 * and readTags builds an AudioMetadata; onPostExecute delivers it on the main thread unless the
 * task was cancelled, and onCancelled drops the listener.
 */
package com.calnovex.adhan;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoaderTask extends AsyncTask implements CancellableTask {
    private TrackInfoListener listener;

    public MetadataLoaderTask(TrackInfoListener loadListener) {
        this.listener = loadListener;
    }

    @Override
    protected final void onCancelled() {
        this.listener = null;
    }

    private static AudioMetadata extractMetadata(AssetFileDescriptor... dataSource) {
        AssetFileDescriptor afd = null;
        // A null descriptor skips the retriever and yields AudioMetadata.empty().
        if (dataSource[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                afd = dataSource[0];
                // The offset and length limit reading to this asset's slice of the file
                // descriptor.
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return readTags(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            } finally {
                // The finally releases the retriever on both paths, including after the successful
                // return above.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return AudioMetadata.empty();
    }

    static AudioMetadata readTags(MediaMetadataRetriever retriever) {
        // When the artist is null, the album artist is used instead.
        return new AudioMetadataBuilder().title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).build();
    }

    @Override
    protected final Object doInBackground(Object[] dataSource) {
        // Only the first execute argument is read.
        return extractMetadata((AssetFileDescriptor) dataSource[0]);
    }

    @Override
    protected final void onPostExecute(Object result) {
        AudioMetadata metadata = (AudioMetadata) result;
        // onCancelled nulls the listener and isCancelled is checked as well, so a cancelled task
        // never delivers.
        if (!isCancelled() && this.listener != null) {
            this.listener.onTrackInfo(metadata);
        }
    }
}
