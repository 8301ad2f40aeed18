/*
 * End-to-end Robolectric tests of FlashlightActivity against a live CameraService held by
 * ServiceHost. Every UI step is followed by host.run() so service starts, stops and looper posts
 * settle before anything is asserted. The LED state is read from the "CameraService" preferences
 * and the options are written to the default preferences. Each test then checks notifications,
 * broadcasts, alarms or the error dialog.
 */
package com.melnetra.flashlightCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melnetra.flashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {

	/** A camera that another app holds: opening it fails. */
	@Implements(Camera.class)
	public static class BusyCamera {
		/**
		 * This replaces the static Camera.open, so every attempt to open the camera throws.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();

	/**
	 * A DOWN and an UP at the same time and point make the view handle a click at (x, y) in its
	 * own coordinates, going through touch dispatch rather than performClick.
	 */
	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void tapButton(FlashlightActivity activity) {
		View button = activity.findViewById(R.id.btnToggle);
		// Aims at the centre. A touch at (1, 1) in the first test is expected to do nothing, so
		// the position of the touch matters.
		tap(button, button.getWidth() / 2, button.getHeight() / 2);
	}

	static boolean ledIsOn(Context context) {
		// The default of false makes a key that was never written read as off.
		return context.getSharedPreferences("CameraService", Context.MODE_PRIVATE).getBoolean("ledIsOn", false);
	}

	private void setOption(String key, boolean value) {
		// apply updates the in-memory preferences at once, so an activity launched next already
		// sees the option.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).apply();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private ActivityController<FlashlightActivity> launch() {
		// setup takes the activity through create, start and resume, and the following run
		// delivers any service start the activity made.
		ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
		host.run();
		return controller;
	}

	private ActivityController<FlashlightActivity> launchLitAndPause() {
		// The option must be set before launch so the pause that follows keeps the LED lit.
		setOption("keep_on_pause", true);
		ActivityController<FlashlightActivity> controller = launch();
		tapButton(controller.get());
		host.run();
		controller.pause();
		host.run();
		return controller;
	}

	@Test
	public void tapInsideTheButtonTogglesTheLedAndOutsideDoesNothing() {
		FlashlightActivity activity = launch().get();
		View button = activity.findViewById(R.id.btnToggle);
		View highlight = activity.findViewById(R.id.btnToggleHighlight);

		tapButton(activity);
		host.run();
		// Returns the already running instance, the same one the activity talks to.
		assertTrue(host.get(CameraService.class).isLedOn());
		assertTrue(ledIsOn(activity));
		assertEquals(View.VISIBLE, highlight.getVisibility());

		// A corner touch counts as outside the round button and leaves the LED on.
		tap(button, 1, 1);
		host.run();
		assertTrue(ledIsOn(activity));

		tapButton(activity);
		host.run();
		assertFalse(ledIsOn(activity));
		assertEquals(View.INVISIBLE, highlight.getVisibility());
	}

	@Test
	public void startOnStartLightsTheLedThatPauseAndStopTurnOff() {
		setOption("start_on_start", true);
		ActivityController<FlashlightActivity> controller = launch();
		assertTrue(ledIsOn(app));

		// Without keep_on_pause, pausing turns the LED off and posts no notification.
		controller.pause();
		host.run();
		assertFalse(ledIsOn(app));
		assertTrue(notifications().isEmpty());

		// Stopping then also ends the service.
		controller.stop();
		host.run();
		assertFalse(host.isRunning(CameraService.class));
	}

	@Test
	public void keepOnPauseKeepsTheLedOnWithTheNotification() {
		ActivityController<FlashlightActivity> controller = launchLitAndPause();
		assertTrue(ledIsOn(app));
		// With keep_on_pause, exactly one notification stands while paused, and after stop the
		// service keeps running with the LED still lit.
		assertEquals(1, notifications().size());

		controller.stop();
		host.run();
		assertTrue(host.isRunning(CameraService.class));
		assertTrue(ledIsOn(app));
	}

	@Test
	public void backTurnsTheLedOffAndFinishIsIgnoredWhileShown() {
		FlashlightActivity activity = launch().get();
		tapButton(activity);
		host.run();

		// "finish" is the action CameraService broadcasts on stopService. A visible screen is
		// expected to ignore it, while back both turns off and finishes.
		app.sendBroadcast(new Intent("finish"));
		host.run();
		assertFalse(activity.isFinishing());

		activity.onBackPressed();
		host.run();
		assertFalse(ledIsOn(app));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingTheNotificationStopsTheServiceAndClosesThePausedScreen() throws Exception {
		ActivityController<FlashlightActivity> controller = launchLitAndPause();

		// Sending the content intent stands in for the user tapping the notification. It must stop
		// the service, turn the LED off and finish the paused screen.
		notifications().get(0).contentIntent.send();
		host.run();
		assertTrue(controller.get().isFinishing());
		assertFalse(host.isRunning(CameraService.class));
		assertFalse(ledIsOn(app));
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void aCameraThatCannotBeOpenedShowsTheErrorDialog() {
		FlashlightActivity activity = launch().get();
		tapButton(activity);
		host.run();

		// After a failed open, cameraError is set, the LED stays off, and the dialog shows
		// errorCameraOpenMessage.
		assertTrue(app.getSharedPreferences("CameraService", Context.MODE_PRIVATE).getBoolean("cameraError", false));
		assertFalse(ledIsOn(app));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.errorCameraOpenMessage), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void theSafetyAlarmTurnsTheLedOffAndTurningOffCancelsIt() throws Exception {
		// The timeout is stored as whole seconds, so 90 here becomes an alarm 90 × 1000 = 90000 ms
		// after elapsedRealtime.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.prefKeySafetyTimeout), 90).apply();
		FlashlightActivity activity = launch().get();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		tapButton(activity);
		host.run();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// The exact match holds because the Robolectric clock does not move unless advanced.
		assertEquals(SystemClock.elapsedRealtime() + 90000, alarm.triggerAtTime);

		// Firing the alarm turns the LED off, ends the service and leaves no alarm scheduled. A
		// later turn-on schedules a new alarm, and turning off by tap cancels it.
		alarm.operation.send();
		host.run();
		assertFalse(ledIsOn(app));
		assertFalse(host.isRunning(CameraService.class));
		assertNull(alarms.peekNextScheduledAlarm());

		tapButton(activity);
		host.run();
		assertNotNull(alarms.peekNextScheduledAlarm());
		tapButton(activity);
		host.run();
		assertFalse(ledIsOn(app));
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
