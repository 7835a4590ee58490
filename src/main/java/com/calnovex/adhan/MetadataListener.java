/*
 * Single-callback interface that delivers a stream's server stats to the caller.
 */
package com.calnovex.adhan;

/**
 * Receives the stats that TrackInfoLoader reads from a stream's server; StreamMetadata.empty()
 * when they could not be had.
 */
interface MetadataListener {

	void onMetadata(StreamMetadata metadata);
}
