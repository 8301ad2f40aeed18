/*
 * Configuration screen shown when a widget is added. It takes the widget id from the launching
 * intent and presets RESULT_CANCELED, so the host drops the widget unless the user confirms. Each
 * checkbox enables or disables its dependent controls. On confirm, saveWidgetSettings writes the
 * choices to a preferences file for that widget id. It then renders the first widget view from the
 * current LED state with WidgetService.buildRemoteViews and returns RESULT_OK with the id. The
 * static key names are shared with WidgetService and WidgetProvider.
 */
package com.melnetra.flashlightCommon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnetra.flashlight.R;

public class WidgetConfiguration extends Activity {
	
	/**
	 * Each widget has its own preferences file, named prefsName, an underscore and the widget id,
	 * so widget 42 uses "Widget_Prefs_42". WidgetProvider.onDeleted clears the same file.
	 */
	static String prefsName = "Widget_Prefs";
	static String mimicLauncherShortcut = "MimicLauncherShortcut";
	static String mimicLauncherShortcutWhich = "MimicLauncherShortcutWhich";
	static String displayTextBelowWidget = "DisplayTextBelowWidget";
	static String displayTextBelowWidgetOn = "DisplayTextBelowWidgetOn";
	static String displayTextBelowWidgetOff = "DisplayTextBelowWidgetOff";
	static String adjustFontSize = "AdjustFontSize";
	static String adjustFontSizeValue = "AdjustFontSizeValue";
	
	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent carries no id extra.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Reads every control's current value, whether or not the checkbox that governs it is ticked.
	 * buildRemoteViews later reads the dependent values only when their flag is set.
	 */
	private void saveWidgetSettings() {
		// create sharedpreferences
		SharedPreferences.Editor editor = getSharedPreferences(prefsName + "_" + this.appWidgetId, MODE_PRIVATE).edit();
		
		// store values
		CheckBox mimicCheckbox = findViewById(R.id.wc_mimic_launcher_shortcut);
		editor.putBoolean(mimicLauncherShortcut, mimicCheckbox.isChecked());
		RadioGroup radioGroup = findViewById(R.id.wc_launcher_group);
		// Stores the checked radio button's view id, which buildRemoteViews compares with the
		// launcher ids. With nothing checked this is -1, and the default shortcut layout is used.
		editor.putInt(mimicLauncherShortcutWhich, radioGroup.getCheckedRadioButtonId());
		CheckBox displayTextBelowWidgetCheckbox = findViewById(R.id.wc_display_text_below_widget);
		editor.putBoolean(displayTextBelowWidget, displayTextBelowWidgetCheckbox.isChecked());
		EditText textLedOff = findViewById(R.id.wc_text_flashlight_off);
		editor.putString(displayTextBelowWidgetOff, textLedOff.getText().toString());
		EditText textLedOn = findViewById(R.id.wc_text_flashlight_on);
		editor.putString(displayTextBelowWidgetOn, textLedOn.getText().toString());
		CheckBox adjustFontSizeCheckbox = findViewById(R.id.wc_adjustFontSize);
		editor.putBoolean(adjustFontSize, adjustFontSizeCheckbox.isChecked());
		SeekBar adjustFontSizeSeekBar = findViewById(R.id.wc_fontSize);
		// The slider position is the font size in sp, so a progress of 18 renders the text at
		// 18sp.
		editor.putInt(adjustFontSizeValue, adjustFontSizeSeekBar.getProgress());
		
		// commit values
		// after commit, we need to update the widget
		editor.apply();
		
		// get widget manager
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		
		// get widget status
		SharedPreferences cameraPrefs = getSharedPreferences("CameraService", MODE_PRIVATE);
		// Reads the torch state stored under "CameraService" so the first render matches it, with
		// false when it was never written.
		boolean ledEnabled = cameraPrefs.getBoolean("ledIsOn", false);

		// check for widget location
		boolean isLockScreenWidget = false;
		// The host category option exists only from API 17, so on older versions the widget is
		// treated as a home screen widget. A missing category reads as -1, which is not keyguard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
			int widgetCategory = appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1);
			if (widgetCategory == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
				isLockScreenWidget = true;
			}
		}
		
		// build initial layout of widget
		RemoteViews views = WidgetService.buildRemoteViews(this, this.appWidgetId, ledEnabled, isLockScreenWidget);
		
		// update widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
		
		// 'return' new widget id
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.appWidgetId);
		// Replaces the RESULT_CANCELED set in onCreate, so the host keeps the widget.
		setResult(RESULT_OK, resultValue);
		
		// close configuration activity
		finish();
	}

	@SuppressLint("SetTextI18n")
	private void setFontSizeLabel(int progress) {
		TextView textView = findViewById(R.id.wc_fontSizeText);
		// A progress of 14 shows as "14sp".
		textView.setText(Integer.toString(progress) + "sp");
	}
	
	private void setLauncherOptionsEnabled(boolean enabled) {
		findViewById(R.id.wc_launcher_default).setEnabled(enabled);
		findViewById(R.id.wc_launcher_nova).setEnabled(enabled);
		findViewById(R.id.wc_launcher_holo).setEnabled(enabled);
		findViewById(R.id.wc_launcher_holo_hd).setEnabled(enabled);
		findViewById(R.id.wc_launcher_apex).setEnabled(enabled);
	}
	
	private void setDisplayTextOptionsEnabled(boolean enabled) {
		findViewById(R.id.wc_text_flashlight_on_label).setEnabled(enabled);
		findViewById(R.id.wc_text_flashlight_on).setEnabled(enabled);
		findViewById(R.id.wc_text_flashlight_off_label).setEnabled(enabled);
		findViewById(R.id.wc_text_flashlight_off).setEnabled(enabled);
	}
	
	private void setFontSizeOptionsEnabled(boolean enabled) {
		findViewById(R.id.wc_fontSize).setEnabled(enabled);
		findViewById(R.id.wc_fontSizeText).setEnabled(enabled);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set configuration layout
		setContentView(R.layout.widget_configuration);
		
		// disable all by default
		setLauncherOptionsEnabled(false);
		// These are enabled only by the checkbox listeners below, which fire when a box changes
		// state.
		setDisplayTextOptionsEnabled(false);
		setFontSizeOptionsEnabled(false);
		
		// get widget id
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		
		// default is RESULT_CANCELED
		// if activity is closed, widget can be deleted
		setResult(RESULT_CANCELED);
		
		// PREVENT: config activitiy has no valid appwidgetid -> destroy
		if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// Without a valid id there is no widget to configure, and the canceled result stays in
			// place.
			finish();
		}
		
		// check for Jelly Bean
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Font size controls are hidden before API 16, which matches buildRemoteViews: it
			// applies a stored size only on JELLY_BEAN or later.
			findViewById(R.id.wc_adjustFontSize).setVisibility(View.GONE);
			findViewById(R.id.wc_adjustFontSizeLayout).setVisibility(View.GONE);
		}
		
		// set checkchange listeners
		((CheckBox) findViewById(R.id.wc_mimic_launcher_shortcut)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setLauncherOptionsEnabled(isChecked);
			}
		});
		((CheckBox) findViewById(R.id.wc_display_text_below_widget)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setDisplayTextOptionsEnabled(isChecked);
			}
		});
		((CheckBox) findViewById(R.id.wc_adjustFontSize)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setFontSizeOptionsEnabled(isChecked);
			}
		});
		
		// cancel button
		findViewById(R.id.wc_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Leaves RESULT_CANCELED in place, so the host discards the new widget.
				finish();
			}
		});
		
		// ok button
		findViewById(R.id.wc_add_widget).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				saveWidgetSettings();
			}
		});
		
		// widget font size slider
		((SeekBar) findViewById(R.id.wc_fontSize)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				setFontSizeLabel(progress);
			}
		});
		// onProgressChanged fires only on change, so the label is set once here from the slider's
		// starting value.
		setFontSizeLabel(((SeekBar) findViewById(R.id.wc_fontSize)).getProgress());
	}
}
