/*
 * Widget broadcast receiver that turns taps and turn-off requests into start commands for
 * WidgetService. A tap on any widget arrives as actionWidgetReceiver and becomes a toggle, while
 * actionTurnOffLed and the safety alarm's actionAlarmTurnOffLed both become a turn-off. onUpdate
 * starts the service so it redraws every widget, onDeleted clears the deleted widgets'
 * preferences, and onDisabled stops the service. The static helpers build the ongoing
 * notification, whose tap tells CameraService to stop, and schedule or cancel the safety alarm
 * that later arrives here.
 */
package com.melnetra.flashlightCommon;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.melnetra.flashlight.R;

import java.util.Arrays;

/**
* Implementation of App Widget functionality.
*/
public class WidgetProvider extends AppWidgetProvider {
	
	/**
	 * Custom actions matched in onReceive. WidgetService.buildRemoteViews attaches
	 * actionWidgetReceiver to each widget's click.
	 */
	public static String actionWidgetReceiver = "ActionReceiverWidget";
	public static String actionTurnOffLed = "TurnOffLED";
	public static String actionAlarmTurnOffLed = "AlarmTurnOffLED";
	
	/**
	 * The notification cannot be swiped away and sits with ongoing events, and tapping it starts
	 * CameraService with a "stopService" extra. WidgetService posts it under id 0 and removes it
	 * with cancelAll.
	 */
	public static Notification createNotification(Context context) {
		FlashlightLog.logDebug("Flashlight_WidgetProvider", "createNotification()");
		
		Intent intentCameraService = new Intent(context, CameraService.class);
		intentCameraService.putExtra("stopService", true);
		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same intent before creating
		// this one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intentCameraService, PendingIntent.FLAG_CANCEL_CURRENT);
		
		@SuppressWarnings("deprecation")
		Notification notification = new Notification(R.drawable.ic_stat_bulb, null, System.currentTimeMillis());
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(context, context.getString(R.string.app_name), context.getString(R.string.tapToTurnOff), pendingIntent);
		
		return notification;
	}

	/**
	 * For example, a delayMillis of 60000 fires actionAlarmTurnOffLed one minute later, waking the
	 * device if needed.
	 */
	public static void startSafetyAlarm(Context context, int delayMillis) {
		FlashlightLog.logDebug("Flashlight_WidgetProvider", "startSafetyAlarm");

		// get AlarmManager
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			FlashlightLog.logDebug("Flashlight_WidgetProvider", "set up alarm in " + delayMillis + "ms");
			
			// create intent
			Intent intent = new Intent(context, WidgetProvider.class);
			// stopSafetyAlarm uses the same component, action and request code 0, so both methods
			// build matching PendingIntents and cancel can find this alarm.
			intent.setAction(actionAlarmTurnOffLed);
			
			// on posting intent
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			// set alarm to wake device
			alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pendingIntent);
		}
	}

	public static void stopSafetyAlarm(Context context) {
		FlashlightLog.logDebug("Flashlight_WidgetProvider", "stopSafetyAlarm");

		// get AlarmManager
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			FlashlightLog.logDebug("Flashlight_WidgetProvider", "stop alarm");
			
			// create intent
			Intent intent = new Intent(context, WidgetProvider.class);
			intent.setAction(actionAlarmTurnOffLed);
			
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			// cancel alarm
			alarmManager.cancel(pendingIntent);
		}
	}

	private void toggleLed(Context context) {
		FlashlightLog.logDebug("Flashlight_WidgetProvider", "touch()");
		
		ComponentName theWidget = new ComponentName(context, WidgetProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = manager.getAppWidgetIds(theWidget);

		Intent i = new Intent(context, WidgetService.class);
		i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		// WidgetService.onStart only checks that a "toggleLed" key exists, so the value does not
		// matter, and the service then redraws every widget itself.
		i.putExtra("toggleLed", true);
		context.startService(i);
	}

	private void turnOffLed(Context context) {
		FlashlightLog.logDebug("Flashlight_WidgetProvider", "turnOffLed()");
		
		Intent i = new Intent(context, WidgetService.class);
		// Only the key's presence matters to WidgetService.onStart, which turns the LED off and
		// then redraws the widgets.
		i.putExtra("turnOffLed", true);
		context.startService(i);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		FlashlightLog.logDebug("Flashlight_WidgetProvider", "onDeleted()");
		
		FlashlightLog.logDebug("Flashlight_WidgetProvider", "ids: " + Arrays.toString(appWidgetIds));
		
		// remove widget preferences
		for(int appWidgetId : appWidgetIds) {
			// This is the same per-widget file that WidgetConfiguration writes, and clear removes
			// all of its entries.
			SharedPreferences.Editor editor = context.getSharedPreferences(WidgetConfiguration.prefsName + "_" + appWidgetId, Context.MODE_PRIVATE).edit();
			editor.clear();
			editor.apply();
		}
	}

	@Override
	public void onDisabled(Context context) {
		FlashlightLog.logDebug("Flashlight_WidgetProvider", "onDisabled()");

		Intent i = new Intent(context, WidgetService.class);
		// Runs after the last widget of this provider is removed. Stopping the service makes it
		// unregister its preference listener in onDestroy.
		context.stopService(i);
		FlashlightLog.logWarning("Flashlight_WidgetProvider", "service stopped");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		FlashlightLog.logDebug("Flashlight_WidgetProvider", "onReceive()");
		
		final String action = intent.getAction();
		if (action.equals(actionWidgetReceiver)) {
			FlashlightLog.logDebug("Flashlight_WidgetProvider", "ACTION_WIDGET_RECEIVER");
			
			toggleLed(context);
		} else if (action.equals(actionTurnOffLed)) {
			FlashlightLog.logDebug("Flashlight_WidgetProvider", "ACTION_WIDGET_TURNOFFLED");
			
			turnOffLed(context);
		} else if (action.equals(actionAlarmTurnOffLed)) {
			FlashlightLog.logDebug("Flashlight_WidgetProvider", "ACTION_ALARM_TURNOFFLED");
			
			turnOffLed(context);
		} else {
			// do nothing
			FlashlightLog.logDebug("Flashlight_WidgetProvider", "action: " + action);
		}

		// The base class still dispatches the standard widget broadcasts to onUpdate, onDeleted
		// and onDisabled. The custom actions above are not among them.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		FlashlightLog.logDebug("Flashlight_WidgetProvider", "onUpdate()");
		
		FlashlightLog.logDebug("Flashlight_WidgetProvider", "ids: " + Arrays.toString(appWidgetIds));
		
		// the service updates the views
		Intent i = new Intent(context, WidgetService.class);
		// Without extras the service only redraws every widget.
		context.startService(i);
	}
}
