/*
 * Edits the preset attached to one sensor: the sensor's name, the preset's name, high and low
 * alert thresholds with on/off switches, and a countdown timer. onCreate binds the views and reads
 * the sensor address from the intent. The screen is filled in onServiceReady, once the service can
 * supply the sensor, so preset is null before that. Switch and threshold edits change
 * sensor.preset in place and set changed, while timer edits go into the separate TimerState field
 * until confirm copies them in, saves the preset and rewrites the sensor's alerts. Other presets
 * can be chosen from PresetListActivity (request 303), and copies can be saved under a new name or
 * written over the stored preset.
 */
package hk.com.obmero.weather.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import widget.alert.picker.AlertPicker;
import widget.timer.picker.TimerPicker;

import com.michaelnovakjr.numberpicker.NumberPicker;

import app.database.NotificationAlert;
import app.database.Sensor;
import app.database.TemperatureDisplay;
import app.preset.Preset;
import app.preset.TimerState;
import app.ui.handler.BaseServiceActivity;
import app.ui.handler.CancelClickListener;
import app.ui.handler.PresetCallback;
import app.ui.handler.TimerPresetClickListener;

import hk.com.obmero.weather.R;

public class PresetSettingsActivity extends BaseServiceActivity {

	/**
	 * Zero-padded labels for the timer picker columns: hours from 00 to 99, and minutes and
	 * seconds from 00 to 59.
	 */
	public static final String[] hourStrings = new String[100];
	public static final String[] minuteStrings = new String[60];
	public static final String[] secondStrings = new String[60];
	static {
		for(int i = 0; i < 100; ++i) {
			String s = String.format("%02d", i);
			hourStrings[i] = s;
			// One loop fills all three arrays; minutes and seconds take only the first 60 values.
			if(i < 60) {
				minuteStrings[i] = s;
				secondStrings[i] = s;				
			}
		}
	}
	
	public TextView sensorNameView;
	public EditText presetNameEdit;
	public TextView highAlertValue;
	public TextView lowAlertValue;
	public TextView highAlertUnit;
	public TextView lowAlertUnit;
	public Switch highSwitch;
	public Switch lowSwitch;
	public TextView timerView;
	
	/**
	 * Read from the "address" intent extra in onCreate and used in onServiceReady to fetch the
	 * sensor.
	 */
	public String address;
	public Sensor sensor;
	public Preset preset;
	
	public int disabledColor;
	public int blackColor;
	
	/**
	 * Set by every edit; onBackPressed uses it to decide whether to ask before leaving, and
	 * confirm uses it in the timer-running check.
	 */
	public boolean changed = false;
	/**
	 * The duration being edited, kept apart from the preset until confirm assigns it to
	 * definedTimer.
	 */
	public TimerState timer = new TimerState();
	
	@Override
	public void onServiceReady() {
		// Needs the service, which is why the views are filled here and not in onCreate;
		// refreshViews also binds preset.
		sensor = service.getSensor(address);
		refreshViews();
		timer.setInitialSeconds(preset.definedTimer.remainingSeconds);
		timerView.setText(timer.formatTime());
	}

