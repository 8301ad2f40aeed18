/*
 * Runs a started and bound Android service that owns the single Camera handle and works the torch
 * by switching the flash mode in the camera parameters. initCamera opens the camera, gives it a
 * preview texture and starts the preview. It then replays any turn-on that arrived during that
 * time. turnLedOn and turnLedOff push the flash mode, hold a partial wake lock while lit and store
 * the outcome under "ledIsOn" or "cameraError" in the "CameraService" preferences, which
 * FlashlightActivity listens to. onStart dispatches intent extras, and cleanUp tears down in the
 * order LED off, preview stop, release.
 */
package com.melnetra.flashlightCommon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.melnetra.flashlight.R;

import java.io.IOException;

public class CameraService extends Service {
	
	private static final String TAG = "Flashlight_CameraService";
	
	/**
	 * Returned by onBind, so a client in the same process can reach this instance through
	 * LocalBinder.getService.
	 */
	private final IBinder binder = new LocalBinder();
	private PreviewTexture previewTextureHolder;
	private Camera camera = null;
	/**
	 * Read once in openCamera; later flash changes edit this object and push it with
	 * setParameters. It is null whenever camera is null.
	 */
	private Camera.Parameters parameters;

	/**
	 * Changes only after setParameters succeeds, and each change is mirrored to the "ledIsOn"
	 * preference.
	 */
	private boolean ledOn = false;
	/**
	 * True from the start of openCamera until the preview has been started, and reset early if the
	 * open fails.
	 */
	private boolean cameraInitializing = false;
	/**
	 * Set when turnLedOn arrives while initCamera is running; initCamera replays it once the
	 * preview has started.
	 */
	private boolean pendingTurnOn = false;
	
	/**
	 * Created in onCreate, so every method that touches it needs onCreate to have run first.
	 */
	private PowerManager.WakeLock wakeLock = null;
	
	// devices on which the camera preview is not started
	private static final String[] previewSkipDevices = { "mako" };
	/**
	 * Set in onCreate when Build.DEVICE exactly matches an entry of previewSkipDevices.
	 */
	private boolean skipPreview = false;
	
	/**
	 * Clears the flag before calling turnLedOn, so a deferred request is replayed at most once.
	 */
	private void turnOnIfPending() {
		if (pendingTurnOn) {
			pendingTurnOn = false;
			turnLedOn();
		}
	}
	
	public boolean isLedOn() {
		return ledOn;
	}

	/**
	 * Decides from the cached ledOn flag, not from the camera's current flash mode.
	 */
	public void toggleLed() {
		FlashlightLog.logDebug(TAG, "toggleLEDFlash()");
		if (isLedOn())
			turnLedOff();
		else
			turnLedOn();
	}

	/**
	 * Without an open camera nothing is lit, so it returns early and changes no state.
	 */
	public void turnLedOff() {
		FlashlightLog.logDebug(TAG, "setLEDFlashOff()");
		if (camera == null) {
			FlashlightLog.logDebug(TAG, "camera null, no need to turn the LED off");
			return;
		}
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		// The wake lock is released before the parameters are pushed, so it is released even when
		// the push below fails.
		if (wakeLock.isHeld()) {
			FlashlightLog.logDebug(TAG, "release wakeLock");
			wakeLock.release();
		} 
		try {
			camera.setParameters(parameters);
			ledOn = false;
			getSharedPreferences("CameraService", MODE_PRIVATE).edit().putBoolean("ledIsOn", ledOn).apply();
			// Paired with startSafetyAlarm in turnLedOn.
			WidgetProvider.stopSafetyAlarm(this);
		} catch (RuntimeException e) {
			// On failure ledOn keeps its old value and the error flag makes FlashlightActivity
			// show its dialog.
			FlashlightLog.logError(TAG, "setParameters failed");
			e.printStackTrace();
			getSharedPreferences("CameraService", MODE_PRIVATE).edit().putBoolean("cameraError", true).apply();
		}
	}

