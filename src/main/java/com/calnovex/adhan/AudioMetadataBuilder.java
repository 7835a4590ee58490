/*
 * Collects tags one at a time through chained setters, each returning the builder, and turns them
 * into an AudioMetadata with build.
 */
package com.calnovex.adhan;

/**
 * Builds an AudioMetadata; a tag that is not set stays empty.
 */
final class AudioMetadataBuilder {

	/**
	 * The defaults are empty strings, so build gives no nulls unless a setter was passed one.
	 */
	private String title = "";
	private String artist = "";
	private String album = "";
	private String year = "";
	private String duration = "";
	private String genre = "";

	AudioMetadataBuilder title(String value) {
		title = value;
		return this;
	}

	AudioMetadataBuilder artist(String value) {
		artist = value;
		return this;
	}

	AudioMetadataBuilder album(String value) {
		album = value;
		return this;
	}

	AudioMetadataBuilder year(String value) {
		year = value;
		return this;
	}

	AudioMetadataBuilder duration(String value) {
		duration = value;
		return this;
	}

	AudioMetadataBuilder genre(String value) {
		genre = value;
		return this;
	}

	/**
	 * Each call creates a new object, so the builder can be reused afterwards.
	 */
	AudioMetadata build() {
		return new AudioMetadata(title, artist, album, year, duration, genre);
	}
}
