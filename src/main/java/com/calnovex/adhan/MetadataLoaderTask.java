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
        // Dropping the listener stops a late result from reaching a caller that cancelled.
        this.listener = null;
    }

    private static AudioMetadata extractMetadata(AssetFileDescriptor... dataSource) {
        AssetFileDescriptor afd = null;
        // Expects at least one descriptor and reads only the first. A null first descriptor gives
        // empty metadata.
        if (dataSource[0] != null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                afd = dataSource[0];
                retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                return readTags(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e2) {
                e2.printStackTrace();
            } finally {
                // Release runs on every path, including after the successful result is built.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // A failure or a null descriptor gives AudioMetadata.empty(), never null.
        return AudioMetadata.empty();
    }

    static AudioMetadata readTags(MediaMetadataRetriever retriever) {
        // The keys are MediaMetadataRetriever constants. When artist (2) is null, the
        // album artist (13) is used instead.
        return new AudioMetadataBuilder().title(retriever.extractMetadata(7)).artist(retriever.extractMetadata(2) != null ? retriever.extractMetadata(2) : retriever.extractMetadata(13)).album(retriever.extractMetadata(1)).year(retriever.extractMetadata(8)).duration(retriever.extractMetadata(9)).genre(retriever.extractMetadata(6)).build();
    }

    @Override
    protected final Object doInBackground(Object[] dataSource) {
        return extractMetadata((AssetFileDescriptor) dataSource[0]);
    }

    @Override
    protected final void onPostExecute(Object result) {
        AudioMetadata metadata = (AudioMetadata) result;
        // The listener can be null after onCancelled, so both checks are needed.
        if (!isCancelled() && this.listener != null) {
            this.listener.onTrackInfo(metadata);
        }
    }
}
