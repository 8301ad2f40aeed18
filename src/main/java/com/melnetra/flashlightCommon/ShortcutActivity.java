/*
 * Builds a launcher-shortcut result whose target is ShortcutCameraServiceStarter, with the app
 * icon and the label "Toggle LED", and finishes at once.
 */
package com.melnetra.flashlightCommon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melnetra.flashlight.R;

public class ShortcutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent shortcutIntent = new Intent(this, ShortcutCameraServiceStarter.class);
		
		Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
		
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Toggle LED");
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		
		// The caller gets the shortcut definition in this result intent.
		setResult(RESULT_OK, intent);
		finish();
	}

}
