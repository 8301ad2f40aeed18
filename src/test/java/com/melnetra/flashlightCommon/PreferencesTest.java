/*
 * Exercises the safety-timeout SeekBarPreference the way a user reaches it: main-screen menu, then
 * Preferences, then the timeout item, then its dialog. The slider moves in steps that map to
 * seconds. The dialog text and the summary follow the slider at once, but only OK stores a value.
 * Reopening selects the largest step not above the stored seconds.
 */
package com.melnetra.flashlightCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnetra.flashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private final String key = app.getString(R.string.prefKeySafetyTimeout);

	private SeekBarPreference timeout;

	/** Opens the settings screen from the main screen's menu. */
	@SuppressWarnings("deprecation")
	private Preferences openSettings() {
		// Kept only for its side effect: it creates CameraService and registers its binder before
		// the main screen binds to it.
		new ServiceHost();
		FlashlightActivity main = Robolectric.buildActivity(FlashlightActivity.class).setup().get();
		// clickMenuItem returns whether the item was handled, and the next started activity must
		// be Preferences.
		assertTrue(shadowOf(main).clickMenuItem(R.id.itemSettings));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());

		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		timeout = (SeekBarPreference) settings.findPreference(key);
		return settings;
	}

	private AlertDialog openTimeoutDialog() {
		// Uses the preference's order as its list position, which holds only while every item's
		// order equals its position in the list.
		openSettings().getListView().performItemClick(null, timeout.getOrder(), 0);
		return (AlertDialog) timeout.getDialog();
	}

	private static String shownText(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.textView)).getText().toString();
	}

	@Test
	public void theSliderShowsItsStepAndOkStoresTheSeconds() {
		AlertDialog dialog = openTimeoutDialog();
		// With no timeout chosen, the dialog shows "Never".
		assertEquals("Never", shownText(dialog));
		SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seekBar);

		seekBar.setProgress(13);
		assertEquals("2 minutes", shownText(dialog));
		assertEquals("The LED turns off after 2 minutes", timeout.getSummary().toString());
		// The -1 default shows the key already holds 0, so moving the slider wrote nothing.
		assertEquals(0, prefs.getInt(key, -1));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the handlers the click posted run before the stored value is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(120, prefs.getInt(key, 0));
	}

	@Test
	public void cancelStoresNothing() {
		AlertDialog dialog = openTimeoutDialog();
		((SeekBar) dialog.findViewById(R.id.seekBar)).setProgress(5);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel leaves 0 stored, and the summary falls back to the stays-on text.
		assertEquals(0, prefs.getInt(key, -1));
		assertEquals("The LED stays on until turned off", timeout.getSummary().toString());
	}

	@Test
	public void theDialogOpensAtTheLargestStepNotAboveTheStoredValue() {
		prefs.edit().putInt(key, 50).apply();
		AlertDialog dialog = openTimeoutDialog();
		// 50 seconds lies between steps, so the dialog opens at step 11, "45 seconds", the largest
		// step not above 50.
		assertEquals(11, ((SeekBar) dialog.findViewById(R.id.seekBar)).getProgress());
		assertEquals("45 seconds", shownText(dialog));
		// Dismissing first makes the reopened dialog a fresh one.
		dialog.dismiss();

		prefs.edit().putInt(key, 7200).apply();
		dialog = openTimeoutDialog();
		// For 7200 the largest step not above it is 23, "60 minutes".
		assertEquals(23, ((SeekBar) dialog.findViewById(R.id.seekBar)).getProgress());
		assertEquals("60 minutes", shownText(dialog));
	}

	@Test
	public void theSummaryFormatsMinutesAndSeconds() {
		prefs.edit().putInt(key, 90).apply();
		openSettings();
		// 90 seconds splits into 1 minute (singular) and a 30-second remainder.
		assertEquals("The LED turns off after 1 minute 30 seconds", timeout.getSummary().toString());
	}
}
