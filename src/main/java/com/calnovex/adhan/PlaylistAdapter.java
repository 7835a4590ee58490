/*
 * Adapts a Playlist that setPlaylist can swap, which refreshes the list; a null playlist shows no
 * rows. Rows passed back by the list view are reused, and the title, weight and description are
 * set again on each one.
 */
package com.calnovex.adhan;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's list, one row each from the screen's row layout. The
 * row layout holds the track's title in a TextView @android:id/text1 and its description in a
 * TextView @android:id/text2 (either may be left out); the current track's title is bold.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so a track's id changes when tracks move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = getItem(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		if (title != null) {
			title.setText(item.getTitle());
			// Both typefaces are set, so a reused row that was bold turns normal again.
			title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		}
		TextView description = (TextView) row.findViewById(android.R.id.text2);
		if (description != null) {
			description.setText(item.getDescription());
		}
		return row;
	}
}
