/*
 * Shows the main flashlight screen and drives CameraService. Each onStart starts the service with
 * "initCamera" and binds to it, passing the retained CameraFragment as the connection. The
 * listener methods here handle connect, disconnect and the fragment's destruction. A round touch
 * area toggles the LED through the bound service, and the highlight image and error dialog follow
 * the "CameraService" preferences the service writes. onPause and onStop decide from the user
 * preferences whether the LED and the service outlive the screen.
 */
package com.melnetra.flashlightCommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.melnetra.flashlight.R;

public class FlashlightActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, CameraFragment.CameraFragmentListener {

	private static final String TAG = "Flashlight_FlashlightActivity";

	/**
	 * Local copy of the "ledIsOn" preference, used only to show or hide the highlight image.
	 */
	private boolean ledOn;
    /**
     * startCamera sets this true after its first run, and onPause sets it from the screen state.
     * So start_on_start lights the LED on the first connection and after a pause with the screen
     * on, but not after a pause with the screen off.
     */
    private boolean screenOff = false;
    /**
     * Lets finishReceiver close the activity only while it is not in the foreground.
     */
    private boolean paused = false;
	private boolean startOnStart;
	private boolean keepOnPause;
	private boolean notificationOnPause;
	/**
	 * True when an existing CameraFragment was found in onCreate; startCamera then skips the
	 * automatic turn-on.
	 */
	private boolean fragmentRetained = false;
	
	private ImageView highlightView;
	private CameraService cameraService;
	
	/**
	 * Set when the connection arrives and cleared before every unbind, so cameraService is used
	 * only while this is true.
	 */
	private boolean serviceBound;
	
	/**
	 * Reacts to the "finish" broadcast that CameraService sends before stopping itself.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			FlashlightLog.logDebug(TAG, "onReceive");
			if (paused)
				finish();
		}
	};
			
	private CameraFragment cameraFragment;
	
	private void showSettings() {
		FlashlightLog.logDebug(TAG, "showSettings()");
		Intent intent = new Intent(this, Preferences.class);
		startActivity(intent);
	}
	
	/**
	 * Missing preferences default to off, off and on; called in onCreate and again in each
	 * onResume, so changes made in Settings apply when the user returns.
	 */
	private void updatePrefs() {
		FlashlightLog.logDebug(TAG, "updatePrefs()");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		startOnStart = prefs.getBoolean("start_on_start", false);
		keepOnPause = prefs.getBoolean("keep_on_pause", false);
		notificationOnPause = prefs.getBoolean("notification_on_pause", true);
	}
	
	private void updateHighlightView() {
		FlashlightLog.logDebug(TAG, "updateImgView()");

		if (ledOn) {
			highlightView.setVisibility(ImageView.VISIBLE);
		} else {
			highlightView.setVisibility(ImageView.INVISIBLE);
		}

	}
	
	/**
	 * Called on each connection; initCamera does nothing when the camera is already open, so
	 * reconnecting does not reopen it.
	 */
	private void startCamera() {
		FlashlightLog.logDebug(TAG, "startCamera()");
		
		if (serviceBound) {
			cameraService.initCamera();
			
			if (screenOff == false && startOnStart && !fragmentRetained) {
				cameraService.turnLedOn();
			}
			screenOff = true;
		}
	}
	
	/**
	 * Cleans up the camera, unbinds if bound and stops the service, so none of them outlive the
	 * fragment.
	 */
	@Override
	public void onCameraFragmentDestroyed() {
		FlashlightLog.logDebug(TAG, "onFragmentDestroyed()");
	
		if (serviceBound) {
			cameraService.cleanUp();
			serviceBound = false;
			unbindService(cameraFragment);
		}
		
		cameraService = null;
		Intent stopServiceIntent = new Intent(this, CameraService.class);
        stopService(stopServiceIntent);
	}

	@Override
	public void onCameraServiceDisconnected(ComponentName name) {
		FlashlightLog.logDebug(TAG, "onServiceDisconnected");
		serviceBound = false;
		cameraService = null;
		Intent intent = new Intent(this, CameraService.class);
		intent.putExtra("initCamera", true);
		startService(intent);
		bindService(intent, cameraFragment, 0);
	}