	public void turnLedOn() {
		FlashlightLog.logDebug(TAG, "setLEDFlashOn()");
		// A request during initialization is kept, not dropped; initCamera replays it once the
		// preview has started.
		if (cameraInitializing) {
			pendingTurnOn = true;
			return;
		}
		if (camera == null) {
			initCamera();
			// If opening failed, openCamera has already set "cameraError", so it just gives up.
			if (camera == null) {
				return;
			}
		}
		parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		if (wakeLock.isHeld() == false) {
			FlashlightLog.logDebug(TAG, "aquire wakeLock");
			wakeLock.acquire();
		}
		try {
			camera.setParameters(parameters);
			ledOn = true;
			getSharedPreferences("CameraService", MODE_PRIVATE).edit().putBoolean("ledIsOn", ledOn).apply();
			// A value of 0 or less starts no alarm; otherwise it is multiplied by 1000, so 300
			// becomes 300000.
			int safetyTimeout = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.prefKeySafetyTimeout), 0);
			if (safetyTimeout > 0) {
				WidgetProvider.startSafetyAlarm(this, safetyTimeout * 1000);
			}
		} catch (RuntimeException e) {
			// Undoes the acquire above, so a failed attempt leaves no wake lock held.
			if (wakeLock.isHeld()) {
				FlashlightLog.logDebug(TAG, "release wakeLock");
				wakeLock.release();
			}
			FlashlightLog.logError(TAG, "setParameters failed");
			e.printStackTrace();
			getSharedPreferences("CameraService", MODE_PRIVATE).edit().putBoolean("cameraError", true).apply();
		}
	}

	/**
	 * Start failures are recorded in "cameraError" instead of being thrown to the caller.
	 */
	public void startCameraPreview() {
		FlashlightLog.logDebug(TAG, "startCameraPreview");
		if (skipPreview) {
			FlashlightLog.logDebug(TAG, "do not start preview");
		} else if (camera != null) {
			try {
				camera.startPreview();
			} catch (RuntimeException e) {
				FlashlightLog.logError(TAG, "startPreview failed");
				e.printStackTrace();
				getSharedPreferences("CameraService", MODE_PRIVATE).edit().putBoolean("cameraError", true).apply();
			}
		}
	}

	public void stopCameraPreview() {
		FlashlightLog.logDebug(TAG, "stopCameraPreview");
		if (camera != null)
			camera.stopPreview();
	}

	/**
	 * Does nothing if a camera is already open. It clears "cameraError" first, so the flag
	 * reflects only this attempt.
	 */
	public void openCamera() {
		FlashlightLog.logDebug(TAG, "createCamera()");
		if (camera == null) {
			getSharedPreferences("CameraService", MODE_PRIVATE).edit().putBoolean("cameraError", false).apply();
			try {
				// Camera.open returns null on a device with no back-facing camera, which the
				// branch below handles.
				camera = Camera.open();
				if (camera == null) {
					FlashlightLog.logError(TAG, "camera is null");
					getSharedPreferences("CameraService", MODE_PRIVATE).edit().putBoolean("cameraError", true).apply();
				} else {
					parameters = camera.getParameters();
					// A focus mode the camera lacks would make this and every later setParameters fail.
					if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_INFINITY))
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
					// Pushing the focus mode here means a rejected parameter set fails inside this
					// try, before any flash change.
					camera.setParameters(parameters);
				}
			} catch (RuntimeException e) {
				FlashlightLog.logError(TAG, "RuntimeException");
				getSharedPreferences("CameraService", MODE_PRIVATE).edit().putBoolean("cameraError", true).apply();
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Does nothing when the camera is already open.
	 */
	public void initCamera() {
		FlashlightLog.logDebug(TAG, "initCamera()");
		
		if (camera == null) {
			cameraInitializing = true;
			openCamera();
			if (camera == null) {
				// Clearing the flag on failure keeps later turnLedOn calls from being deferred
				// with nothing left to replay them.
				cameraInitializing = false;
				return;
			}
			previewTextureHolder = new PreviewTexture();
			previewTextureHolder.initialize();
			
			// A failure here is flagged, but the preview start below is still attempted.
			try {
				camera.setPreviewTexture(previewTextureHolder.getSurfaceTexture());
			} catch (IOException e) {
				FlashlightLog.logError(TAG, "could not setPreviewTexture");
				e.printStackTrace();
				getSharedPreferences("CameraService", MODE_PRIVATE).edit().putBoolean("cameraError", true).apply();
			}
			
			startCameraPreview();
			cameraInitializing = false;
			// Runs only after cameraInitializing is false, so the replayed turnLedOn is not
			// deferred again.
			turnOnIfPending();
		}
	}
	
	/**
	 * The wake lock is checked again at the end to cover the case where no camera was open.
	 */
	protected void cleanUp() {
		FlashlightLog.logDebug(TAG, "cleanUp()");
		if (camera != null) {
			turnLedOff();
			stopCameraPreview();
			releaseCamera();
		}
		if (wakeLock.isHeld()) {
			FlashlightLog.logDebug(TAG, "release wakeLock");
			wakeLock.release();
		} 
	}
	
	/**
	 * Drops the parameters and the preview texture with the camera, so camera == null means all
	 * three are gone.
	 */
	public void releaseCamera() {
		FlashlightLog.logDebug(TAG, "releaseResources()");
		if (camera != null) {
			camera.release();
			camera = null;
			parameters = null;
			previewTextureHolder.release();
			previewTextureHolder = null;
			FlashlightLog.logWarning(TAG, "camera released");
		}
	}
	
	public class LocalBinder extends Binder {
		CameraService getService() {
			return CameraService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		FlashlightLog.logDebug(TAG, "onBind()");
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		FlashlightLog.logDebug(TAG, "onCreate()");
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
		
		skipPreview = false;
		FlashlightLog.logDebug(TAG, "running on device: " + Build.DEVICE);
		for (int i = 0; i < previewSkipDevices.length; i++) {
			if (Build.DEVICE.equals(previewSkipDevices[i])) {
				skipPreview = true;
				break;
			}
		}
		FlashlightLog.logDebug(TAG, "skipping preview: " + skipPreview);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		FlashlightLog.logDebug(TAG, "onDestroy()");
		cleanUp();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		FlashlightLog.logDebug(TAG, "onStart()");
		
		if (intent == null) {
			FlashlightLog.logDebug(TAG, "null intent");
			return;
		}
		
		if (intent.hasExtra("stopService")) {
			FlashlightLog.logDebug(TAG, "has extra stop service");
			// The "finish" broadcast closes FlashlightActivity only while it is paused.
			Intent finishIntent = new Intent("finish");
			sendBroadcast(finishIntent);
			stopSelf();
		} else {
			if (intent.hasExtra("initCamera")) {
				initCamera();
			}
			if (intent.hasExtra("turnOnLed")) {
				turnLedOn();
			}
			if (intent.hasExtra("toggleLed")) {
				FlashlightLog.logDebug(TAG, "has extra EXTRA_TOGGLE_LED");
				toggleLed();
			}
			if (intent.hasExtra("toggleLedClearWhenOn")) {
				FlashlightLog.logDebug(TAG, "has extra EXTRA_TOGGLE_LED_CLEAR_WHEN_ON");
				// When lit, the service stops itself rather than just turning the LED off;
				// onDestroy then runs cleanUp, which turns it off.
				if (ledOn) {
					Intent finishIntent = new Intent("finish");
					sendBroadcast(finishIntent);
					stopSelf();
				} else {
					turnLedOn();
				}
			}
		}
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		FlashlightLog.logDebug(TAG, "onUnBind()");
		// Returning false means onRebind is not called when a client binds again.
		return false;
	}
	
	
}
