/*
 * A single callback taking the AudioMetadata read from one track.
 */
package com.calnovex.adhan;

/**
 * Receives the tags that MetadataLoaderTask (an asset) or FileInfoTask (a file) read from a track.
 */
interface TrackInfoListener {

	void onTrackInfo(AudioMetadata info);
}
