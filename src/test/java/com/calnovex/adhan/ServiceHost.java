/*
 * Tests create one ServiceHost and register bound services with bindable before the code under
 * test binds them. They then call run after every step that may start services. run loops because
 * handling one start can queue further starts or looper work.
 */
package com.calnovex.adhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part in the screen tests: Android runs the services an app starts and binds, and a
 * device decodes the media files; under Robolectric this class does both. One instance a test.
 * Beside that it holds what the screen tests share of the user's part (opening a screen from the
 * launcher) and of reading what the views show.
 */
final class ServiceHost {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Non-IntentService services by class, so a later start of the same class reaches the instance
	 * already created, as on a device.
	 */
	private final Map<Class<?>, Service> running = new HashMap<>();
	/**
	 * Grows by one for every start, like the startId that Android passes to onStartCommand,
	 * counting from 1.
	 */
	private int startId;

	ServiceHost() {
		// Every source MediaPlayer opens reports a duration of 60000 ms and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * Creates the service now and hands its binder to whoever binds it, as Android would.
	 */
	<T extends Service> T bindable(Class<T> cls) {
		T service = Robolectric.buildService(cls).create().get();
		running.put(cls, service);
		// Registered by component name, so any bind to cls gets this binder; onBind is asked only
		// once, here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service.onBind(new Intent(app, cls)));
		return service;
	}

	/**
	 * Runs every service start the app has asked for (an IntentService handles its intent at
	 * once), then the main looper, until nothing is left.
	 */
	@SuppressWarnings("unchecked")
	void run() throws ClassNotFoundException {
		Intent started;
		do {
			// Idles first, so that posted work which starts services runs before the queue is
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(cls)) {
					// Each start builds a new IntentService instance, so no state carries between
					// its intents.
					Robolectric.buildIntentService((Class<? extends IntentService>) cls, started).create().handleIntent();
				} else {
					Service service = running.get(cls);
					if (service == null) {
						service = Robolectric.buildService(cls).create().get();
						running.put(cls, service);
					}
					service.onStartCommand(started, 0, ++startId);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (shadowOf(app).peekNextStartedService() != null);
	}

	/**
	 * A device reads the tags out of the assets; here every asset gets this tag.
	 */
	void tagAllAssets(int key, String value) {
		// Every file descriptor maps to the same key, so any asset opened by descriptor finds this
		// tag.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), key, value);
	}

	/**
	 * A device reads the tags out of the asset, which sits at its offset in the package; here
	 * the asset at that path gets this tag.
	 */
	void tagAsset(String path, int key, String value) throws IOException {
		// The key includes the offset, so assets that lie in the same package file are told apart
		// by where each starts.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = app.getAssets().openFd(path);
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
		afd.close();
	}

	/**
	 * The user's part: taps the launcher's row of that screen (the launcher lists its screens in
	 * the order of R.array.playlist_screens), builds the screen from the started intent and runs
	 * what it starts.
	 */
	<A extends Activity> ActivityController<A> openFromLauncher(Class<A> screen) throws ClassNotFoundException {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The row is found by the screen's simple class name, so the array must hold those names;
		// a screen missing from it gives -1.
		int row = Arrays.asList(launcher.getResources().getStringArray(R.array.playlist_screens)).indexOf(screen.getSimpleName());
		ListView list = launcher.getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		// Built from the intent the launcher started, so the screen gets the same extras and flags
		// a tap would give it.
		ActivityController<A> controller = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity()).setup();
		run();
		return controller;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	static String text(Dialog dialog, int id) {
		return text(dialog.getWindow().getDecorView(), id);
	}

	/** The resource the ImageView's drawable was made from. */
	static int drawableOf(Activity screen, int id) {
		// Reads the resource id that Robolectric recorded when the drawable was created.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
