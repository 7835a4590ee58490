/*
 * Immutable set of tag strings for one track. The package reads the fields directly, and getters
 * exist for artist, album and year.
 */
package com.calnovex.adhan;

/**
 * The tags of a track, built by AudioMetadataBuilder.
 */
final class AudioMetadata {

	/**
	 * Built with no tags set, so every field is an empty string rather than null.
	 */
	private static final AudioMetadata EMPTY = new AudioMetadataBuilder().build();

	final String title;
	final String artist;
	final String album;
	final String year;
	final String duration;
	final String genre;

	AudioMetadata(String title, String artist, String album, String year, String duration, String genre) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.duration = duration;
		this.genre = genre;
	}

	/**
	 * The one instance with no tags, for a track that could not be read.
	 */
	static AudioMetadata empty() {
		return EMPTY;
	}

	String getArtist() {
		return artist;
	}

	String getAlbum() {
		return album;
	}

	String getYear() {
		return year;
	}
}
