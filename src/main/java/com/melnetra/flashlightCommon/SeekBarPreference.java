/*
 * Provides a dialog preference for picking a timeout in seconds from a fixed list of steps with a
 * seek bar. The seek bar's progress indexes timeoutValues, and each move updates the shown text
 * and the summary. The value is persisted as an int only on OK, while Cancel reloads the stored
 * one. formatTimeout turns seconds into minute and second text for both the dialog and the
 * summary.
 */
package com.melnetra.flashlightCommon;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnetra.flashlight.R;

public class SeekBarPreference extends DialogPreference {
	
	private static final String TAG = "Flashlight_SeekBarPreference";
	
	/**
	 * 24 ascending steps, indexed by seek bar progress 0 to 23; the value 0 is shown as the
	 * "never" text.
	 */
	private final static int[] timeoutValues = { 0, 1, 2, 3, 4, 5, 10, 15, 20, 25, 30, 45, 60, 120, 180, 240, 300, 600, 900, 1200, 1500, 1800, 2700, 3600 };
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		FlashlightLog.logDebug(TAG, "SeekBarPreference");
		setDialogLayoutResource(R.layout.seekbar_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		setDialogIcon(null);
	}
	
	/**
	 * -1 until onSetInitialValue loads or writes the real value.
	 */
	private int timeoutSeconds = -1;
	
	/**
	 * Splits the seconds into minutes and seconds and leaves out a zero part. For example, 90
	 * gives both parts, 120 gives only minutes and 0 gives the "never" text.
	 */
	private String formatTimeout(int timeout) {
		int minutes = timeout / 60;
		int seconds = timeout % 60;
		
		String minutesPart = getContext().getResources().getQuantityString(R.plurals.prefSafetyAlarmTimeout_numberOfMinutes, minutes, minutes);
		String secondsPart = getContext().getResources().getQuantityString(R.plurals.prefSafetyAlarmTimeout_numberOfSeconds, seconds, seconds);
		
		if (minutes > 0 && seconds > 0) {
			return getContext().getString(R.string.prefSafetyAlarmTimeout_MinutesAndSeconds, minutesPart, secondsPart);
		} else if (minutes > 0) {
			return minutesPart;
		} else if (seconds > 0) {
			return secondsPart;
		} else {
			return getContext().getString(R.string.prefSafetyAlarmTimeout_Never);
		}
	}
	
	private SeekBar seekBar = null;
	private TextView valueText = null;
	
	private void updateTimeoutFromSeekBar() {
		
		if (seekBar == null || valueText == null)
			return;
		
		int progress = seekBar.getProgress();
		// A progress outside the table falls back to step 0.
		if (progress < 0 || progress >= timeoutValues.length)
			progress = 0;
		
		timeoutSeconds = timeoutValues[progress];
		
		valueText.setText(formatTimeout(timeoutSeconds));
		
		// notifyChanged refreshes the summary while the dialog is still open.
		notifyChanged();
	}
	
	@Override
	public CharSequence getSummary() {
		// Any value of 0 or less, including the initial -1, shows the "never" summary.
		return (timeoutSeconds <= 0) ? getContext().getString(R.string.prefSafetyAlarmTimeoutSummary_Never) : getContext().getString(R.string.prefSafetyAlarmTimeoutSummary, formatTimeout(timeoutSeconds));
	}
	
	@Override
	protected void onBindDialogView(View view) {
		
		super.onBindDialogView(view);
		
		FlashlightLog.logDebug(TAG, "onBindDialogView");
		
		valueText = view.findViewById(R.id.textView);
		
		seekBar = view.findViewById(R.id.seekBar);
		
		seekBar.setMax(timeoutValues.length - 1);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateTimeoutFromSeekBar();
			}
			
		});

		// pick the largest step not above the current value
		int newProgress;
		// Worked case: 50 seconds meets 60 first at index 12, so progress 11 (45 seconds) is
		// chosen; 3600 or more selects the last index, 23.
		if (timeoutSeconds < timeoutValues[timeoutValues.length - 1]) {
			newProgress = 0;
			for (int i = 0; i < timeoutValues.length; ++i) {
				if (timeoutValues[i] > timeoutSeconds) {
					newProgress = i > 0 ? (i - 1) : 0;
					break;
				}
			}
		} else {
			newProgress = timeoutValues.length - 1;
		}
 
 		// Setting an unchanged progress does not call the listener, so the text is updated
 		// directly in that case.
 		if (newProgress != seekBar.getProgress()) {
			seekBar.setProgress(newProgress);
		} else {
			updateTimeoutFromSeekBar();
		}
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		
		FlashlightLog.logDebug(TAG, "onDialogClosed");
		
		if (positiveResult) {
			FlashlightLog.logDebug(TAG, "persist our value");
			// Only OK writes the value; timeoutSeconds already holds the last slider step.
			persistInt(timeoutSeconds);
		} else {
			// Cancel goes back to the stored value, which the slider has already replaced.
			timeoutSeconds = getPersistedInt(0);
			notifyChanged();
		}
		
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray attr, int index) {
		FlashlightLog.logDebug(TAG, "onGetDefaultValue");
		// Reads the XML default as an integer, falling back to 0 when none is given.
		return attr.getInteger(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		
		FlashlightLog.logDebug(TAG, "onSetInitialValue, restore: " + restoreValue);
		
		// Restoring loads the stored int; otherwise the XML default is taken and persisted at
		// once.
		if (restoreValue) {
			timeoutSeconds = getPersistedInt(0);
		} else {
			timeoutSeconds = (Integer) defaultValue;
			persistInt(timeoutSeconds);
		}
	}

}
