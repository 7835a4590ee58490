/*
 * Static helpers for the ActionBarSherlock bar of the playlist screens. applyTheme titles the bar
 * through getTitleFor and then passes the theme to refreshTheme, which reads the action bar
 * style's background from a scratch theme. getThemeIndexFor returns the manifest theme that a
 * caller can pass in as that theme id. configureBar sets the logo, up and home-click flags,
 * handleMenuItem answers the home and about items every screen shares, and findHomeButton finds
 * the home view under either the platform's id or ActionBarSherlock's.
 */
package com.calnovex.adhan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The action bar of the playlist screens: home button, theme, title and the options items every
 * screen shares (home and about). Holds static helpers only.
 */
final class ActionBarHelper {

	/**
	 * The id the screens show the about dialog under, in showDialog and onCreateDialog.
	 */
	static final int ABOUT_DIALOG = 0;

	/**
	 * The home button is clickable only when it also shows the up arrow, so a bar without up never
	 * sends the home item that handleMenuItem answers.
	 */
	static void configureBar(ActionBar bar, boolean useLogo, boolean homeAsUp) {
		bar.setDisplayUseLogoEnabled(useLogo);
		bar.setDisplayHomeAsUpEnabled(homeAsUp);
		bar.setHomeButtonEnabled(homeAsUp);
	}

	/**
	 * Titles the bar with the screen's title and gives it the theme's action bar background.
	 */
	static void applyTheme(Activity activity, ActionBar bar, int theme) {
		bar.setTitle(getTitleFor(activity, theme));
		refreshTheme(bar, theme);
	}

	/**
	 * Gives the bar the background that the theme's action bar style sets, if it sets one.
	 */
	static void refreshTheme(ActionBar bar, int theme) {
		// A new Theme from the bar's themed context, so applying the style here leaves the
		// activity's own theme untouched. With force set to true, the given style overrides
		// attributes that are already set.
		Resources.Theme barTheme = bar.getThemedContext().getResources().newTheme();
		barTheme.applyStyle(theme, true);
		// ActionBarSherlock's own bar reads its background attribute; on the platform's bar the
		// same style carries the platform's.
		TypedArray style = barTheme.obtainStyledAttributes(null, new int[] { android.R.attr.background, R.attr.background }, R.attr.actionBarStyle, 0);
		// Index 1 is R.attr.background, ActionBarSherlock's attribute, and it is tried first.
		// Index 0 is the platform's android.R.attr.background, used as the fallback.
		Drawable background = style.getDrawable(1);
		if (background == null) {
			background = style.getDrawable(0);
		}
		// A TypedArray must not be read after recycle, so both lookups come first.
		style.recycle();
		// When neither attribute is set, the bar keeps the background it already had.
		if (background != null) {
			bar.setBackgroundDrawable(background);
		}
	}

	/**
	 * The theme the screen runs in: its own from the manifest, else the application's.
	 */
	static int getThemeIndexFor(Context context) {
		// Starts from the application's theme, which is also the result for a context that is not
		// an activity.
		int theme = context.getApplicationInfo().theme;
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			try {
				// getThemeResource returns the activity's own theme, or the application's theme
				// when the activity declares none.
				theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
			} catch (PackageManager.NameNotFoundException e) {
				// Not in the manifest: the application's theme stays.
			}
		}
		return theme;
	}

	/**
	 * The screen's title (its label), or the app's name for a context that is no screen. Every
	 * theme shows the same title.
	 */
	static String getTitleFor(Context context, int theme) {
		if (context instanceof Activity) {
			// getTitle gives the manifest label unless setTitle has changed it since.
			return ((Activity) context).getTitle().toString();
		}
		return context.getString(R.string.app_name);
	}

	/**
	 * Home goes up to the launcher screen, bringing it forward; about shows the about dialog.
	 * Returns false for any other item.
	 */
	static boolean handleMenuItem(Activity activity, MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			Intent up = new Intent(activity, MainActivity.class);
			// CLEAR_TOP closes the screens above an existing MainActivity in the task, so going up
			// does not pile new screens onto the back stack.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Started through ActivityLauncher, whose starts ActivityTransition runs on the UI
			// thread.
			ActivityLauncher.launchIntent(activity, up);
			return true;
		}
		if (id == R.id.about) {
			// A managed dialog: the activity's onCreateDialog builds it for ABOUT_DIALOG the first
			// time, and later calls reuse that instance.
			activity.showDialog(ABOUT_DIALOG);
			return true;
		}
		return false;
	}

	/**
	 * The action bar's home view: the platform's, or ActionBarSherlock's own bar's. Null when the
	 * screen shows neither.
	 */
	static View findHomeButton(Activity activity) {
		// The platform id is tried first. On a bar that ActionBarSherlock draws itself, that id is
		// absent and abs__home is looked up instead.
		View home = activity.findViewById(android.R.id.home);
		if (home == null) {
			home = activity.findViewById(R.id.abs__home);
		}
		return home;
	}
}
