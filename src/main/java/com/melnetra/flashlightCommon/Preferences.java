/*
 * Inflates the settings hierarchy once, on creation. The framework then persists each edited value
 * itself, so this class holds no save logic.
 */
package com.melnetra.flashlightCommon;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.melnetra.flashlight.R;

/**
 * The settings screen. It shows R.xml.prefs, whose values land in the default shared preferences
 * that FlashlightActivity and CameraService read.
 */
public class Preferences extends PreferenceActivity {

	/**
	 * addPreferencesFromResource is deprecated on PreferenceActivity, and this annotation only
	 * silences that warning.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FlashlightLog.logDebug("Flashlight_Preferences", "onCreate()");
		addPreferencesFromResource(R.xml.prefs);
	}

}
