/*
 * isLocal separates ASSET and FILE from the network sources; isStreaming picks out live streams
 * only, not remote files.
 */
package com.calnovex.adhan;

/**
 * Where a track is played from: an asset bundled in the playlist's folder, a file on the device,
 * a live stream, or a remote audio file that can be downloaded into the cache.
 */
public enum AudioSource {
	ASSET, FILE, STREAM, URL;

	public boolean isStreaming() {
		return this == STREAM;
	}

	public boolean isLocal() {
		return this == ASSET || this == FILE;
	}
}
