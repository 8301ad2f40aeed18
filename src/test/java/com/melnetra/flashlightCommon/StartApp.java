/*
 * Repeats the tests' sequence (host, setup, run, tap, run) and prints one line of the resulting
 * LED flag and highlight visibility instead of asserting anything.
 */
package com.melnetra.flashlightCommon;

import android.view.View;

import com.melnetra.flashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: launches the main screen under Robolectric, taps the round button once and
 * prints what the screen shows. Not part of the test suite (surefire runs *Test classes only).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		ServiceHost host = new ServiceHost();
		FlashlightActivity activity = Robolectric.buildActivity(FlashlightActivity.class).setup().get();
		host.run();
		FlashlightActivityTest.tapButton(activity);
		host.run();
		boolean highlight = activity.findViewById(R.id.btnToggleHighlight).getVisibility() == View.VISIBLE;
		// After one tap the tests expect this to print "LED on, highlight shown".
		System.out.println("LED " + (FlashlightActivityTest.ledIsOn(activity) ? "on" : "off") + ", highlight " + (highlight ? "shown" : "hidden"));
	}
}
