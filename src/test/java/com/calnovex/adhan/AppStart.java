/*
 * Launches the app under Robolectric the way a device launcher would, then prints what the screen
 * shows. start() first starts StreamServer and registers AudioService with a ServiceHost. It then
 * resolves the launcher activity, sets it up and drains the main looper before show() prints its
 * texts and saves a PNG. With the open property, it clicks the matching launcher row, builds the
 * activity that the click started, runs the host and shows that screen too.
 */
package com.calnovex.adhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calnovex.adhan.stubs.StreamServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: `mvn -q test -Dtest=AppStart`. Robolectric is the host. It does the
 * host's part only: it launches the manifest's launcher activity as Android does, gives the media
 * player the media info a device would decode from the files, prints what the screen shows and
 * writes a screenshot to target/screenshots. It also starts the stream server stand-in
 * (stubs/) that the playlists' stream entries point at. With -Dopen=LABEL it then taps the
 * launcher's row of that label, as a user would, and shows the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		StreamServer.start();
		ServiceHost host = new ServiceHost();
		host.bindable(AudioService.class);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Takes the first activity in this package that answers MAIN with LAUNCHER; get(0) throws
		// if there is none.
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0).get(0);
		Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start, post-create, resume and visible, as a
		// real launch would.
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(cls, launch.setClassName(launcher.activityInfo.packageName, cls.getName()))
						.setup();
		// Runs the work already posted to the main looper, so the screen is captured after it has
		// settled.
		ShadowLooper.idleMainLooper();
		show(controller.get());

		String open = System.getProperty("open");
		if (open != null) {
			// The launcher must be a ListActivity whose list items are the labels themselves,
			// since each item is compared to the label with equals.
			ListView list = ((ListActivity) controller.get()).getListView();
			for (int i = 0; i < list.getCount(); i++) {
				if (open.equals(list.getItemAtPosition(i))) {
					list.performItemClick(list.getChildAt(i), i, i);
				}
			}
			// Picks up the intent the click sent. A label that matches no row starts nothing, so
			// -Dopen must name an existing row.
			Intent started = shadowOf(controller.get()).getNextStartedActivity();
			Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class), started).setup().get();
			// host.run() is called only after the new screen has been set up.
			host.run();
			show(screen);
		}
	}

	private static void show(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(decor);

		// Math.max keeps the bitmap at least 1 by 1, since createBitmap rejects a zero width or
		// height, such as that of a view not yet laid out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screenshots");
		dir.mkdirs();
		// The file is named after the activity class, so a later run of the same screen overwrites
		// its screenshot.
		File file = new File(dir, activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getPath());
	}

	private static void print(View view) {
		// A view that is not VISIBLE hides its whole subtree, so INVISIBLE and GONE views are both
		// skipped.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and other TextView subclasses print too, while empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
