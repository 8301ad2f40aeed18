/*
 * Toggles the LED from a home-screen shortcut without showing a screen. It first sets the
 * notification to match the expected new state, then sends "toggleLedClearWhenOn" to CameraService
 * and finishes.
 */
package com.melnetra.flashlightCommon;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

public class ShortcutCameraServiceStarter extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = getSharedPreferences("CameraService", MODE_PRIVATE);
		boolean ledIsOn = prefs.getBoolean("ledIsOn", false);
		// The stored flag predicts the result: a lit LED will go off, so notifications are
		// cleared; otherwise a notification with id 0 is posted.
		if (ledIsOn)
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		else
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, WidgetProvider.createNotification(this));
		
		Intent serviceIntent = new Intent(this, CameraService.class);
		// When lit, this extra makes the service stop itself, which turns the LED off; otherwise
		// it turns the LED on.
		serviceIntent.putExtra("toggleLedClearWhenOn", true);
        startService(serviceIntent);
        
        finish();
	}

}
