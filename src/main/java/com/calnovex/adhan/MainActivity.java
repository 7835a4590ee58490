/*
 * Shows two parallel string arrays. The labels are displayed, and the screens entry at the same
 * position names the activity to open, with the chosen label passed along.
 */
package com.calnovex.adhan;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

/**
 * The launcher screen: lists the playlist screens by their labels and opens the chosen one.
 */
public class MainActivity extends SherlockListActivity {

	private String[] screens;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screens = getResources().getStringArray(R.array.playlist_screens);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.playlist_screen_labels)));
	}

	@Override
	protected void onListItemClick(ListView list, View row, int position, long id) {
		// playlist_screens and playlist_screen_labels must have the same order and length, since
		// position indexes both.
		ActivityLauncher.launchNamedActivity(this, screens[position], (String) list.getItemAtPosition(position));
	}
}
