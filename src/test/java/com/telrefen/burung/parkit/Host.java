package com.telrefen.burung.parkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * The Android host's part for the app under Robolectric: launches the screen through the
 * launcher intent, creates each service the app starts and delivers its intents, connects
 * the services it binds, and gives MediaPlayer media for every source.
 */
final class Host {
	/**
	 * Length every source reports. Tests step just past it to reach a track's end.
	 */
	static final int TRACK_MILLIS = 30000;

	final Application app = RuntimeEnvironment.getApplication();
	final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	ActivityController<Audio211153> controller;
	Audio211153 activity;
	private final Set<Intent.FilterComparison> boundOnly = new HashSet<>();
	private int startId;

	/**
	 * The application whose statics were last reset.
	 */
	private static Application process;

	/** Robolectric gives each test a new application but keeps static fields: start the test as a new process. */
	static void newProcess() {
		// Resets only once per application, so several Hosts in one test share the same statics.
		if (process != RuntimeEnvironment.getApplication()) {
			process = RuntimeEnvironment.getApplication();
			// A LocalBroadcastManager kept from the previous test would deliver to receivers
			// registered there.
			ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
			ReflectionHelpers.setStaticField(AudioService.class, "instance", null);
			ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
			Audio211153_PlaylistManager.setCurrentPlaylist(null);
		}
	}

	Host() {
		newProcess();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports 30 seconds and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// START and the cache service binding are only bound. PLAY is bound and also started, so
		// settle() delivers it.
		bindable(AudioService.class, "com.telrefen.burung.parkit.audio.action.START", true);
		bindable(AudioService.class, "com.telrefen.burung.parkit.audio.action.PLAY", false);
		bindable(AudioCacheService.class, null, true);
	}

	static Host launch() {
		return launch(null);
	}

	static Host launch(Intent extras) {
		Host host = new Host();
		// Extras such as AutoPlayTrack are merged into the real launcher intent.
		Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		host.controller = Robolectric.buildActivity(Audio211153.class, intent).setup();
		host.activity = host.controller.get();
		host.settle();
		return host;
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> serviceClass) {
		// One controller per class name, created once. bindable() and deliver() reach the same
		// instance through here.
		ServiceController<? extends Service> service = services.get(serviceClass.getName());
		if (service == null) {
			service = Robolectric.buildService(serviceClass).create();
			services.put(serviceClass.getName(), service);
		}
		return (T) service.get();
	}

	/** Robolectric lists bound intents with the started ones: those only ever bound are not started. */
	private void bindable(Class<? extends Service> serviceClass, String action, boolean bindOnly) {
		// FilterComparison ignores extras, so any START intent is recognised whatever it carries.
		Intent intent = new Intent(action, null, app, serviceClass);
		if (bindOnly) {
			boundOnly.add(new Intent.FilterComparison(intent));
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
	}

	/** Delivers one intent to its service, as Android would: created once, then started. */
	void deliver(Intent intent) throws ClassNotFoundException {
		String name = intent.getComponent().getClassName();
		if (!services.containsKey(name)) {
			service(Class.forName(name).asSubclass(Service.class));
		}
		// startId grows with each start, as a fresh start is numbered on Android.
		services.get(name).withIntent(intent).startCommand(0, ++startId);
	}

	/** Runs the app until nothing is left to do: main thread, started services, workers. */
	void settle() {
		// Cast so that the active count and the queue can be read.
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Gives up after 10 seconds and returns without failing. The test's own asserts then
		// decide.
		long end = System.currentTimeMillis() + 10000;
		int quiet = 0;
		try {
			// Needs three quiet passes in a row. A single pass can end just as a worker posts
			// back.
			while (quiet < 3 && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				// Delivers at most one started service per pass.
				Intent started = shadowOf(app).getNextStartedService();
				boolean busy = started != null || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
				if (started != null && !boundOnly.contains(new Intent.FilterComparison(started))) {
					deliver(started);
				}
				for (Looper looper : ShadowLooper.getAllLoopers()) {
					// Idles the other loopers, such as service worker threads, and skips those
					// whose thread has ended.
					if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
						shadowOf(looper).idle();
					}
				}
				busy |= !shadowOf(Looper.getMainLooper()).isIdle();
				quiet = busy ? 0 : quiet + 1;
				if (busy) {
					// Gives background threads time to run.
					Thread.sleep(5);
				}
			}
		} catch (Exception e) {
			// Wraps the checked exceptions from deliver() and sleep().
			throw new RuntimeException(e);
		}
	}
}
