/*
 * Drives CameraService under Robolectric through start intents and direct calls, with ServiceHost
 * delivering starts and stops. The LED state is observed through the "ledIsOn" and "cameraError"
 * keys of the "CameraService" preferences file. The tests cover the handling order of extras, a
 * turn-on that arrives mid-initialization, and a camera that rejects an unlisted focus mode.
 */
package com.melnetra.flashlightCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraServiceTest {

	/** A camera that refuses a focus mode it does not list, as devices do. */
	@Implements(Camera.class)
	public static class StrictCamera extends ShadowCamera {
		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// Parameters whose focus mode is missing from the supported list throw; any other
			// parameters are handed on to ShadowCamera unchanged.
			if (!parameters.getSupportedFocusModes().contains(parameters.getFocusMode()))
				throw new RuntimeException("setParameters failed");
			super.setParameters(parameters);
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences state = app.getSharedPreferences("CameraService", Context.MODE_PRIVATE);
	/**
	 * Constructing the host already creates the CameraService instance.
	 */
	private final ServiceHost host = new ServiceHost();
	private final List<Boolean> ledStates = new ArrayList<>();
	/**
	 * Keeps every ledIsOn value reported to the listener, in order, so a test can assert the
	 * sequence of transitions rather than only the final state.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener recorder = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if (key.equals("ledIsOn"))
				ledStates.add(prefs.getBoolean(key, false));
		}
	};

	@Test
	public void extrasOfOneIntentRunInOrderAndStopServiceOverridesThem() {
		state.registerOnSharedPreferenceChangeListener(recorder);
		app.startService(new Intent(app, CameraService.class).putExtra("toggleLed", true).putExtra("turnOnLed", true).putExtra("initCamera", true));
		host.run();
		// One true followed by one false is the sequence expected from handling toggleLed,
		// turnOnLed and initCamera in the listed order.
		assertEquals(Arrays.asList(true, false), ledStates);

		app.startService(new Intent(app, CameraService.class).putExtra("stopService", true).putExtra("turnOnLed", true));
		host.run();
		// With stopService in the same intent, turnOnLed records nothing new, the service is
		// destroyed, and the first recorded broadcast carries the action "finish".
		assertEquals(Arrays.asList(true, false), ledStates);
		assertFalse(host.isRunning(CameraService.class));
		assertEquals("finish", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aTurnOnWhileTheCameraInitializesIsDoneOnceItIsReady() {
		final CameraService service = host.get(CameraService.class);
		// The listener fires while initCamera is still running. The isEmpty guard makes its body
		// run once even if cameraError is written again. Inside, the LED reads off both before and
		// right after turnLedOn, yet it is on once initCamera returns.
		state.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				if (key.equals("cameraError") && ledStates.isEmpty()) {
					ledStates.add(service.isLedOn());
					service.turnLedOn();
					ledStates.add(service.isLedOn());
				}
			}
		});
		service.initCamera();
		assertEquals(Arrays.asList(false, false), ledStates);
		assertTrue(service.isLedOn());
	}

	@Test
	@Config(shadows = StrictCamera.class)
	public void aCameraWithoutInfinityFocusStillLights() {
		CameraService service = host.get(CameraService.class);
		service.turnLedOn();
		assertTrue(service.isLedOn());
		// The default of true means this passes only if cameraError was actually written as false.
		assertFalse(state.getBoolean("cameraError", true));
	}
}
