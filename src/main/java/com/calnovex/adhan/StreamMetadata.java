/*
 * An immutable reading of a stream server's stats, with getters only. The constructor arguments
 * follow the order of the fields on the stats page, current listeners first and song title last.
 * TrackInfoLoader passes its parsed fields straight in that order.
 */
package com.calnovex.adhan;

/**
 * A stream server's stats, as TrackInfoLoader reads them from its stats page: the stream's
 * status (0 when no source is on air), listener counts, bitrate in kbit/s and the song on air.
 */
final class StreamMetadata {

	/**
	 * All zeros and an empty title. Because callers test by identity, a real reading that is all
	 * zeros still counts as stats.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String streamTitle;

	StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/**
	 * The one instance callers compare against (by identity) when no stats could be had.
	 */
	static StreamMetadata empty() {
		return EMPTY;
	}

	int getStatus() {
		return status;
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getBitrate() {
		return bitrate;
	}

	String getStreamTitle() {
		return streamTitle;
	}
}
