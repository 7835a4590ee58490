/*
 * Immutable, parcelable description of one playlist track, passed to and from AudioService. Two
 * items count as the same track when their source, address and title match; the description does
 * not count. AudioService relies on this rule to decide whether to reload a track or just resume
 * it. The source decides how the track is opened, whether it may be cached and whether its address
 * is shown.
 */
package com.calnovex.adhan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its title, its address (an asset file name in the playlist's folder, a
 * file path, or a URL), its description and where it is played from.
 */
public class AudioItem implements Parcelable {

	/**
	 * Compared like any other item, so an item with an empty title, an empty address and a FILE
	 * source counts as this same track.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", AudioSource.FILE);

	private final String title;
	private final String uri;
	private final String description;
	private final AudioSource source;

	public AudioItem(String title, String uri, String description, AudioSource source) {
		this.title = title;
		this.uri = uri;
		this.description = description;
		this.source = source;
	}

	/**
	 * The item that stands for no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True when both are null or both are the same track.
	 */
	public static boolean sameTrack(AudioItem a, AudioItem b) {
		// Two items with the same URL and title but different descriptions are the same track. Any
		// item compared with null is not.
		return a == b || (a != null && a.isSameAs(b));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && source == other.source && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title);
	}

	public String getTitle() {
		return title;
	}

	public String getUri() {
		return uri;
	}

	public String getDescription() {
		return description;
	}

	public AudioSource getSource() {
		return source;
	}

	public boolean isAsset() {
		return source == AudioSource.ASSET;
	}

	public boolean isCacheable() {
		// Only remote files can be downloaded into the cache; live streams cannot.
		return source == AudioSource.URL;
	}

	/**
	 * A remote address is worth sharing; a local file name is not.
	 */
	public boolean showsUri() {
		return !source.isLocal();
	}

	// The playlist data carries no tags: the track info dialog reads them from the track itself.

	public String getArtist() {
		return null;
	}

	public String getAlbum() {
		return null;
	}

	public String getYear() {
		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads take title, uri and
			// description in the order writeToParcel wrote them. valueOf throws on a name that no
			// constant has.
			return new AudioItem(in.readString(), in.readString(), in.readString(), AudioSource.valueOf(in.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
