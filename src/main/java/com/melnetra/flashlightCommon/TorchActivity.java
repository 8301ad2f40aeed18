/*
 * Activity that binds to CameraService when started and, once bound, asks it to turn the LED on.
 * It listens to the "CameraService" preferences and, when "ledIsOn" or "cameraError" changes,
 * unbinds and sends its task to the back. The serviceBound flag is shared by the connection
 * callbacks and the unbinding paths in onPause, onDestroy and onSharedPreferenceChanged, so each
 * binding is unbound at most once.
 */
package com.melnetra.flashlightCommon;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import com.melnetra.flashlight.R;

public class TorchActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			FlashlightLog.logDebug("Flashlight_TorchActivity", "onServiceConnected()");
			
			// Casting to CameraService.LocalBinder gives direct access to the service object, and
			// it requires the binder to be that local class.
			CameraService.LocalBinder binder = (CameraService.LocalBinder)service;
			cameraService = binder.getService();
			// Set before startCamera, which does nothing unless serviceBound is true.
			serviceBound = true;
			
			startCamera();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			FlashlightLog.logDebug("Flashlight_TorchActivity", "onServiceDisconnected");
			// Clearing the flag lets the next onStart bind again instead of calling into a lost
			// service.
			serviceBound = false;
	    }
	};
	
	private CameraService cameraService;

    // boolean used to know if the activity
    // is bound to CameraService
    private boolean serviceBound = false;
	
	private void startCamera() {
		FlashlightLog.logDebug("Flashlight_TorchActivity", "startCamera()");
		// need to make sure service is linked first
		if (serviceBound) {
			FlashlightLog.logDebug("Flashlight_TorchActivity", "ready to start camera");
			cameraService.turnLedOn();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlashlightLog.logDebug("Flashlight_TorchActivity", "onCreate()");
		setContentView(R.layout.torch_layout);
		
		getSharedPreferences("CameraService", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// unbind service
        if(serviceBound){
        	serviceBound = false;
            unbindService(serviceConnection);
        }
		
		getSharedPreferences("CameraService", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
		
		FlashlightLog.logDebug("Flashlight_TorchActivity", "onDestroy()");
	}

	@Override
	public void onPause() {
		super.onPause();
		FlashlightLog.logDebug("Flashlight_TorchActivity", "onPause()");

        // unbind service
        if(serviceBound){
        	serviceBound = false;
            unbindService(serviceConnection);
        }

		// The activity finishes whenever it is paused, so it never stays in the background.
		finish();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		FlashlightLog.logDebug("Flashlight_TorchActivity", "onSharedPreferenceChanged()");
		if (key.equals("ledIsOn")
				|| key.equals("cameraError")) {
			FlashlightLog.logDebug("Flashlight_TorchActivity", "service has finished");
			
			// unbind service
	        if(serviceBound){
	        	serviceBound = false;
	            unbindService(serviceConnection);
	        }
			
			// Moves the whole task, not just this activity, behind other tasks once the service
			// reports a result.
			moveTaskToBack(true);
		} else {
			FlashlightLog.logWarning("Flashlight_TorchActivity", "key: " + key);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		FlashlightLog.logDebug("Flashlight_TorchActivity", "onStart()");

		// bind service
		if (serviceBound) {
			startCamera();
		} else {
	        bindService(new Intent(this, CameraService.class), serviceConnection, BIND_AUTO_CREATE);
		}
	}

}
