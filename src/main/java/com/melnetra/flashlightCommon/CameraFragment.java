/*
 * Fragment that also acts as a ServiceConnection and relays its own destruction and a bound
 * service's connect and disconnect callbacks to its host activity through CameraFragmentListener.
 */
package com.melnetra.flashlightCommon;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class CameraFragment extends Fragment implements ServiceConnection {
	
	/**
	 * The host activity must implement this interface, because each callback below casts
	 * getActivity() to it and any other host throws ClassCastException.
	 */
	public interface CameraFragmentListener {
		public void onCameraFragmentDestroyed();
		public void onCameraServiceDisconnected(ComponentName name);
		public void onCameraServiceConnected(ComponentName name, IBinder service);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		FlashlightLog.logDebug("Flashlight_CameraFragment", "onDestroy()");
		
		((CameraFragmentListener) this.getActivity()).onCameraFragmentDestroyed();
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		FlashlightLog.logDebug("Flashlight_CameraFragment", "onServiceConnected()");
		
		((CameraFragmentListener) this.getActivity()).onCameraServiceConnected(name, service);
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name) {
		FlashlightLog.logDebug("Flashlight_CameraFragment", "onServiceDisconnected");
		
		((CameraFragmentListener) this.getActivity()).onCameraServiceDisconnected(name);
	}
}
