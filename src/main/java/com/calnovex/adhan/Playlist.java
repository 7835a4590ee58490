/*
 * Holds an ordered list of AudioItems with a cursor that is either -1 or a valid index, and moves
 * that cursor through step. step maps between list indices and positions in the play order.
 * Sequential order uses the index itself as the position, while shuffle order finds the index in
 * shuffledOrder and moves to its neighbour. Repeat mode decides whether stepping past either end
 * wraps or fails. The shuffled order is rebuilt lazily when it is missing or its size no longer
 * matches the list.
 */
package com.calnovex.adhan;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its cursor (the current index), play order, repeat mode and the
 * player's state. The list keeps its order; in SHUFFLE order next and previous follow a random
 * order of the indices, made by shuffle(). The name is the playlist's folder under assets.
 */
public class Playlist {

	private final String id;
	private final String name;
	private final String owner;
	private final PlaylistLoadMode loadMode;
	/**
	 * Items are compared with AudioItem.isSameAs, not equals, in the lookups and content checks
	 * below.
	 */
	private final List<AudioItem> items;
	private int currentIndex;
	private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlayerState playerState = PlayerState.Stopped;
	/**
	 * Null until first needed. Once made, it holds each list index once, ordered by play position.
	 */
	private List<Integer> shuffledOrder;

	Playlist(String id, String name, String owner, PlaylistLoadMode loadMode, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.owner = owner;
		this.loadMode = loadMode;
		this.items = items;
		// An empty list starts with no current track (-1); otherwise the first track is current.
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	/**
	 * True when the resource arrays hold an entry that must be expanded (a remote .m3u or .pls
	 * playlist), so the playlist goes through its playlist manager.
	 */
	public static boolean canLoadFromResources(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// The loop stops at the shorter array, so an unpaired type or file at the end is never
		// checked.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (PlaylistBuilder.isRemotePlaylist(types[i], files[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before a screen's playlist is merged with the player's. Playlists share no state, so
	 * there is nothing to prepare.
	 */
	public static void prepareForMerge() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Folder and name are the same value.
	 */
	public String getFolder() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	public PlaylistLoadMode getLoadMode() {
		return loadMode;
	}

	public int size() {
		return items.size();
	}

	public boolean hasIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null when there is no item at index.
	 */
	public AudioItem getItem(int index) {
		return hasIndex(index) ? items.get(index) : null;
	}

	public String getItemUrl(int index) {
		return hasIndex(index) ? items.get(index).getUri() : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Takes a valid index, or -1 for none; ignores any other.
	 */
	public void setCurrentIndex(int index) {
		// Example with 3 items: 2 and -1 are taken, while 3 and -2 leave the cursor unchanged.
		if (index == -1 || hasIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// While the cursor is -1, no index is current.
		return hasIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOfItem(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// TextUtils.equals treats two nulls as equal, so a null uri matches the first item
			// whose uri is null.
			if (TextUtils.equals(items.get(i).getUri(), uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves to the next track in play order. A track that came to its end under ONE_TRACK stays
	 * current. Past the last track it wraps under ALL_TRACKS; otherwise it stays and returns false.
	 */
	public boolean advance(TrackAdvanceReason reason) {
		// Only COMPLETED under ONE_TRACK keeps the track; any other reason steps forward.
		if (reason == TrackAdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && hasIndex(currentIndex)) {
			return true;
		}
		return step(1);
	}

	/**
	 * Moves to the previous track in play order, wrapping before the first under ALL_TRACKS;
	 * otherwise it stays there and returns false.
	 */
	public boolean previous() {
		return step(-1);
	}

	private boolean step(int delta) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		List<Integer> order = playOrder == PlayOrder.SHUFFLE ? shuffledOrder() : null;
		// The cursor's place in play order; this is -1 when the cursor is -1, in either order.
		int position = order != null ? order.indexOf(currentIndex) : currentIndex;
		// With no current track, either direction starts at position 0: the first track, or the
		// first shuffled one.
		if (position == -1) {
			position = 0;
		} else {
			position += delta;
			if (position < 0 || position >= count) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return false;
				}
				// Wrapping with 4 items: from position 3, +1 gives 4, and (4+4)%4 = 0; from 0, -1
				// gives -1, and (-1+4)%4 = 3.
				position = (position + count) % count;
			}
		}
		// In SHUFFLE the position is mapped back to the list index it holds.
		currentIndex = order != null ? order.get(position) : position;
		return true;
	}

	private List<Integer> shuffledOrder() {
		// It is rebuilt when its size differs from the list, so the indices it hands out are never
		// out of range.
		if (shuffledOrder == null || shuffledOrder.size() != items.size()) {
			shuffle();
		}
		return shuffledOrder;
	}

	/**
	 * Makes a new random play order that starts at the current track.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// Uses Collections.shuffle's default random source, so each call gives a new order.
		Collections.shuffle(order);
		if (hasIndex(currentIndex)) {
			// Integer.valueOf makes this remove the value rather than the element at that
			// position.
			order.remove(Integer.valueOf(currentIndex));
			// With the current track at position 0, advance goes on through the rest of the order,
			// while previous is at the start and wraps or fails by repeat mode.
			order.add(0, currentIndex);
		}
		shuffledOrder = order;
	}

	public PlayOrder getPlayOrder() {
		return playOrder;
	}

	public void setPlayOrder(PlayOrder playOrder) {
		// The order is not rebuilt here. An earlier shuffled order of the same size is reused on
		// the next SHUFFLE step, unless shuffle() is called.
		this.playOrder = playOrder;
	}

	public RepeatMode getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	/**
	 * True when other is a playlist of the same screen (the same name).
	 */
	public boolean isSameSourceAs(Playlist other) {
		// Only names are compared, so playlists of the same screen match even when their ids or
		// tracks differ.
		return other != null && TextUtils.equals(name, other.name);
	}

	/**
	 * True when other is this playlist: the same id and the same tracks in the same order.
	 */
	public boolean equalsPlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id) && isSameContentAs(other);
	}

	/**
	 * True when other holds the same tracks in the same order.
	 */
	public boolean isSameContentAs(Playlist other) {
		// A different length fails before any item is compared.
		if (other == null || other.items.size() != items.size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}
}
