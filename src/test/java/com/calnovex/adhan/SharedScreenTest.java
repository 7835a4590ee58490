package com.calnovex.adhan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The shared parts of the playlist screens, through a screen wired to them as the playlist
 * screens are: their layouts and menus, the action bar items, the about dialog and the lifecycle
 * hook.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedScreenTest {

	public static class Screen extends SherlockListActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.audio_list);
			ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
			controls.setLayoutResource(R.layout.music_controls);
			controls.setInflatedId(ViewStub.NO_ID);
			controls.inflate();
			int theme = ActionBarHelper.getThemeIndexFor(this);
			ActionBar bar = getSupportActionBar();
			ActionBarHelper.configureBar(bar, false, new HomeAsUpHelper().shouldUseHomeAsUp(this, "classic"));
			ActionBarHelper.applyTheme(this, bar, theme);
			ImageLoader.loadInto((ImageView) findViewById(R.id.background_image), getResources(), R.drawable.ic_launcher_icon);
			ActivityLifecycle.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		}

		@Override
		protected void onStart() {
			super.onStart();
			ActivityLifecycle.onStart(this);
		}

		@Override
		protected Dialog onCreateDialog(int id) {
			return id == 0 ? AboutDialogs.createAboutDialog(this) : super.onCreateDialog(id);
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			getSupportMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
			getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
			return super.onCreateOptionsMenu(menu);
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			return ActionBarHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	private static Screen startScreen() {
		return Robolectric.buildActivity(Screen.class).setup().get();
	}

	@Test
	public void aboutItemShowsTheAppVersionAndBuild() {
		Screen screen = startScreen();
		shadowOf(screen).clickMenuItem(R.id.about);

		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("About Adhan", shadowOf(about).getTitle().toString());
		assertEquals("Version 4.6.1", ((TextView) about.findViewById(R.id.app_version)).getText().toString());
		assertEquals("Build 4.6.1/334", ((TextView) about.findViewById(R.id.build_version)).getText().toString());
	}

	@Test
	public void homeGoesUpToTheLauncher() {
		Screen screen = startScreen();
		shadowOf(screen).clickMenuItem(android.R.id.home);

		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void startReachesTheAdNetworks() throws Exception {
		final List<Activity> started = new ArrayList<Activity>();
		Field first = FallbackNetworkManager.class.getDeclaredField("firstNetwork");
		first.setAccessible(true);
		first.set(null, new FirstFallbackNetwork() {
			@Override
			public void onActivityStart(Activity activity) {
				started.add(activity);
			}
		});
		try {
			Screen screen = startScreen();
			assertEquals(1, started.size());
			assertEquals(screen, started.get(0));
		} finally {
			first.set(null, null);
		}
	}

	@Test
	public void sharedLayoutsAndMenusHoldWhatTheScreensLookUp() {
		Screen screen = startScreen();
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			assertNotNull((ImageButton) screen.findViewById(id));
		}
		assertNotNull((SeekBar) screen.findViewById(R.id.seekbar));
		assertNotNull((ImageView) screen.findViewById(R.id.indicator_repeat));
		assertTrue(screen.findViewById(R.id.indicator_shuffle_box).isClickable());

		View info = LayoutInflater.from(screen).inflate(R.layout.audio_track_info, null);
		assertNotNull((ScrollView) info.findViewById(R.id.scrollview));
		assertNotNull((TextView) info.findViewById(R.id.shoutcast_text));

		MenuBuilder menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
		assertNotNull(menu.findItem(R.id.shuffle_mode).getSubMenu().findItem(R.id.shuffle_mode_off));
		assertNotNull(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_all));
		menu.findItem(R.id.refresh).setActionView(R.layout.actionbar_indeterminate_progress);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
	}
}
