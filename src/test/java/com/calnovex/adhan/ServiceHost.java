package com.calnovex.adhan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part in the screen tests: Android runs the services an app starts and binds, and a
 * device decodes the media files; under Robolectric this class does both. One instance a test.
 */
final class ServiceHost {

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, Service> running = new HashMap<>();
	private int startId;

	ServiceHost() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	/**
	 * Creates the service now and hands its binder to whoever binds it, as Android would.
	 */
	<T extends Service> T bindable(Class<T> cls) {
		T service = Robolectric.buildService(cls).create().get();
		running.put(cls, service);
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
			shadowOf(Looper.getMainLooper()).idle();
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(cls)) {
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
}
