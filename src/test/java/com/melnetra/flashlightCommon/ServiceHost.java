/*
 * Keeps one ServiceController per service class name and creates each on first need. run()
 * alternates idling the main looper with draining Robolectric's recorded starts and stops and
 * reaping services that stopped themselves. It repeats until a whole pass does nothing, because
 * each step can post work or start and stop more services. Tests call run() after anything that
 * might start, stop or post, and before asserting.
 */
package com.melnetra.flashlightCommon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Does Android's part that Robolectric only records: hands each started intent to a real service
 * instance, gives CameraService's binder to bindService, and destroys a service once it is
 * stopped or stops itself.
 */
public class ServiceHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Grows by one for every start delivered to any service, so each onStartCommand gets a
	 * distinct, increasing id.
	 */
	private int startId = 0;

	public ServiceHost() {
		// Unbinding then does not trigger onServiceDisconnected.
		shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
		get(CameraService.class);
	}

	/** The running instance of the service, created if there is none. */
	public <T extends Service> T get(Class<T> type) {
		// The cast cannot fail because the map key is the type's own name.
		return type.cast(controller(type.getName()).get());
	}

	public boolean isRunning(Class<? extends Service> type) {
		return running.containsKey(type.getName());
	}

	private ServiceController<? extends Service> controller(String className) {
		ServiceController<? extends Service> controller = running.get(className);
		if (controller == null) {
			try {
				// create runs only onCreate; onStartCommand comes later, from run.
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			running.put(className, controller);
			if (controller.get() instanceof CameraService) {
				// onBind runs once, at creation, so every bindService for CameraService receives
				// this one instance's binder.
				shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, className), controller.get().onBind(null));
			}
		}
		return controller;
	}

	private void destroy(String className) {
		// Removing first makes a stop for a service that is not running a no-op.
		ServiceController<? extends Service> controller = running.remove(className);
		if (controller != null)
			controller.destroy();
	}

	/** Runs the main looper, the recorded starts and stops, until nothing is left to do. */
	public void run() {
		boolean busy = true;
		while (busy) {
			// Idling first runs whatever the previous pass posted.
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			while ((intent = shadowApp.getNextStartedService()) != null) {
				controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
				busy = true;
			}
			while ((intent = shadowApp.getNextStoppedService()) != null) {
				destroy(intent.getComponent().getClassName());
				busy = true;
			}
			// Iterates over a copy because destroy removes entries from the map during the loop.
			for (String className : running.keySet().toArray(new String[0])) {
				// True once the service has called stopSelf.
				if (shadowOf(running.get(className).get()).isStoppedBySelf()) {
					destroy(className);
					busy = true;
				}
			}
		}
	}
}
