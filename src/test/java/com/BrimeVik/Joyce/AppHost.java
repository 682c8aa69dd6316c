/*
 * A test holds one AppHost for its registry of service controllers and its start-id counter, and
 * uses the static helpers to pump the main looper. runUntil feeds the application's queue of
 * started services into startCommand calls on the cached controllers before every looper round, so
 * a service that app code starts runs inside the same polling loop that checks the test's
 * condition. Binding is set up ahead of time: each created service's binder is registered with the
 * shadow application, so a later bindService gets it without a real connection.
 */
package com.BrimeVik.Joyce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of the host that Robolectric leaves out: runs the services the app starts (one instance
 * a class), answers bindService with their binders, runs the main looper and waits; and collects
 * the app's local broadcasts for the tests.
 */
final class AppHost {
	/**
	 * Keyed by class name, so a second intent for the same service class reaches the same
	 * controller and so the same instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts every startCommand this host delivers; it is incremented before use, so the first id
	 * is 1.
	 */
	private int startId;

	/** The service the intent names, created on first use. */
	ServiceController<? extends Service> service(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		try {
			// A class name that does not load fails the test with an AssertionError; one that
			// loads but is not a Service throws ClassCastException from asSubclass.
			return controller != null ? controller : create(Class.forName(name).asSubclass(Service.class), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A new instance of the service, in place of any before it; bindService gets its binder. */
	<T extends Service> ServiceController<T> create(Class<T> service, Intent intent) {
		// Only create() is run here; start commands come later from runUntil or from the caller.
		ServiceController<T> controller = Robolectric.buildService(service, intent).create();
		services.put(service.getName(), controller);
		// Registered with no action, so this newest service answers every bindService that no
		// action-specific registration matches.
		bind(controller.get(), null);
		return controller;
	}

	/** Starts the services the app asked for and runs the main looper until done() holds (see waitUntil). */
	boolean runUntil(BooleanSupplier done) {
		return waitUntil(() -> {
			Intent intent;
			// Drains every pending startService intent before the looper runs; starts made while
			// the looper runs are picked up in the next round.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				// Flags are 0 and every delivery gets a fresh start id.
				service(intent).withIntent(intent).startCommand(0, ++startId);
			}
			idle();
			return done.getAsBoolean();
		});
	}

	/** Runs the main looper until done() holds, 2000 rounds 10 ms apart at most; says whether it held. */
	static boolean waitUntil(BooleanSupplier done) {
		// With the 10 ms sleep each round, the wait lasts at least about 20 s of wall time before
		// giving up, which leaves room for background threads such as an HTTP download.
		for (int i = 0; i < 2000; i++) {
			idle();
			if (done.getAsBoolean()) {
				return true;
			}
			try {
				// The sleep lets other threads make progress between looper rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return false;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * bindService for the service's class with that action gets the service's binder; with no action,
	 * so does every bindService not answered otherwise (the last service given wins).
	 */
	static void bind(Service service, String action) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName name = new ComponentName(app, service.getClass());
		if (action == null) {
			// The binder is fetched once here, with a null intent, and stored; every later
			// matching bindService receives this same object.
			shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(null));
		} else {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service.getClass()),
					name, service.onBind(null));
		}
	}

	/** The episode screens bind the two services they start with these intents. */
	static void bindPlayer(AudioService audio, AudioCacheService cache) {
		bind(audio, "com.BrimeVik.Joyce.audio.action.START");
		bind(cache, "com.BrimeVik.Joyce.AudioCache.action.START");
	}

	/** Registers a receiver that adds each local broadcast the filter lets through to the list. */
	static BroadcastReceiver collect(List<Intent> broadcasts, IntentFilter filter) {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		};
		// Registered on the local manager, so only LocalBroadcastManager sends reach it; the
		// caller must unregister the returned receiver.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
		return receiver;
	}
}
