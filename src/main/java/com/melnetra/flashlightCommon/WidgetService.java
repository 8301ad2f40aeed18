/*
 * Started, unbound service that keeps every widget in step with the torch state. It mirrors the
 * "ledIsOn" value of the "CameraService" preferences in ledEnabled and listens for changes there.
 * It redraws all widgets when that value changes or a camera error appears. Start intents from
 * WidgetProvider toggle or turn off the LED by sending commands to CameraService and posting or
 * cancelling the notification, and every start then redraws all widgets. buildRemoteViews is
 * static, so WidgetConfiguration renders a widget's first view with it too.
 */
package com.melnetra.flashlightCommon;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.melnetra.flashlight.R;

public class WidgetService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set at once by toggleTorch and turnOffLed, then overwritten whenever "ledIsOn" changes in
	 * the preferences.
	 */
	private boolean ledEnabled;
	
	/**
	 * Chooses a layout, then fills in the optional text, the on-state highlight and the click
	 * intent. With shortcut mimicking on, the stored launcher id picks the nova, holo, holo HD or
	 * apex layout, and any other id picks the default one. Otherwise the lock screen or home
	 * layout is used.
	 */
	public static RemoteViews buildRemoteViews(Context context, int appWidgetId, boolean ledEnabled, boolean isLockScreenWidget) {
		FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "buildRemoteViews()");

		// get preferences of widget
		SharedPreferences sharedPreferences = context.getSharedPreferences(WidgetConfiguration.prefsName + "_" + appWidgetId, MODE_PRIVATE);
		
		// get launcher shortcut
		boolean mimicWidget = sharedPreferences.getBoolean(WidgetConfiguration.mimicLauncherShortcut, false);
		// A missing or unmatched id, such as -1 when no radio button was checked, ends in the
		// default shortcut layout below.
		int launcherId = sharedPreferences.getInt(WidgetConfiguration.mimicLauncherShortcutWhich, R.id.wc_launcher_default);
		// build initial layout of widget
		RemoteViews views;
		
		// first get shortcut
		if (mimicWidget) {
			// mimic launcher
			if (launcherId == R.id.wc_launcher_nova) {
				FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "use nova size");
				
				views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_shortcut_nova);
			} else if (launcherId == R.id.wc_launcher_holo) {
				FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "use holo size");
				
				views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_shortcut_holo);
			} else if (launcherId == R.id.wc_launcher_holo_hd) {
				FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "use holo hd size");
				
				views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_shortcut_holo_hd);
			} else if (launcherId == R.id.wc_launcher_apex) {
				FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "use apex size");
				
				views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_shortcut_apex);
			} else {
				FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "use default size");
				
				views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_shortcut_default);
			}
		} else {
			if (isLockScreenWidget) {
				FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "isLockScreenWidget");
				views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_lockscreen);
			} else {
				FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "isHomeScreenWidget");
				views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
			}
		}
		
		// check for additional optins below widget
		boolean displayTextBelowWidget = sharedPreferences.getBoolean(WidgetConfiguration.displayTextBelowWidget, false);
		if (displayTextBelowWidget) {
			// launcher shortcuts other than nova show the text only in portrait
			if (!mimicWidget || (launcherId == R.id.wc_launcher_nova) || (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
				// enable textlabel below widget
				views.setViewVisibility(R.id.widget_text, View.VISIBLE);
				// read text
				String displayText = ledEnabled
						? sharedPreferences.getString(WidgetConfiguration.displayTextBelowWidgetOn, "")
						: sharedPreferences.getString(WidgetConfiguration.displayTextBelowWidgetOff, "");
				FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "displayTextBelowWidget: " + displayText);
				// set text
				views.setTextViewText(R.id.widget_text, displayText);
				// check for Jelly Bean
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					if (sharedPreferences.getBoolean(WidgetConfiguration.adjustFontSize, false)) {
						// Applied only when the size option was ticked. A stored progress of 20
						// becomes 20sp, and 12sp is used if no value was saved.
						views.setTextViewTextSize(R.id.widget_text, TypedValue.COMPLEX_UNIT_SP, sharedPreferences.getInt(WidgetConfiguration.adjustFontSizeValue, 12));
					}
				}
			}
		}

		// check ledEnabled state
		views.setViewVisibility(R.id.widget_highlight, ledEnabled ? View.VISIBLE : View.INVISIBLE);
		
		// intent for BroadcastReceiver
		Intent intent = new Intent(context, WidgetProvider.class);
		intent.setAction(WidgetProvider.actionWidgetReceiver);
		// Every widget shares this PendingIntent with request code 0, and it carries no widget id,
		// so a tap on any widget toggles the same torch.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// When isLockScreenWidget is true the click goes to widget_rellayout, otherwise to
		// widget_layout.
		if (isLockScreenWidget) {
			views.setOnClickPendingIntent(R.id.widget_rellayout, pendingIntent);
		} else {
			views.setOnClickPendingIntent(R.id.widget_layout, pendingIntent);
		}
		
		return views;
	}
	
	/**
	 * Decides from the cached ledEnabled, not from the preferences. When the LED is off it asks
	 * CameraService to initialize the camera and light the LED, marks it on and posts the
	 * notification under id 0. When it is on, it turns the LED off.
	 */
	private void toggleTorch() {
		FlashlightLog.logVerbose("Flashlight_UpdateWidgetService", "toggleTorch(), enabled: " + this.ledEnabled);
		
		if (ledEnabled == false) {
			FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "toggleTorch: start service");
			
			Intent i = new Intent(this, CameraService.class);
			i.putExtra("initCamera", true);
			i.putExtra("turnOnLed", true);
			startService(i);
			
			this.ledEnabled = true;
			
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.notify(0, WidgetProvider.createNotification(WidgetService.this));
		} else {
			turnOffLed();
		}
	}
	
	private void updateWidgetTexts() {
		FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "updateWidgdetTexts()");

		// get all ids
		ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProvider.class);
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		
		// Below API 17 this stays false, so every widget is drawn as a home screen widget.
		boolean isLockScreenWidget = false;
		// get up-to-date views
		for (int widgetId : allWidgetIds) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
				int widgetCategory = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
				if (widgetCategory == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
					isLockScreenWidget = true;
				} else {
					isLockScreenWidget = false;
				}
			}
			
			RemoteViews views = buildRemoteViews(getApplicationContext(), widgetId, ledEnabled, isLockScreenWidget);

			// update views
			AppWidgetManager.getInstance(getApplicationContext()).updateAppWidget(widgetId, views);
		}
	}

	/**
	 * cancelAll removes the notification posted by toggleTorch, along with any other notification
	 * of this app. CameraService is then told to stop, and the flag is cleared without waiting for
	 * the preference to change.
	 */
	public void turnOffLed() {
		FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "turnOffLED()");

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		// turn off camera and release resources
		Intent intent = new Intent(this, CameraService.class);
		intent.putExtra("stopService", true);
		startService(intent);

		ledEnabled = false;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "onConfigurationChanged()");
		// Shortcut layouts show the text only in portrait, so a rotation must redraw the widgets.
		updateWidgetTexts();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "onCreate()");
		
		// register listener
		getSharedPreferences("CameraService", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		
		ledEnabled = getSharedPreferences("CameraService", MODE_PRIVATE).getBoolean("ledIsOn", false);
	}
	
	@Override
	public void onDestroy() {
		FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "onDestroy()");
		getSharedPreferences("CameraService", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "onSharedPreferenceChanged()");
		
		// A change of "ledIsOn" redraws with the new value. "cameraError" acts only when it
		// becomes true, turning the LED off first so the redraw shows it off. Other keys are
		// ignored.
		if (key.equals("ledIsOn")) {
			// get current state
			ledEnabled = sharedPreferences.getBoolean(key, false);
			FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "enabled: " + ledEnabled);
			// update widgets
			updateWidgetTexts();
		} else if (key.equals("cameraError")) {
			// display error
			if (sharedPreferences.getBoolean(key, false)) {
				FlashlightLog.logDebug("Flashlight_UpdateWidgetService", "camera error");
				
				turnOffLed();
				
				updateWidgetTexts();
			}
		}
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		FlashlightLog.logVerbose("Flashlight_UpdateWidgetService", "onStart()");
		
		if (intent != null) {
			if (intent.hasExtra("turnOffLed")) {
				// turnOffLed is checked first, so it wins if both extras are present.
				turnOffLed();
			} else if (intent.hasExtra("toggleLed")){
				toggleTorch();
			}
		}
		
		updateWidgetTexts();
		
		super.onStart(intent, startId);
	}
}