	public void confirm(View v) {
		// Later checks replace the message of earlier ones, so when both names are empty the user
		// sees only the preset-name message.
		boolean valid;
		String message;
		if (preset.isLowOn && preset.isHighOn && preset.lowValue >= preset.highValue) {
			message = getString(R.string.low_high_value_not_matched);
			valid = false;
		} else {
			message = "";
			valid = true;
		}

		// A timer change while the timer is running is saved anyway, with a warning, unless the
		// low/high values already fail
		boolean timerWarning;
		if (valid && preset.workingTimer.isRunning() && changed
				&& timer.remainingSeconds != preset.definedTimer.remainingSeconds) {
			message = getString(R.string.timer_running);
			valid = true;
			timerWarning = true;
		} else {
			timerWarning = false;
		}

		if (sensorNameView.getText().toString().trim().length() == 0) {
			message = getString(R.string.device_name_empty);
			valid = false;
		}
		if (presetNameEdit.getText().toString().trim().length() == 0) {
			message = getString(R.string.preset_name_empty);
			valid = false;
		}

		// The rename is sent before the validity check, so it happens even when the save is
		// rejected.
		service.renameSensor(sensor, (String) sensorNameView.getText());

		if (valid) {
			if (timerWarning) {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
			}
			// The edited TimerState becomes the preset's defined timer, and the working timer
			// restarts from the same number of seconds.
			preset.definedTimer = timer;
			preset.workingTimer.setInitialSeconds(timer.remainingSeconds);
			preset.name = presetNameEdit.getText().toString();
			preset.save();

			// Each alert of the sensor takes the high or the low setting according to alertWhenOver.
			// Thresholds are in Celsius, as the preset stores them.
			for (NotificationAlert alert : service.notifier.rulesByAddress.get(sensor.address)) {
				if (alert.alertWhenOver) {
					alert.setOn(preset.isHighOn);
					alert.notifyValue = (float) preset.highValue;
					alert.save();
					continue;
				}
				alert.setOn(preset.isLowOn);
				alert.notifyValue = (float) preset.lowValue;
				alert.save();
			}

			// Flags are refreshed after every alert has been saved, and only then does the screen
			// close.
			sensor.refreshAlertFlags();
			finish();
		} else {
			// On failure the screen stays open and the toast shows the last message set above.
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onBackPressed() {
		
		// Choosing yes discards edits by reloading the stored preset into sensor.preset when the
		// sensor has an id above 0, then closes; choosing no keeps the screen.
		if (changed) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (sensor.presetId > 0) {
						sensor.preset = Preset
								.loadById(sensor.presetId);
					}
					finish();
				}
			};
			new AlertDialog.Builder(this).setTitle(R.string.alert_title)
					.setMessage(R.string.changes_not_saved)
					.setPositiveButton(R.string.alert_yes, listener)
					.setNegativeButton(R.string.alert_no, null).show();
		} else {
			finish();
		}
	}
	
	public final void refreshViews() {
		// The sensor's own preset object is bound here, so every later edit changes it directly.
		preset = sensor.preset;
		sensorNameView.setText(sensor.alias);
		presetNameEdit.setText(preset.name);
		highAlertValue.setText(TemperatureDisplay.instance
				.formatTemp(preset.highValue));
		lowAlertValue.setText(TemperatureDisplay.instance.formatTemp(preset.lowValue));

		TextView[] tvs = new TextView[] { highAlertUnit, lowAlertUnit };
		String c = TemperatureDisplay.instance.unitSymbol();
		for (TextView tv : tvs) {
			tv.setText(c);
		}
		// On a later call, such as after a list pick, the listeners from the earlier call are
		// still attached and run if the checked state changes.
		highSwitch.setChecked(preset.isHighOn);
		highAlertValue.setTextColor(preset.isHighOn ? blackColor : disabledColor);
		lowSwitch.setChecked(preset.isLowOn);
		lowAlertValue.setTextColor(preset.isLowOn ? blackColor : disabledColor);
		
		highSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				preset.isHighOn = isChecked;
				highAlertValue.setTextColor(isChecked ? blackColor : disabledColor);
				// Recomputes the sensor's alert flags at once, before anything is saved.
				sensor.refreshAlertFlags();
				changed = true;
			}
		});
		
		lowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				preset.isLowOn = isChecked;
				lowAlertValue.setTextColor(isChecked ? blackColor : disabledColor);
				sensor.refreshAlertFlags();
				changed = true;
			}
		});
		
		
		highAlertValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker starts from the current stored high value; true marks the high
				// threshold.
				showNumberPicker(PresetSettingsActivity.this, (float) preset.highValue, highAlertValue,
						getString(R.string.high_temp_alert), true);
			}
		});

		lowAlertValue.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showNumberPicker(PresetSettingsActivity.this, (float) preset.lowValue, lowAlertValue,
						getString(R.string.low_temp_alert), false);
			}
		});

		timerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Splits the working timer's seconds into parts; for example, 3725 becomes 1 h, 2
				// min, 5 s. It holds the edited or loaded duration until confirm saves it.
				int seconds = timer.remainingSeconds;
				int hrs = seconds / 3600;
				int mins = (seconds % 3600) / 60;
				int secs = seconds % 3600 % 60;

				final TextView timerViewCaptured = timerView;

				TimerPicker timerPicker = new TimerPicker(PresetSettingsActivity.this);

				String [] seps = {getResources().getString(R.string.hour_separator)};

				// Columns 0, 2 and 4 hold hours, minutes and seconds, and 1 and 3 are separators,
				// which is why setValue uses indices 0, 2 and 4.
				timerPicker.addColumn(hourStrings, 2.0f, TimerPicker.PickerMode.Ranged);
				timerPicker.addColumn(seps, 1.0f, TimerPicker.PickerMode.None);
				timerPicker.addColumn(minuteStrings, 2.0f, TimerPicker.PickerMode.Ranged);
				timerPicker.addColumn(seps, 1.0f, TimerPicker.PickerMode.None);
				timerPicker.addColumn(secondStrings, 2.0f, TimerPicker.PickerMode.Ranged);

				timerPicker.setValue(0, hrs);
				timerPicker.setValue(2, mins);
				timerPicker.setValue(4, secs);


				String timerTitle = getString(R.string.timer_title_string);

				AlertDialog.Builder builder = new AlertDialog.Builder(PresetSettingsActivity.this);

				builder.setTitle(timerTitle)
						.setView(timerPicker)
						.setPositiveButton(R.string.alert_confirm,
								new TimerPresetClickListener(PresetSettingsActivity.this, timerPicker, timerViewCaptured))
						.setNegativeButton(R.string.cancel_string,
								new CancelClickListener(PresetSettingsActivity.this));

				DisplayMetrics dm = new DisplayMetrics();
				WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(dm);
				// The dialog is resized after show to full screen width and half the height; a
				// 1920-pixel-high screen gives 960.
				int levelheight = (dm.heightPixels / 2);
				int levelwidth = dm.widthPixels;


				builder.show().getWindow().setLayout(levelwidth, levelheight);

			}
		});
	}

	@Override
	public void setupActionBar() {
		getActionBar().hide();
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(R.layout.actionbar_preset_settings);
		getActionBar().show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preset_settings);
		
		// Only the address is kept here; the sensor itself is fetched when the service is ready.
		address = getIntent().getStringExtra("address");
		sensorNameView = (TextView) findViewById(R.id.sensor_name);
		presetNameEdit = (EditText) findViewById(R.id.presetName);
		highAlertValue = (TextView) findViewById(R.id.hightemp_high_alert_value);
		lowAlertValue = (TextView) findViewById(R.id.hightemp_low_alert_value);
		highAlertUnit = (TextView) findViewById(R.id.hightemp_high_alert_unit);
		lowAlertUnit = (TextView) findViewById(R.id.hightemp_low_alert_unit);
		timerView = (TextView)findViewById(R.id.hightemp_timer);
		highSwitch = (Switch)findViewById(R.id.hightemp_high_switch);
		lowSwitch = (Switch)findViewById(R.id.hightemp_low_switch);
		
		// Resolved once and reused by refreshViews and both switch listeners.
		disabledColor = getResources().getColor(R.color.theme_disabled_color);
		blackColor = getResources().getColor(android.R.color.black);
	}

	public static void showNumberPicker(PresetSettingsActivity context, float value, TextView tv, String title,
								  boolean isHigh) {

		// limits[0] is the lowest and limits[1] the highest value the picker offers.
		int [] limits = TemperatureDisplay.instance.tempRange();
		int rangeMin = limits[0];
		int rangeMax = limits[1];

		// The stored Celsius value is converted to the display unit and truncated by the int cast;
		// for example, 98.9 becomes 98.
		int initValue = (int) TemperatureDisplay.instance.fromCelsius(value);
		final AlertPicker alertPicker = new AlertPicker(context, -1,
				initValue, title, context.getText(R.string.alert_confirm),
				context.getText(R.string.cancel_string));

		
		NumberPicker picker = alertPicker.numberPicker;
		picker.e(rangeMin, rangeMax);
		picker.g();
		
		alertPicker.callback = new PresetCallback(context, tv, isHigh);
		alertPicker.show();
	}

	/**
	 * Shows the picked integer, converts it back to Celsius for the preset's high or low field,
	 * and marks the screen changed; nothing is stored until confirm.
	 */
	public static void setValueFromPicker(PresetSettingsActivity context, TextView tv, int value, boolean isHigh) {
		tv.setText(String.format("%d", value));
		float celsius = TemperatureDisplay.instance.toCelsius(value);

		if (isHigh) {
			context.preset.highValue = celsius;
		} else {
			context.preset.lowValue = celsius;
		}
		
		context.changed = true;
	}
	
	
	/**
	 * When the preset refers to a stored preset that still loads, the user chooses between
	 * overwrite and save-as; otherwise only a new name can be entered.
	 */
	public void onSaveAsClicked(View v) {
		if (preset.referencedId > 0) {
			Preset refPreset = Preset.loadById(preset.referencedId);
			if (refPreset != null) {
				showSavingChoicesAlert(v);
			} else {
				showPresetNameDialog();
			}
		} else {
			showPresetNameDialog();
		}

	}

	public void showSavingChoicesAlert(View v) {
		// The view is registered just before the menu is shown, and onCreateContextMenu fills it
		// from preset_save.
		registerForContextMenu(v);
		v.showContextMenu();
	}
	

	/**
	 * Changes only the displayed sensor name; the rename is sent in confirm, and blank names are
	 * refused with a toast.
	 */
	public void onChangeNameClicked(View v) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.list_dialog_title));
		
		final EditText nameEdit = new EditText(this);
		nameEdit.setText(sensor.alias);
		nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);

		builder.setPositiveButton(R.string.alert_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String alias = nameEdit.getText().toString();

						if (alias.trim().length() > 0) {

							sensorNameView.setText(nameEdit.getText().toString());
							changed = true;
						} else {
							Toast.makeText(getApplicationContext(),
									"Please enter sensor name",
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		builder.setNegativeButton(R.string.cancel_string,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.setView(nameEdit);
		nameEdit.setSelection(nameEdit.getText().length());
		// The keyboard is asked to appear as soon as the dialog opens.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		dialog.show();
	}

	/**
	 * Saves a new copy of the current preset under the entered name; the current preset only gets
	 * the name in its edit field and is not saved here.
	 */
	public void showPresetNameDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(
				R.string.preset_settings_enter_preset_name));

		final EditText nameEdit = new EditText(this);
		nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);

		builder.setPositiveButton(R.string.alert_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String name = nameEdit.getText().toString();
						if (name.trim().isEmpty()) {
							Toast.makeText(
									PresetSettingsActivity.this,
									getString(R.string.preset_name_empty),
									Toast.LENGTH_SHORT).show();
						} else {
							presetNameEdit.setText(name);

							Preset newPreset = new Preset();
							newPreset.copyFrom(preset);
							newPreset.name = name;
							newPreset.save();

						}
					}
				});

		builder.setNegativeButton(R.string.cancel_string,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.setView(nameEdit);
		nameEdit.setSelection(nameEdit.getText().length());
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Every context menu in this activity uses the overwrite/save-as menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.preset_save, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int id = item.getItemId();

		switch (id) {
		// Reached only after onSaveAsClicked found the referenced preset; its stored copy receives
		// the current values and is saved.
		case R.id.overwrite:
			
			Preset referencedPreset = Preset.loadById(preset.referencedId);
			referencedPreset.copyFrom(preset);
			referencedPreset.save();
			break;

		case R.id.saveAs:
			showPresetNameDialog();
			break;
		default:
			return super.onContextItemSelected(item);
		}

		return true;

	}

	
	/**
	 * Request code 303 must match the check in onActivityResult.
	 */
	public void onPresetListClicked(View v) {

		Intent intent = new Intent(this, PresetListActivity.class);
		startActivityForResult(intent, 303);
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 303
				&& resultCode == RESULT_OK) {

			// A missing extra gives -1, and only positive ids are loaded.
			long presetId = data.getLongExtra("presetidkey", -1L);
			if (presetId > 0) {

				Preset loadedPreset = Preset.loadById(presetId);
				// The loaded values are copied into the current preset object rather than
				// replacing it, so sensor.preset keeps the same object.
				preset.isHighOn = loadedPreset.isHighOn;
				preset.isLowOn = loadedPreset.isLowOn;
				preset.lowValue = loadedPreset.lowValue;
				preset.highValue = loadedPreset.highValue;
				preset.name = loadedPreset.name;
				preset.workingTimer.setInitialSeconds(loadedPreset.definedTimer.remainingSeconds);
				// The copy becomes an editable, temporary custom preset, whatever the type of the
				// one picked.
				preset.editable = true;
				preset.isTemp = true;
				preset.type = Preset.PresetType.UserCustomPresets;
				// referencedId is set only for editable presets, so overwrite targets only presets
				// from an editable source.
				if (loadedPreset.editable) {
					preset.referencedId = loadedPreset.presetId;
				}
				
				// A new TimerState replaces the edited one, so the timer view and a later confirm
				// use the loaded duration.
				timer = TimerState.ofSeconds(loadedPreset.definedTimer.remainingSeconds);
				refreshViews();
				timerView.setText(timer.formatTime());
				
				changed = true;
			}
		}
	}
}
