/*
 * Tests the home-screen and lock-screen widgets. WidgetConfiguration writes per-widget options to
 * a "Widget_Prefs_" file named by the widget id. A widget click goes through CameraService, and
 * every widget then redraws to follow the LED. ShadowAppWidgetManager keeps the applied views, so
 * tests read text, size and highlight from them. The later tests call
 * WidgetService.buildRemoteViews directly to check layout choice and text-below rules without a
 * widget host.
 */
package com.melnetra.flashlightCommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnetra.flashlight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
	private final ShadowAppWidgetManager widgets = shadowOf(manager);

	/**
	 * Widget id 5, for example, gets the file "Widget_Prefs_5".
	 */
	private SharedPreferences settings(int id) {
		return app.getSharedPreferences("Widget_Prefs_" + id, Context.MODE_PRIVATE);
	}

	private TextView text(int id) {
		// getViewFor gives the views last applied for that id, so reads reflect the latest redraw.
		return (TextView) widgets.getViewFor(id).findViewById(R.id.widget_text);
	}

	private boolean highlighted(int id) {
		return widgets.getViewFor(id).findViewById(R.id.widget_highlight).getVisibility() == View.VISIBLE;
	}

	@Test
	public void theConfigurationStoresTheOptionsDrawsTheWidgetAndReturnsItsId() {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
		host.run();
		// The widget id travels as EXTRA_APPWIDGET_ID, as a widget host would pass it.
		Activity config = Robolectric.buildActivity(WidgetConfiguration.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		config.findViewById(R.id.wc_mimic_launcher_shortcut).performClick();
		config.findViewById(R.id.wc_launcher_nova).performClick();
		config.findViewById(R.id.wc_display_text_below_widget).performClick();
		config.findViewById(R.id.wc_adjustFontSize).performClick();
		((SeekBar) config.findViewById(R.id.wc_fontSize)).setProgress(20);
		// Slider progress is shown directly as sp, so 20 reads "20sp".
		assertEquals("20sp", ((TextView) config.findViewById(R.id.wc_fontSizeText)).getText().toString());
		config.findViewById(R.id.wc_add_widget).performClick();

		assertTrue(settings(id).getBoolean("MimicLauncherShortcut", false));
		// The chosen look is stored as the radio button's view id, not as an index.
		assertEquals(R.id.wc_launcher_nova, settings(id).getInt("MimicLauncherShortcutWhich", 0));
		assertEquals(20, settings(id).getInt("AdjustFontSizeValue", 0));
		assertEquals("Off", text(id).getText().toString());
		// 20sp is converted to pixels with the current display metrics, allowing a 0.01 tolerance.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, app.getResources().getDisplayMetrics()), text(id).getTextSize(), 0.01f);
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		// The result hands the id back, and the screen finishes.
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(config.isFinishing());

		Activity withoutId = Robolectric.buildActivity(WidgetConfiguration.class).setup().get();
		assertTrue(withoutId.isFinishing());
		// Without a widget id, the configuration cancels and finishes at once.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId).getResultCode());
	}

	@Test
	public void aTapTogglesTheLedAndEveryWidgetFollows() {
		int[] ids = widgets.createWidgets(WidgetProvider.class, R.layout.widget_layout, 2);
		Bundle keyguard = new Bundle();
		keyguard.putInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD);
		// The keyguard host category marks the second widget as a lock-screen widget, and only the
		// first widget gets custom "on" text.
		manager.updateAppWidgetOptions(ids[1], keyguard);
		settings(ids[0]).edit().putBoolean("DisplayTextBelowWidget", true).putString("DisplayTextBelowWidgetOn", "Lit").apply();
		host.run();
		// The lock-screen widget is drawn with a root whose id is widget_rellayout.
		assertEquals(R.id.widget_rellayout, widgets.getViewFor(ids[1]).getId());

		// A click on the first widget lights the LED and highlights both widgets, and the first
		// shows its "Lit" text.
		widgets.getViewFor(ids[0]).performClick();
		host.run();
		assertTrue(FlashlightActivityTest.ledIsOn(app));
		assertTrue(highlighted(ids[0]) && highlighted(ids[1]));
		assertEquals("Lit", text(ids[0]).getText().toString());

		// Clicking the lock-screen widget toggles the LED back off for both widgets.
		widgets.getViewFor(ids[1]).performClick();
		host.run();
		assertFalse(FlashlightActivityTest.ledIsOn(app));
		assertFalse(highlighted(ids[0]) || highlighted(ids[1]));

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
		host.run();
		// Deleting a widget empties its own options file.
		assertTrue(settings(ids[0]).getAll().isEmpty());

		assertTrue(host.isRunning(WidgetService.class));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, WidgetProvider.class));
		host.run();
		// WidgetService runs while widgets exist, and the DISABLED broadcast sent when the last
		// one goes ends it.
		assertFalse(host.isRunning(WidgetService.class));
	}

	@Test
	@Config(shadows = FlashlightActivityTest.BusyCamera.class)
	public void aCameraErrorTurnsTheWidgetsLedOff() {
		int id = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
		host.run();
		widgets.getViewFor(id).performClick();
		host.run();
		// When the camera cannot open, the widget stays unhighlighted, no notification is left,
		// and CameraService does not keep running.
		assertFalse(highlighted(id));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertFalse(host.isRunning(CameraService.class));
	}

	/** The text below home screen widget 1, as buildRemoteViews draws it with the LED off. */
	private TextView drawnText() {
		// Applying the views into a FrameLayout parent inflates them so the real TextView and its
		// size can be read.
		return (TextView) WidgetService.buildRemoteViews(app, 1, false, false).apply(app, new FrameLayout(app)).findViewById(R.id.widget_text);
	}

	@Test
	public void theLayoutFollowsTheLauncherLookOrTheScreen() {
		assertEquals(R.layout.widget_layout, WidgetService.buildRemoteViews(app, 1, false, false).getLayoutId());
		// The fourth argument picks the lock-screen layout over the plain one.
		assertEquals(R.layout.widget_layout_lockscreen, WidgetService.buildRemoteViews(app, 1, false, true).getLayoutId());

		// Each row pairs a stored look id with its expected layout, and the unknown id 12345 falls
		// back to the default shortcut layout.
		int[][] looks = {
				{ R.id.wc_launcher_default, R.layout.widget_layout_shortcut_default },
				{ R.id.wc_launcher_nova, R.layout.widget_layout_shortcut_nova },
				{ R.id.wc_launcher_holo, R.layout.widget_layout_shortcut_holo },
				{ R.id.wc_launcher_holo_hd, R.layout.widget_layout_shortcut_holo_hd },
				{ R.id.wc_launcher_apex, R.layout.widget_layout_shortcut_apex },
				{ 12345, R.layout.widget_layout_shortcut_default } };
		for (int[] look : looks) {
			settings(1).edit().putBoolean("MimicLauncherShortcut", true).putInt("MimicLauncherShortcutWhich", look[0]).apply();
			// Even with the fourth argument true, a chosen launcher look takes precedence over the
			// lock-screen layout.
			assertEquals(look[1], WidgetService.buildRemoteViews(app, 1, false, true).getLayoutId());
		}
	}

	@Test
	public void theTextBelowShowsForNovaOrInPortraitAndTakesItsSizeOnlyWhenAsked() {
		settings(1).edit().putBoolean("DisplayTextBelowWidget", true).putString("DisplayTextBelowWidgetOff", "Dark").putInt("AdjustFontSizeValue", 30).apply();
		TextView plain = drawnText();
		assertEquals(View.VISIBLE, plain.getVisibility());
		assertEquals("Dark", plain.getText().toString());
		float asked = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, app.getResources().getDisplayMetrics());
		// A stored size of 30 without AdjustFontSize leaves the text smaller than 30sp.
		assertTrue(plain.getTextSize() < asked);

		settings(1).edit().putBoolean("AdjustFontSize", true).apply();
		// With AdjustFontSize set, the text takes exactly 30sp.
		assertEquals(asked, drawnText().getTextSize(), 0.01f);

		settings(1).edit().putBoolean("MimicLauncherShortcut", true).putInt("MimicLauncherShortcutWhich", R.id.wc_launcher_holo).apply();
		assertEquals(View.VISIBLE, drawnText().getVisibility());
		// Adds the landscape qualifier, after which the holo look hides the text below while the
		// nova look still shows it.
		RuntimeEnvironment.setQualifiers("+land");
		assertEquals(View.GONE, drawnText().getVisibility());
		settings(1).edit().putInt("MimicLauncherShortcutWhich", R.id.wc_launcher_nova).apply();
		assertEquals(View.VISIBLE, drawnText().getVisibility());
	}
}
