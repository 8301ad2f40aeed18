package com.melnetra.flashlightCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melnetra.flashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {

	static void tap(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
	}

	static boolean ledIsOn(Context context) {
		return context.getSharedPreferences("CameraService", Context.MODE_PRIVATE).getBoolean("ledIsOn", false);
	}

	@Test
	public void tapInsideTheButtonTogglesTheLedAndOutsideDoesNothing() {
		ServiceHost host = new ServiceHost();
		ActivityController<FlashlightActivity> controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
		host.run();
		FlashlightActivity activity = controller.get();
		View button = activity.findViewById(R.id.btnToggle);
		View highlight = activity.findViewById(R.id.btnToggleHighlight);

		tap(button, button.getWidth() / 2, button.getHeight() / 2);
		host.run();
		assertTrue(host.get(CameraService.class).isLedOn());
		assertTrue(ledIsOn(activity));
		assertEquals(View.VISIBLE, highlight.getVisibility());

		tap(button, 1, 1);
		host.run();
		assertTrue(host.get(CameraService.class).isLedOn());

		tap(button, button.getWidth() / 2, button.getHeight() / 2);
		host.run();
		assertFalse(ledIsOn(activity));
		assertEquals(View.INVISIBLE, highlight.getVisibility());
	}
}