	@Override
	public void onCameraServiceConnected(ComponentName name, IBinder service) {
		FlashlightLog.logDebug(TAG, "onServiceConnected()");
		// The cast holds because CameraService.onBind returns its LocalBinder and the service runs
		// in this process.
		CameraService.LocalBinder binder = (CameraService.LocalBinder) service;
		cameraService = binder.getService();
		serviceBound = true;
		startCamera();
	}
	
	public void displayErrorDialog() {
		FlashlightLog.logDebug(TAG, "displayErrorDialog()");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.errorCameraOpenTitle)
		       .setMessage(R.string.errorCameraOpenMessage)
		       .setIconAttribute(android.R.attr.alertDialogIcon)
		       .setPositiveButton("OK", null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
		FlashlightLog.logDebug(TAG, "onBackPressed()");
		
		if (serviceBound) {
			// Turns the LED off and releases the camera when the user backs out, whatever
			// keep_on_pause says.
			cameraService.cleanUp();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlashlightLog.logDebug(TAG, "onCreate()");
		
		FlashlightLog.logDebug(TAG, "start service");
		// The service is started before the layout is set up, so camera setup begins early;
		// onStart starts it again and binds.
		Intent serviceIntent = new Intent(this, CameraService.class);
        serviceIntent.putExtra("initCamera", true);
        startService(serviceIntent);
        
        // With false, only preferences that have no stored value yet receive their XML defaults.
        PreferenceManager.setDefaultValues(this, R.xml.prefs, false);
		updatePrefs();
        
		setContentView(R.layout.main);
		highlightView = this.findViewById(R.id.btnToggleHighlight);
        
		registerReceiver(finishReceiver, new IntentFilter("finish"));
        
		FragmentManager fm = getFragmentManager();
		// A retained fragment survives activity recreation, so it is looked up by tag before a new
		// one is added.
		cameraFragment = (CameraFragment) fm.findFragmentByTag("cameraFragmentTag");

		if (cameraFragment == null) {
			cameraFragment = new CameraFragment();
			cameraFragment.setRetainInstance(true);
			fm.beginTransaction().add(cameraFragment, "cameraFragmentTag")
					.commit();
		} else {
			fragmentRetained = true;
		}
		
		View toggleButtonView = findViewById(R.id.btnToggle);
		
		// Treats only presses inside a circle centred on the button view as clicks: ACTION_DOWN
		// inside claims the gesture, and a later ACTION_UP inside toggles the LED.
		toggleButtonView.setOnTouchListener(new View.OnTouchListener() {

			// The radius is defined for a 521 by 521 reference image and scaled to the highlight
			// view's padded size.
			final int referenceWidth = 2 * 260 + 1;
			final int referenceHeight = 2 * 260 + 1;
			final float referenceRadius = 180.0f;
			float radius = -1.0f;
			boolean pressed = false;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Other actions such as moves are not consumed.
				if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_UP)
					return false;
				// An ACTION_UP whose ACTION_DOWN fell outside the circle is ignored.
				if (event.getAction() == MotionEvent.ACTION_UP && !pressed)
					return false;
				int x = (int) event.getX();
				int y = (int) event.getY();

				// Computed on the first handled touch and then cached. For example, a padded size
				// of 1042 by 1042 gives scale 2 and radius 360.
				if (radius < 0.0f) {
					
					int viewWidth = highlightView.getWidth() - highlightView.getPaddingLeft() - highlightView.getPaddingRight();
					int viewHeight = highlightView.getHeight() - highlightView.getPaddingTop() - highlightView.getPaddingBottom();

					float scaleX = (float) viewWidth / referenceWidth;
					float scaleY = (float) viewHeight / referenceHeight;
					
					radius = referenceRadius * Math.min(scaleX, scaleY);

					FlashlightLog.logDebug(TAG, "radius: " + radius);
					FlashlightLog.logDebug(TAG, "view: " + viewWidth + "x" + viewHeight);
					FlashlightLog.logDebug(TAG, "scaleX: " + scaleX);
					FlashlightLog.logDebug(TAG, "scaleY: " + scaleY);
				}
				
				float centerX = 0.5f * v.getWidth();
				float centerY = 0.5f * v.getHeight();
				
				FlashlightLog.logDebug(TAG, "center: " + centerX + "," + centerY);
				FlashlightLog.logDebug(TAG, "view: " + v.getWidth() + "x" + v.getHeight());
				FlashlightLog.logDebug(TAG, "radius: " + radius);
				FlashlightLog.logDebug(TAG, "touch: " + x + "," + y);
				
				// only touches inside the round button count
				pressed = Math.pow(x - centerX, 2) + Math.pow(y - centerY, 2) <= Math.pow(radius, 2);
				// Returning true only for a press inside keeps the following ACTION_UP coming to
				// this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					return pressed;
				} else if (event.getAction() == MotionEvent.ACTION_UP && !pressed) {
					return false;
				}
				// Reset before toggling, so the next gesture starts unpressed.
				pressed = false;
				
				FlashlightLog.logDebug(TAG, "onClick");
				
				if (serviceBound) {
					v.performClick();
					v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					cameraService.toggleLed();
					return true;
				}
				// An ACTION_UP inside the circle is consumed even when no service is bound, but
				// then it does not toggle.
				return true;
			}
			
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		FlashlightLog.logDebug(TAG, "onDestroy()");
		cameraFragment = null;
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(finishReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
		case R.id.itemSettings:
			showSettings();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		FlashlightLog.logDebug(TAG, "onPause()");
		
		// Stops preference callbacks while paused; onResume reads "ledIsOn" directly to catch up
		// on changes made meanwhile.
		getSharedPreferences("CameraService", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
	
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		paused = true;
		if (pm.isScreenOn()) {
			FlashlightLog.logDebug(TAG, "screen on during pause");
			screenOff = false;
		} else {
			FlashlightLog.logDebug(TAG, "screen off during pause");
			screenOff = true;
		}
		FlashlightLog.logDebug(TAG, "isBound: " + serviceBound);
		
		// A lit LED is turned off unless keep_on_pause is set. If it is kept on and
		// notification_on_pause is set, a notification with id 0 is posted, and onResume removes
		// it again with cancelAll.
		if (serviceBound && cameraService.isLedOn()) {
			if (!keepOnPause) {
				cameraService.turnLedOff();
			} else if (notificationOnPause) {
				FlashlightLog.logDebug(TAG, "create notification");
				((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(0, WidgetProvider.createNotification(this));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		FlashlightLog.logDebug(TAG, "onResume()");
		
		updatePrefs();
		
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		
		getSharedPreferences("CameraService", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
		
		// Read directly because changes made while paused did not reach the listener.
		ledOn = getSharedPreferences("CameraService", MODE_PRIVATE).getBoolean("ledIsOn", false);
		updateHighlightView();
		paused = false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		FlashlightLog.logDebug(TAG, "onSharedPreferenceChanged()");
		if (key.equals("ledIsOn")) {
			ledOn = prefs.getBoolean(key, false);
			FlashlightLog.logDebug(TAG, "ledIsOn: " + ledOn);
			updateHighlightView();			
		} else if (key.equals("cameraError")) {
			if (prefs.getBoolean(key, false)) {
				FlashlightLog.logDebug(TAG, "camera error");
				displayErrorDialog();
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlashlightLog.logVerbose(TAG, "onStart()");

		Intent intent = new Intent(getApplicationContext(), CameraService.class);
		intent.putExtra("initCamera", true);
        // The service is started before binding, and the bind uses flags 0 rather than
        // BIND_AUTO_CREATE. So binding never creates the service, and the service can outlive the
        // unbind in onStop.
        startService(intent);
		
		bindService(intent, cameraFragment, 0);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FlashlightLog.logVerbose(TAG, "onStop()");
		
		if (serviceBound) {
			FlashlightLog.logDebug(TAG, "isBound");
			// The service is stopped unless the LED is lit and keep_on_pause is set; in that one
			// case the torch stays on after the activity leaves the screen.
			if (!cameraService.isLedOn() || !keepOnPause) {
				FlashlightLog.logDebug(TAG, "stopService");
				Intent stopServiceIntent = new Intent(this, CameraService.class);
		        stopService(stopServiceIntent);
			}
		}
		// onStart always binds, and the connection may not have arrived yet.
		FlashlightLog.logDebug(TAG, "unbindService");
		serviceBound = false;
		unbindService(cameraFragment);
		
	}
	
}
