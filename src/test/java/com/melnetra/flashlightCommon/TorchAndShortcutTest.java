/*
 * Two one-shot entry points. TorchActivity lights the LED at launch, unbinds its one connection
 * and finishes on pause. ShortcutActivity returns a launcher shortcut whose intent opens
 * ShortcutCameraServiceStarter. Each launch of that starter toggles the LED, with a notification
 * while lit and the service stopped once off.
 */
package com.melnetra.flashlightCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class TorchAndShortcutTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();

	@Test
	public void theTorchScreenTurnsTheLedOnThenUnbindsAndLeaves() {
		ActivityController<TorchActivity> controller = Robolectric.buildActivity(TorchActivity.class).setup();
		host.run();
		assertTrue(FlashlightActivityTest.ledIsOn(app));
		// Exactly one unbound connection shows the torch screen unbinds after lighting.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());

		controller.pause();
		// Pausing finishes the torch screen rather than leaving it in the back stack.
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void theShortcutTogglesTheLedWithTheNotification() {
		Activity shortcutActivity = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
		// The result must be RESULT_OK, named "Toggle LED", and target
		// ShortcutCameraServiceStarter.
		assertEquals(Activity.RESULT_OK, shadowOf(shortcutActivity).getResultCode());
		Intent result = shadowOf(shortcutActivity).getResultIntent();
		assertEquals("Toggle LED", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(ShortcutCameraServiceStarter.class.getName(), shortcut.getComponent().getClassName());
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		// Launches with the shortcut intent itself, as a launcher would.
		Robolectric.buildActivity(ShortcutCameraServiceStarter.class, shortcut).setup();
		host.run();
		assertTrue(FlashlightActivityTest.ledIsOn(app));
		// The notification count goes from 1 while lit to 0 after the second toggle, and the
		// service is gone.
		assertEquals(1, notifications.size());

		Robolectric.buildActivity(ShortcutCameraServiceStarter.class, shortcut).setup();
		host.run();
		assertFalse(FlashlightActivityTest.ledIsOn(app));
		assertEquals(0, notifications.size());
		assertFalse(host.isRunning(CameraService.class));
	}
}
