/*
 * Shows one sensor's current, minimum and maximum readings, its risk levels and its alert
 * thresholds, and lets the user edit those thresholds. onCreate binds the views, reads the sensor
 * address from the intent and puts both expandable sections in their collapsed state.
 * onServiceReady then loads the Sensor and its NotificationAlert rules from the service, wires the
 * switches and fills every field for the sensor's type. A broadcast receiver redraws the values
 * when sensor broadcasts arrive. Threshold edits go through showValuePicker and a ValueCallback,
 * which converts the value back to Celsius, checks min against max and saves the rule.
 */
package hk.com.obmero.weather.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

import util.codec.ByteCodec;
import util.StringUtils;

import app.database.NotificationAlert;
import app.database.Sensor;
import app.database.SensorData;
import app.database.TemperatureDisplay;
import app.dialog.DecimalPickerDialog;
import app.ui.handler.AppLocationPermissions;
import app.ui.handler.BaseServiceActivity;
import app.ui.handler.DetailLocationClickListener;
import app.ui.handler.DualStateToggleListener;
import app.ui.handler.ResetToggleListener;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;

/**
 * Views bound in onCreate are used by every later method. sensor and the eight rule fields stay
 * null until onServiceReady runs, and the handlers that read them dereference them directly, so
 * they depend on that order.
 */
public class DetailActivity extends BaseServiceActivity {

    /**
     * Key taken from the "address" intent extra. It is used to look up the sensor and its rules in
     * the service, to filter data broadcasts by their "macAddress" extra, and is passed on to
     * HistoryActivity.
     */
    public String address;
    public String sensorName;
    public TextView actionbarTitle;
    public TextView slotNameSensor1, slotNameSensor2;
    /**
     * maxAlertTemp and minAlertTemp, without a sensor suffix, show the outdoor thresholds of the
     * second slot.
     */
    public TextView maxAlertTempSensor1, minAlertTempSensor1, maxAlertTemp, minAlertTemp;
    public LinearLayout detailButtonSlot;
    public RelativeLayout colorBgDisplay1;
    public RelativeLayout humidSensor1Box, dataLabelBox, dataInfoBox;
    public TextView sensor1MenuText;
    public ImageView detailBtnArrow;
    public LinearLayout display1, display2, display3, display4;
    public ImageButton detailBtn1, detailBtn2, detailBtn3, detailBtn4;
    public ImageView infoImgSensor1Display1, infoImgSensor1Display2, infoImgSensor1Display3, infoImgSensor1Display4;
    public TextView infoTitleSensor1Display1, infoTitleSensor1Display2, infoTitleSensor1Display3, infoTitleSensor1Display4;
    public TextView infoContentSensor1Display1, infoContentSensor1Display2, infoContentSensor1Display3, infoContentSensor1Display4;
    public LinearLayout detailArrowsDisplay1, detailArrowsDisplay2, detailArrowsDisplay3, detailArrowsDisplay4;
    public View lineTop, lineSecond, lineThird;
    public RelativeLayout alertSensor1, alertSensor2;
    public View lineTopSensor2;
    public LinearLayout detailCellSensor2, detailCellHeadSensor1, detailCellHeadSensor2;
    public TextView outdoorTempValSensor1, maxOutdoorTemp, minOutdoorTemp;
    public TextView outdoorHumidValSensor2, maxOutdoorHumid, minOutdoorHumid;
    public TextView outdoorTempValSensor2, maxOutdoorTemp2, minOutdoorTemp2;
    public TextView heatIndexValue;
    public Switch maxTempSwitchSensor1, minTempSwitchSensor1;
    public Switch maxTempSwitch, minTempSwitch;
    public ToggleButton expandBtn1, expandBtn2;
    public ImageView alarmIconSensor1, alarmIconSensor2;
    public Switch moldSwitch, heatSwitch, wbgtSwitch;
    /**
     * True while the first section is expanded. showDetail1 to showDetail4 animate the arrow only
     * in that state and otherwise place it directly.
     */
    public boolean layoutExpanded = false;
    /**
     * Set only for sensor type 1, in onServiceReady. When it is true, showDetail1 to showDetail4
     * do nothing, and expandLayout1 keeps the detail rows hidden.
     */
    public boolean singleSensorMode;
    /**
     * Threshold values in the display unit, converted from the rules' Celsius values with
     * fromCelsius. The pickers open on them, and the labels show them.
     */
    public float maxTempAlertSensor1Value;
    public float minTempAlertSensor1Value;
    public float maxTempAlertSensor2Value;
    public float minTempAlertSensor2Value;
    public Sensor sensor;
    /**
     * Filled from the service's rule list for this address, one rule per type and direction. If a
     * later rule has the same kind, it replaces the earlier one. Each rule a sensor type uses must
     * be present, because the code reads these fields without checking for null.
     */
    public NotificationAlert indoorMaxRule, indoorMinRule;
    public NotificationAlert outdoorMaxRule, outdoorMinRule;
    public NotificationAlert heatRule, moldRule;
    public NotificationAlert wbgtMaxRule, wbgtMinRule;

    /**
     * Runs after every threshold switch change. It does nothing unless the sensor has alerts. If
     * the location permissions are held, it moves on to background location. If a rationale is
     * due, it calls onPermissionRationale. Otherwise it requests the permissions with request code
     * 0, which onRequestPermissionsResult handles.
     */
    public static void checkLocationPermission(DetailActivity activity){
        if(activity.sensor == null || !activity.sensor.hasAlerts) return;

        if(PermissionUtils.hasSelfPermissions(activity, AppLocationPermissions.locationPermissions)){
            activity.requestBackgroundLocation();
        }
        else if(PermissionUtils.shouldShowRequestPermissionRationale(activity, AppLocationPermissions.locationPermissions)) {
            activity.onPermissionRationale();
        } else {
            ActivityCompat.requestPermissions(activity, AppLocationPermissions.locationPermissions, 0);
        }
    }

    /**
     * Dialog shown when a minimum threshold would lie above its maximum. The confirm button has no
     * listener, so pressing it only closes the dialog.
     */
    public static void showMismatchAlert(DetailActivity activity){
        new AlertDialog.Builder(activity)
                .setTitle(R.string.alert_title)
                .setMessage(R.string.low_high_value_not_matched)
                .setPositiveButton(R.string.alert_confirm, null)
                .show();
    }

    /**
     * Click handler for the first section's toggle. An unchecked state means expand, because
     * onCreate starts the toggle checked while the section is collapsed. In single-sensor mode,
     * the lines, button slot and data boxes are hidden again in both branches. Expanding then
     * reveals only the alert row and the arrow.
     */
    public void expandLayout1(View view) {
        ToggleButton toggleButton1 = (ToggleButton) view;
        Boolean checked = toggleButton1.isChecked();
        if(!checked) {
            alertSensor1.setVisibility(View.VISIBLE);
            lineSecond.setVisibility(View.VISIBLE);
            lineThird.setVisibility(View.VISIBLE);
            detailButtonSlot.setVisibility(View.VISIBLE);
            detailBtnArrow.setVisibility(View.VISIBLE);
            // Overrides, for type 1, the visibility that was set just above.
            if(singleSensorMode){
                lineTop.setVisibility(View.GONE);
                lineSecond.setVisibility(View.GONE);
                lineThird.setVisibility(View.GONE);
                detailButtonSlot.setVisibility(View.GONE);
                dataInfoBox.setVisibility(View.GONE);
                dataLabelBox.setVisibility(View.GONE);
                minAlertTemp.setVisibility(View.GONE);
                humidSensor1Box.setVisibility(View.GONE);
                display1.setVisibility(View.GONE);
            }
            layoutExpanded = true;
            // Posted so that it runs after the current handler returns, when the slot that was
            // just made visible can report its width.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    float index =  sensor.lastViewedIndex;
                    // Places the arrow at the start of the quarter for the last viewed display.
                    // With index 2 on a 400 px slot, the offset is 2 / 4 * 400 = 200. Because
                    // index is a float, the division does not truncate to zero.
                    float offset = index / 4 * detailButtonSlot.getWidth();
                    detailBtnArrow.setTranslationX(offset);
                }
            },1);
        } else {
            alertSensor1.setVisibility(View.GONE);
            lineSecond.setVisibility(View.GONE);
            lineThird.setVisibility(View.GONE);
            detailButtonSlot.setVisibility(View.GONE);
            detailBtnArrow.setVisibility(View.GONE);
            layoutExpanded = false;
            if(singleSensorMode){
                lineTop.setVisibility(View.GONE);
                dataInfoBox.setVisibility(View.GONE);
                dataLabelBox.setVisibility(View.GONE);
                minAlertTemp.setVisibility(View.GONE);
                humidSensor1Box.setVisibility(View.GONE);
                display1.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Click handler for the outdoor section's toggle; unchecked means expanded. It resizes
     * detailCellSensor2 in density-independent units: 200 dp when expanded and 100 dp when
     * collapsed. The collapsed height matches the one onCreate sets.
     */
    public void expandLayout2(View view) {
        ToggleButton toggleButton2 = (ToggleButton) view;
        boolean checked = toggleButton2.isChecked();
        float scale = getResources().getDisplayMetrics().density;
        if(!checked) {
            alertSensor2.setVisibility(View.VISIBLE);
            lineTopSensor2.setVisibility(View.VISIBLE);
            // Converts dp to px with rounding. At density 2.75, 200 * 2.75 + 0.5 = 550.5, and the
            // cast gives 550.
            int bodyHeight = (int) (200 * scale + 0.5f);
            detailCellSensor2.getLayoutParams().height = bodyHeight;
        } else {
            alertSensor2.setVisibility(View.GONE);
            lineTopSensor2.setVisibility(View.INVISIBLE);
            int bodyHeight = (int) (100 * scale + 0.5f);
            detailCellSensor2.getLayoutParams().height = bodyHeight;
        }
    }

    /**
     * Runs once the service is available. The receiver is registered first, then the rules are
     * sorted into fields. Each switch gets its state before its listener, the views are chosen by
     * sensor type, and the saved display is reselected last.
     */
    @Override
    public void onServiceReady() {
        // Registered here and unregistered in onDestroy.
        broadcastManager.registerReceiver(sensorReceiver, AFService.buildOutOfRangeFilter());
        // Looked up by the address from the intent. All later code in this method dereferences it
        // directly.
        sensor = service.getSensor(address);
        // The address must have an entry in rulesByAddress, because the loop iterates it directly.
        // For indoor, outdoor and WBGT rules, alertWhenOver chooses the field: true for max, false
        // for min. Heat and mold each fill a single field.
        for(NotificationAlert alert : service.notifier.rulesByAddress.get(address)){
            if(alert.type == NotificationAlert.NotificationType.NotificationTypeIndoor){
                if(alert.alertWhenOver) indoorMaxRule = alert;
                else indoorMinRule = alert;
            } else if(alert.type == NotificationAlert.NotificationType.NotificationTypeOutdoor){
                if(alert.alertWhenOver) outdoorMaxRule = alert;
                else outdoorMinRule = alert;
            } else if(alert.type == NotificationAlert.NotificationType.NotificationTypeHeat){
                heatRule = alert;
            } else if(alert.type == NotificationAlert.NotificationType.NotificationTypeMold){
                moldRule = alert;
            } else if(alert.type == NotificationAlert.NotificationType.NotificationTypeWBGT) {
                if(alert.alertWhenOver) wbgtMaxRule = alert;
                else wbgtMinRule = alert;
            }
        }
        // Needs the sensor set above, because the method reads its alert flags.
        updateAlarmIcons();

        // sensor type 1 has only a temperature slot, 3 adds the detail displays, 7 adds an outdoor slot
        if(sensor.sensorType == 3 || sensor.sensorType == 7) {
            // The checked state is set before the listener is attached. These setChecked calls
            // therefore do not run the listeners, so nothing is saved and no permission is
            // requested during setup.
            maxTempSwitchSensor1.setChecked(indoorMaxRule.isOn);
            maxTempSwitchSensor1.setOnCheckedChangeListener(indoorMaxSwitchListener);
            minTempSwitchSensor1.setChecked(indoorMinRule.isOn);
            minTempSwitchSensor1.setOnCheckedChangeListener(indoorMinSwitchListener);
            heatSwitch.setChecked(heatRule.isOn);
            heatSwitch.setOnCheckedChangeListener(new ResetToggleListener(this, heatRule));
            moldSwitch.setChecked(moldRule.isOn);
            moldSwitch.setOnCheckedChangeListener(new ResetToggleListener(this, moldRule));
            // The single WBGT switch shows only the max rule's on state. Its listener is a
            // DualStateToggleListener built on this activity, not on a single rule.
            wbgtSwitch.setChecked(wbgtMaxRule.isOn);
            wbgtSwitch.setOnCheckedChangeListener(new DualStateToggleListener(this));
        }

        if(sensor.sensorType == 7) {
            maxTempSwitch.setChecked(outdoorMaxRule.isOn);
            maxTempSwitch.setOnCheckedChangeListener(outdoorMaxSwitchListener);
            minTempSwitch.setChecked(outdoorMinRule.isOn);
            minTempSwitch.setOnCheckedChangeListener(outdoorMinSwitchListener);
        }

        // Type 1 wires only the indoor max and min switches. The heat, mold and WBGT switches keep
        // whatever state the layout gives them.
        if(sensor.sensorType == 1) {
            maxTempSwitchSensor1.setChecked(indoorMaxRule.isOn);
            maxTempSwitchSensor1.setOnCheckedChangeListener(indoorMaxSwitchListener);
            minTempSwitchSensor1.setChecked(indoorMinRule.isOn);
            minTempSwitchSensor1.setOnCheckedChangeListener(indoorMinSwitchListener);
        }

        sensorName = sensor.alias;
        // Chooses the visible slots by type. detailCellHeadSensor1 and detailCellHeadSensor2 are
        // bound only here, so updateSensorDisplay must run after this. For types other than 1, 3
        // and 7, both stay null.
        switch(sensor.sensorType){
            case 7:
                detailCellHeadSensor2 = findViewById(R.id.detailCellHead_sensor2);
                // Type 7 shows the outdoor slot, labels it with the same alias as the first slot,
                // and then falls through to case 3.
                findViewById(R.id.outdoor_slot).setVisibility(View.VISIBLE);
                slotNameSensor2.setText(sensorName);
            case 3:
                detailCellHeadSensor1 = findViewById(R.id.detailCellHead_sensor1);
                findViewById(R.id.temp_slot).setVisibility(View.VISIBLE);
                slotNameSensor1.setText(sensorName);
                display1.setVisibility(View.VISIBLE);
                break;
            case 1:
                // Only this case sets singleSensorMode. The views hidden below are the same ones
                // expandLayout1 hides again for this mode.
                singleSensorMode = true;
                detailCellHeadSensor1 = findViewById(R.id.detailCellHead_sensor1);
                findViewById(R.id.temp_slot).setVisibility(View.VISIBLE);
                slotNameSensor1.setText(sensorName);
                dataInfoBox.setVisibility(View.GONE);
                dataLabelBox.setVisibility(View.GONE);
                minAlertTemp.setVisibility(View.GONE);
                humidSensor1Box.setVisibility(View.GONE);
                display1.setVisibility(View.GONE);
                lineTop.setVisibility(View.GONE);

        }
        actionbarTitle.setText(sensorName);

        TemperatureDisplay tempDisplay = TemperatureDisplay.instance;

        // The rules store Celsius. Each value is converted once to the display unit for its label
        // and for the picker default.
        maxTempAlertSensor1Value = tempDisplay.fromCelsius(indoorMaxRule.notifyValue);
        minTempAlertSensor1Value = tempDisplay.fromCelsius(indoorMinRule.notifyValue);
        maxAlertTempSensor1.setText(formatTemp(maxTempAlertSensor1Value));
        minAlertTempSensor1.setText(formatTemp(minTempAlertSensor1Value));

        // The outdoor thresholds are read only for type 7, the only type whose outdoor switches
        // are wired above.
        if(sensor.sensorType == 7) {
            maxTempAlertSensor2Value = tempDisplay.fromCelsius(outdoorMaxRule.notifyValue);
            minTempAlertSensor2Value = tempDisplay.fromCelsius(outdoorMinRule.notifyValue);
            maxAlertTemp.setText(formatTemp(maxTempAlertSensor2Value));
            minAlertTemp.setText(formatTemp(minTempAlertSensor2Value));
        }

        // The order matters. For stale data, updateSensorDisplay rewrites the text that
        // showSensorValues sets, so swapping the two calls would lose the outdated styling.
        showSensorValues(sensor);
        updateSensorDisplay(sensor);

        // refreshUi fetches the sensor from the service again and updates the risk displays.
        refreshUi();

        // Maps lastViewedIndex 1, 2 and 3 to the second, third and fourth buttons. Index 0 and any
        // other value fall back to the first button.
        ImageButton target = detailBtn1;
        switch(sensor.lastViewedIndex) {
            case 1:
                target = detailBtn2;
                 break;
            case 2:
                target = detailBtn3;
                 break;
            case 3:
                target = detailBtn4;
                 break;
            default:
                break;
        }
        final ImageButton target_fin = target;
        // performClick runs the chosen button's click handling as if it were tapped, 500 ms later,
        // so the saved display comes back into view.
        target.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        target_fin.performClick();
                    }
                },
                500);
    }

    /**
     * Replaces the default bar content with custom_actionbar. The bar is hidden while it is
     * reconfigured and shown again at the end. Of the right-side controls, only
     * actionbar_right_but3 and the placeholder stay visible.
     */
    @Override
    public void setupActionBar() {
        getActionBar().hide();
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        // set custom view
        getActionBar().setCustomView(R.layout.custom_actionbar);
        ((ImageView)findViewById(R.id.actionbar_right_but)).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.actionbar_right_but2)).setVisibility(View.GONE);
        ((FrameLayout) findViewById(R.id.frame_btn_compare)).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.actionbar_right_but3)).setVisibility(View.VISIBLE);
        findViewById(R.id.actionbar_placeholder).setVisibility(View.VISIBLE);
        getActionBar().show();
    }

    /**
     * Uses the default locale and one decimal place, so 23.46f becomes "23.5". In locales that use
     * a decimal comma, the separator is a comma.
     */
    public final String formatTemp(float temp) {
        return String.format("%.01f", temp);
    }


    /**
     * The first icon reflects hasOtherAlerts and the second reflects hasOutdoorAlert. The switch
     * listeners call sensor.refreshAlertFlags before this.
     */
    public final void updateAlarmIcons(){
        int resId = this.sensor.hasOtherAlerts ? R.drawable.status_alarm_on : R.drawable.status_alarm_off;
        alarmIconSensor1.setImageResource(resId);
        resId = this.sensor.hasOutdoorAlert ? R.drawable.status_alarm_on : R.drawable.status_alarm_off;
        alarmIconSensor2.setImageResource(resId);
    }

    /**
     * Builds a two-wheel picker: one wheel for whole numbers and one for tenths. For outdoor, the
     * range comes from tempRange(). Otherwise it is -10 to 50 °C converted to the display unit. It
     * throws IllegalArgumentException when the range is inverted or defaultVal lies outside it.
     * The callback runs only when OK is pressed.
     */
    public final void showValuePicker(final float defaultVal, String title, final boolean outDoor,
                                 final ValueCallback callback) {
        final DecimalPickerDialog picker = new DecimalPickerDialog(this);

        int[] temperatureRange;

        if(outDoor) {
            temperatureRange = TemperatureDisplay.instance.tempRange();
        } else {
            TemperatureDisplay display = TemperatureDisplay.instance;
            // The casts truncate toward zero. With a Fahrenheit display, -10 °C is 14.0 and 50 °C
            // is 122.0, so the range is 14 to 122.
            temperatureRange = new int[] {
                    (int) display.fromCelsius(-10.0f),
                    (int) display.fromCelsius(50.0f)
            };
        }

        // Both ends come from an int array, so they are whole numbers even though they are held as
        // floats.
        float minTempVal = temperatureRange[0];
        float maxTempVal = temperatureRange[1];

        if (minTempVal > maxTempVal){
            throw new IllegalArgumentException("min > max");
        }
        if(defaultVal < minTempVal || defaultVal > maxTempVal){
            throw new IllegalArgumentException("defaultVal out of range");
        }

        // create integer picker
        picker.offset = (int)minTempVal;
        // Wheel positions run from 0 to max - min, and offset maps them back to values. For a
        // range of -10 to 50, the wheel has 61 positions, position 0 is -10 and position 60 is 50.
        picker.integerPicker.setMaxValue((int)maxTempVal-(int)minTempVal);
        picker.integerPicker.setMinValue(0);
        // One label per wheel position, so the array length is maxValue + 1, and label i - offset
        // holds the integer i. For -10 to 50, index 0 holds "-10" and index 60 holds "50".
        String[] tempValues = new String[(int)maxTempVal-picker.offset+1];
        for (int i = picker.offset; i<(int)maxTempVal+1; i++) {
            tempValues[i-picker.offset] = String.valueOf(i);
        }
        picker.integerPicker.setDisplayedValues(tempValues);



        // maxBound and minBound are the tenths digits of the range ends, taken as absolute values.
        // A range end of 50.7 would give 7. Because the ends here are whole numbers, both bounds
        // come out as 0.
        picker.maxBound = Math.round(Math.abs(((maxTempVal-(int)maxTempVal)*10)));
        picker.minBound = Math.round(Math.abs(((minTempVal-(int)minTempVal)*10)));
        picker.decimalPicker.setMaxValue(9);
        picker.decimalPicker.setMinValue(0);

        // configure initial values
        int intial_integer = (int)defaultVal-picker.offset;
        // Tenths digit of the default, taken as an absolute value. The integer part truncates
        // toward zero, so -3.4 becomes integer -3 and tenths 4, which matches how the OK handler
        // rebuilds negative values.
        int initial_decimal = Math.round(Math.abs((defaultVal-(int)defaultVal)*10));
        // When the default sits on the lowest integer, the tenths wheel is limited to start at
        // minBound. When it sits on the highest integer, the wheel is limited to end at maxBound.
        // With whole-number ends, a default at the top of the range gets a tenths wheel of 0 only.
        if (intial_integer + picker.offset == minTempVal) {
            picker.decimalPicker.setMinValue(picker.minBound);
            picker.wrapped = true;
        }

        if (intial_integer + picker.offset == maxTempVal) {
            picker.decimalPicker.setMaxValue(picker.maxBound);
            picker.wrapped = true;
        }

        picker.integerPicker.setValue(intial_integer);
        picker.decimalPicker.setValue(initial_decimal);


        picker.setTitle(title);
        picker.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                picker.integerPicker.clearFocus();
                picker.decimalPicker.clearFocus();

                // Rebuilds the value from the wheel position plus offset. The tenths are
                // subtracted when that integer is negative and added otherwise. Integer -3 with
                // tenths 4 gives -3.4, and 12 with tenths 5 gives 12.5.
                int pickedIntVal = picker.integerPicker.getValue()+picker.offset;
                float pickedVal;
                if (pickedIntVal < 0) {
                    pickedVal = pickedIntVal - (((float) picker.decimalPicker.getValue())/10);
                } else {
                    pickedVal = pickedIntVal + (((float) picker.decimalPicker.getValue())/10);
                }
                // The callback receives the value in the display unit. Each editor converts it
                // with toCelsius itself.
                callback.onValueSelected(pickedVal);
            }
        });
        // Cancel only closes the dialog. The callback is not called, so the threshold stays
        // unchanged.
        picker.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        picker.show();
    }

    /**
     * Binds all views and reads the address extra. It also puts both sections in their collapsed
     * state: the toggles start checked, which expandLayout1 and expandLayout2 treat as collapsed.
     * Sensor values and rules are not touched here; that waits for onServiceReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        address = getIntent().getStringExtra("address");
        actionbarTitle = findViewById(R.id.actionbar_title);
        slotNameSensor1 = findViewById(R.id.slot_name_sensor1);
        slotNameSensor2 = findViewById(R.id.slot_name_sensor2);
        maxAlertTempSensor1 = findViewById(R.id.max_alert_temp_sensor1);
        minAlertTempSensor1 = findViewById(R.id.min_alert_temp_sensor1);
        maxAlertTemp = findViewById(R.id.max_alert_temp);
        minAlertTemp = findViewById(R.id.min_alert_temp);
        detailButtonSlot = findViewById(R.id.slot_detail_button);
        colorBgDisplay1 = findViewById(R.id.color_bg_display1);
        humidSensor1Box = findViewById(R.id.humid_sensor1);
        dataLabelBox = findViewById(R.id.data_label_box);
        dataInfoBox = findViewById(R.id.data_info_box);
        sensor1MenuText = findViewById(R.id.sensor1_menu_text);
        detailBtnArrow = findViewById(R.id.detail_btn_arrow);
        display1 = findViewById(R.id.display1);
        display2 = findViewById(R.id.display2);
        display3 = findViewById(R.id.display3);
        display4 = findViewById(R.id.display4);
        detailBtn1 = findViewById(R.id.detail_btn1);
        detailBtn2 = findViewById(R.id.detail_btn2);
        detailBtn3 = findViewById(R.id.detail_btn3);
        detailBtn4 = findViewById(R.id.detail_btn4);
        infoImgSensor1Display1 = findViewById(R.id.info_img_sensor1_display1);
        infoImgSensor1Display2 = findViewById(R.id.info_img_sensor1_display2);
        infoImgSensor1Display3 = findViewById(R.id.info_img_sensor1_display3);
        infoImgSensor1Display4 = findViewById(R.id.info_img_sensor1_display4);
        infoTitleSensor1Display1 =  findViewById(R.id.info_title_sensor1_display1);
        infoTitleSensor1Display2 =  findViewById(R.id.info_title_sensor1_display2);
        infoTitleSensor1Display3 =  findViewById(R.id.info_title_sensor1_display3);
        infoTitleSensor1Display4 = findViewById(R.id.info_title_sensor1_display4);
        infoContentSensor1Display1 = findViewById(R.id.info_content_sensor1_display1);
        infoContentSensor1Display2 = findViewById(R.id.info_content_sensor1_display2);
        infoContentSensor1Display3 = findViewById(R.id.info_content_sensor1_display3);
        infoContentSensor1Display4 = findViewById(R.id.info_content_sensor1_display4);
        detailArrowsDisplay1 = findViewById(R.id.detail_arrows_display1);
        detailArrowsDisplay2 = findViewById(R.id.detail_arrows_display2);
        detailArrowsDisplay3 = findViewById(R.id.detail_arrows_display3);
        detailArrowsDisplay4 = findViewById(R.id.detail_arrows_display4);
        lineTop = findViewById(R.id.line_top);
        lineSecond = findViewById(R.id.line_second);
        lineThird = findViewById(R.id.line_third);
        alertSensor1 = findViewById(R.id.alert_sensor1);
        alertSensor2 = findViewById(R.id.alert_sensor2);
        lineTopSensor2 = findViewById(R.id.line_top_sensor2);
        detailCellSensor2 = findViewById(R.id.detailCell_sensor2);
        outdoorTempValSensor1 = findViewById(R.id.outdoor_temp_val_sensor1);
        maxOutdoorTemp = findViewById(R.id.max_outdoor_temp);
        minOutdoorTemp = findViewById(R.id.min_outdoor_temp);
        outdoorHumidValSensor2 = findViewById(R.id.outdoor_humid_val_sensor2);
        maxOutdoorHumid = findViewById(R.id.max_outdoor_humid);
        minOutdoorHumid = findViewById(R.id.min_outdoor_humid);
        outdoorTempValSensor2 = findViewById(R.id.outdoor_temp_val_sensor2);
        maxOutdoorTemp2 = findViewById(R.id.max_outdoor_temp2);
        minOutdoorTemp2 = findViewById(R.id.min_outdoor_temp2);
        heatIndexValue = findViewById(R.id.info_sensor1_heat_index_value);
        maxTempSwitchSensor1 = findViewById(R.id.switch_max_temp_alert_sensor1);
        minTempSwitchSensor1 = findViewById(R.id.switch_min_temp_alert_sensor1);
        maxTempSwitch = findViewById(R.id.switch_max_temp_alert);
        minTempSwitch = findViewById(R.id.switch_min_temp_alert);
        alarmIconSensor1 = findViewById(R.id.slot_btn_alarm_sensor1);
        alarmIconSensor2 = findViewById(R.id.slot_btn_alarm_sensor2);
        heatSwitch = findViewById(R.id.switch_info_sensor1_display1);
        moldSwitch = findViewById(R.id.switch_info_sensor1_display2);
        wbgtSwitch = findViewById(R.id.switch_info_sensor1_display3);
        expandBtn1 = findViewById(R.id.expand_btn_1);
        expandBtn2 = findViewById(R.id.expand_btn_2);
        layoutExpanded = false;
        float scale;
        expandBtn1.setChecked(true);
        expandBtn2.setChecked(true);
        alertSensor1.setVisibility(View.GONE);
        lineSecond.setVisibility(View.GONE);
        lineThird.setVisibility(View.GONE);
        detailButtonSlot.setVisibility(View.GONE);
        detailBtnArrow.setVisibility(View.GONE);
        alertSensor2.setVisibility(View.GONE);
        lineTopSensor2.setVisibility(View.INVISIBLE);
        scale = getResources().getDisplayMetrics().density;
        // The same 100 dp collapsed height that expandLayout2 sets when it collapses the outdoor
        // section.
        int bodyHeight = (int) (100 * scale + 0.5f);
        detailCellSensor2.getLayoutParams().height = bodyHeight;

        // Update all the unit headers
        int[] unitTextViewIds = {
                R.id.info_sensor1_heat_index_unit, R.id.outdoor_temp_unit_sensor1, R.id.max_outdoor_temp_unit_sensor1,
                R.id.min_outdoor_temp_unit_sensor1, R.id.max_alert_temp_unit_sensor1, R.id.min_alert_temp_unit_sensor1,
                R.id.outdoor_temp_unit_sensor2, R.id.max_outdoor_temp_unit_sensor2, R.id.min_outdoor_temp_unit_sensor2,
                R.id.max_alert_temp_unit, R.id.min_alert_temp_unit
        };
        // Every label in the list gets the same symbol, read once from TemperatureDisplay when the
        // activity is created.
        String unitSymbol = TemperatureDisplay.instance.unitSymbol();
        for(int id : unitTextViewIds) {
            ((TextView)findViewById(id)).setText(unitSymbol);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.detail, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }

    /**
     * Edits the indoor max threshold using the indoor picker range. The picked value is converted
     * to Celsius and saved unless both indoor rules are on and the stored min is above it. For
     * example, with both rules on and a min of 18 °C, picking 15 °C shows the mismatch dialog and
     * keeps the old value.
     */
    public void set_maxTempAlert_sensor1(View view) {

        ValueCallback callback = new ValueCallback() {
            @Override
            public void onValueSelected(float value) {
                float newVal = TemperatureDisplay.instance.toCelsius(value);
                // The comparison uses Celsius values against the stored min rule, and a max equal
                // to the min is accepted.
                if (!indoorMaxRule.isOn || !indoorMinRule.isOn || (indoorMinRule.notifyValue <= newVal)) {
                    // The field keeps the display-unit value, so the next picker opens on it,
                    // while the rule stores Celsius.
                    maxTempAlertSensor1Value = value;
                    indoorMaxRule.notifyValue = newVal;
                    indoorMaxRule.save();
                    String temp = formatTemp(value);
                    maxAlertTempSensor1.setText(temp);
                } else {
                    showMismatchAlert(DetailActivity.this);
                }
            }
        };
        showValuePicker(maxTempAlertSensor1Value,
                getResources().getString(R.string.alert_max_temp),
                false,
                callback);
    }

    /**
     * The outdoor counterpart of the indoor max editor, checked against outdoorMinRule. The picker
     * uses the wider tempRange() only when the sensor is type 7.
     */
    public void set_maxTempAlert_sensor2(View view) {
        ValueCallback callback = new ValueCallback() {
            @Override
            public void onValueSelected(float value) {
                float newVal = TemperatureDisplay.instance.toCelsius(value);
                if (!outdoorMaxRule.isOn || !outdoorMinRule.isOn || (outdoorMinRule.notifyValue <= newVal)) {
                    maxTempAlertSensor2Value = value;
                    outdoorMaxRule.notifyValue = newVal;
                    outdoorMaxRule.save();
                    String temp = formatTemp(value);
                    maxAlertTemp.setText(temp);
                } else {
                    showMismatchAlert(DetailActivity.this);
                }
            }
        };
        showValuePicker(maxTempAlertSensor2Value,
                getResources().getString(R.string.alert_max_temp),
                (sensor.sensorType == 7),
                callback);
    }


    /**
     * Indoor min editor. The new value is rejected only when both rules are on and it lies
     * strictly above the stored max, so a min equal to the max is saved.
     */
    public void set_minTempAlert_sensor1(View view) {
        ValueCallback callback = new ValueCallback() {
            @Override
            public void onValueSelected(float value) {
                float newVal = TemperatureDisplay.instance.toCelsius(value);
                if (indoorMaxRule.isOn && indoorMinRule.isOn && (newVal > indoorMaxRule.notifyValue)) {
                    showMismatchAlert(DetailActivity.this);
                } else {
                    minTempAlertSensor1Value = value;
                    indoorMinRule.notifyValue = newVal;
                    indoorMinRule.save();
                    String temp = DetailActivity.this.formatTemp(value);
                    minAlertTempSensor1.setText(temp);
                }
            }
        };

        showValuePicker(minTempAlertSensor1Value,
                getResources().getString(R.string.alert_min_temp),
                false,
                callback);
    }

    /**
     * Outdoor min editor, with the same rule applied against outdoorMaxRule. The picker opens on
     * minTempAlertSensor2Value, the value minAlertTemp last showed.
     */
    public void set_minTempAlert_sensor2(View view) {

        ValueCallback callback = new ValueCallback() {
            @Override
            public void onValueSelected(float value) {
                float newVal = TemperatureDisplay.instance.toCelsius(value);
                if (outdoorMaxRule.isOn && outdoorMinRule.isOn && (newVal > outdoorMaxRule.notifyValue)) {
                    showMismatchAlert(DetailActivity.this);
                } else {
                    minTempAlertSensor2Value = value;

                    outdoorMinRule.notifyValue = newVal;
                    outdoorMinRule.save();

                    String temp = DetailActivity.this.formatTemp(value);
                    minAlertTemp.setText(temp);
                }
            }
        };
        showValuePicker(minTempAlertSensor2Value,
                getResources().getString(R.string.alert_min_temp),
                (sensor.sensorType == 7),
                callback);
    }



    /**
     * Shows display 1, hides the other three and moves the arrow to 0. It then saves
     * lastViewedIndex 0 on the sensor, so onServiceReady reselects this display next time. In
     * single-sensor mode it does nothing.
     */
    public void showDetail1(View view) {

        if (!singleSensorMode) {
            StringUtils.setText(this, R.string.detail_display_text1, sensor1MenuText);
            display1.setVisibility(View.VISIBLE);
            display2.setVisibility(View.GONE);
            display3.setVisibility(View.GONE);
            display4.setVisibility(View.GONE);

            // Animates over 300 ms only while the section is expanded. When collapsed, the arrow
            // is hidden, so it is moved directly.
            if(layoutExpanded) {
                ObjectAnimator ani = ObjectAnimator.ofFloat(detailBtnArrow, "translationX",
                        detailBtnArrow.getTranslationX(), 0);
                ani.setDuration(300);
                ani.start();
            } else detailBtnArrow.setTranslationX(0);
            sensor.lastViewedIndex = 0;
            sensor.save();
            refreshUi();
        }
    }

    /**
     * Same steps as showDetail1, for the second display, with lastViewedIndex 1.
     */
    public void showDetail2(View view) {
        if (!singleSensorMode) {
            StringUtils.setText(this, R.string.detail_display_text2, sensor1MenuText);
            display1.setVisibility(View.GONE);
            display2.setVisibility(View.VISIBLE);
            display3.setVisibility(View.GONE);
            display4.setVisibility(View.GONE);

            // Integer division on the slot width: a 400 px slot gives 200 - 100 = 100. That is the
            // same quarter mark expandLayout1 computes for index 1.
            float newBtnArrowTranslationX = (detailButtonSlot.getWidth() / 2) - (detailButtonSlot.getWidth() / 4);


            if (layoutExpanded) {
                ObjectAnimator ani = ObjectAnimator.ofFloat(detailBtnArrow, "translationX",
                        detailBtnArrow.getTranslationX(), newBtnArrowTranslationX);
                ani.setDuration(300);
                ani.start();
            } else detailBtnArrow.setTranslationX(newBtnArrowTranslationX);

            sensor.lastViewedIndex = 1;
            sensor.save();
            refreshUi();
        }
    }

    /**
     * Same steps as showDetail1, for the third display, with lastViewedIndex 2.
     */
    public void showDetail3(View view) {
        if (!singleSensorMode) {
            StringUtils.setText(this, R.string.detail_display_text3, sensor1MenuText);
            display1.setVisibility(View.GONE);
            display2.setVisibility(View.GONE);
            display3.setVisibility(View.VISIBLE);
            display4.setVisibility(View.GONE);

            // Two quarters of the width: a 400 px slot gives 100 * 3 - 100 = 200.
            float newBtnArrowTranslationX = ((detailButtonSlot.getWidth() / 4) * 3) - (detailButtonSlot.getWidth() / 4);
            if (layoutExpanded) {
                ObjectAnimator ani = ObjectAnimator.ofFloat(detailBtnArrow, "translationX",
                        detailBtnArrow.getTranslationX(), newBtnArrowTranslationX);
                ani.setDuration(300);
                ani.start();
            } else detailBtnArrow.setTranslationX(newBtnArrowTranslationX);

            sensor.lastViewedIndex = 2;
            sensor.save();
            refreshUi();
        }
    }

    /**
     * Same steps as showDetail1, for the fourth display, with lastViewedIndex 3.
     */
    public void showDetail4(View view) {
        if (!singleSensorMode) {
            StringUtils.setText(this, R.string.detail_display_text4, sensor1MenuText);
            display1.setVisibility(View.GONE);
            display2.setVisibility(View.GONE);
            display3.setVisibility(View.GONE);
            display4.setVisibility(View.VISIBLE);

            // Three quarters of the width: a 400 px slot gives 400 - 100 = 300, the start of the
            // last quarter.
            float newBtnArrowTranslationX = detailButtonSlot.getWidth() - (detailButtonSlot.getWidth() / 4);

            if (layoutExpanded) {
                ObjectAnimator ani = ObjectAnimator.ofFloat(detailBtnArrow, "translationX",
                        detailBtnArrow.getTranslationX(), newBtnArrowTranslationX);
                ani.setDuration(300);
                ani.start();
            } else detailBtnArrow.setTranslationX(newBtnArrowTranslationX);

            sensor.lastViewedIndex = 3;
            sensor.save();
            refreshUi();
        }
    }

    /**
     * Fills the current, min and max readings for the sensor's slots. The part from the decimal
     * point onward gets a separate text style, so in "23.5" the ".5" is styled. When no point is
     * found (index not positive), the text is set plainly. Null data shows "--" in every
     * field of the sensor's type.
     */
    public final void showSensorValues(Sensor sensor) {

        // Works on the sensor passed in, which the receiver may take from the service's sensors
        // map rather than from the field.
        SensorData data = sensor.data;
        if (data != null) {
            TemperatureDisplay tempDisplay = TemperatureDisplay.instance;
            SpannableString spannableString;
            TextAppearanceSpan span;
            String text;
            int decimalIndex;
            //update the sensor data
            switch(sensor.sensorType) {
                // Case 7 falls through into case 3 on purpose, so type 7 fills the outdoor fields
                // and then the temperature fields.
                case 7:
                    text = tempDisplay.formatTempDecimal(data.altMaxTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFont);
                        // The span runs from the point to the end of the text. In "-4.2" the point
                        // is at index 2, so characters 2 to 4 (".2") use SmallValFont.
                        spannableString.setSpan(span, decimalIndex, spannableString.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        maxOutdoorTemp2.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        maxOutdoorTemp2.setText(tempDisplay.formatTempDecimal(data.altMaxTemp));
                    }

                    text = tempDisplay.formatTempDecimal(data.altMinTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFont);
                        spannableString.setSpan(span, decimalIndex, spannableString.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        minOutdoorTemp2.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        minOutdoorTemp2.setText(tempDisplay.formatTempDecimal(data.altMinTemp));
                    }

                    text = tempDisplay.formatTempDecimal(data.altTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        // The current reading uses the large style for its fraction, while the max
                        // and min use the small style.
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.LargeValFont);
                        spannableString.setSpan(span, decimalIndex, spannableString.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        outdoorTempValSensor2.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        outdoorTempValSensor2.setText(tempDisplay.formatTempDecimal(data.altTemp));
                    }
                // The first slot's max, min and current temperatures, shared by types 3 and 7.
                case 3:
                    text = tempDisplay.formatTempDecimal(data.maxTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFont);
                        spannableString.setSpan(span, decimalIndex, spannableString.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        maxOutdoorTemp.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        maxOutdoorTemp.setText(text);
                    }

                    text = tempDisplay.formatTempDecimal(data.minTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFont);
                        spannableString.setSpan(span, decimalIndex, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        minOutdoorTemp.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        minOutdoorTemp.setText(text);
                    }

                    text = tempDisplay.formatTempDecimal(data.temperature);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.LargeValFont);
                        spannableString.setSpan(span, decimalIndex, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        outdoorTempValSensor1.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        outdoorTempValSensor1.setText(text);
                    }
                    break;
                // The same three temperature fields as case 3, with no humidity.
                case 1:
                    text = tempDisplay.formatTempDecimal(data.maxTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFont);
                        spannableString.setSpan(span, decimalIndex, spannableString.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        maxOutdoorTemp.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        maxOutdoorTemp.setText(text);
                    }

                    text = tempDisplay.formatTempDecimal(data.minTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFont);
                        spannableString.setSpan(span, decimalIndex, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        minOutdoorTemp.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        minOutdoorTemp.setText(text);
                    }

                    text = tempDisplay.formatTempDecimal(data.temperature);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.LargeValFont);
                        spannableString.setSpan(span, decimalIndex, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        outdoorTempValSensor1.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        outdoorTempValSensor1.setText(text);
                    }
                    break;
            }
            // Humidity uses formatTempInt, so it shows no decimals and gets no span. Type 7 falls
            // through to case 3, and type 1 shows no humidity.
            switch(sensor.sensorType) {
                case 7:
                case 3:
                    maxOutdoorHumid.setText(tempDisplay.formatTempInt(data.maxHumidity));
                    minOutdoorHumid.setText(tempDisplay.formatTempInt(data.minHumidity));
                    outdoorHumidValSensor2.setText(tempDisplay.formatTempInt(data.humidity));
            }


        } else {
            // Without data, each field the sensor type shows gets "--". Type 7 falls through into
            // case 3, and type 1 clears only its three temperatures.
            switch(sensor.sensorType) {
                case 7:
                    maxOutdoorTemp2.setText("--");
                    minOutdoorTemp2.setText("--");
                    outdoorTempValSensor2.setText("--");
                case 3:
                    maxOutdoorTemp.setText("--");
                    minOutdoorTemp.setText("--");
                    outdoorTempValSensor1.setText("--");

                    maxOutdoorHumid.setText("--");
                    minOutdoorHumid.setText("--");
                    outdoorHumidValSensor2.setText("--");

                    break;
                case 1:
                    maxOutdoorTemp.setText("--");
                    minOutdoorTemp.setText("--");
                    outdoorTempValSensor1.setText("--");
                    break;
            }
        }
    }



    /**
     * Opens HistoryActivity for the same sensor, passing the address under the same "address" key
     * this activity reads.
     */
    public void toGraph(View view) {
        Intent intent = new Intent(this, HistoryActivity.class);
        intent.putExtra("address", address);
        startActivity(intent);
    }

    /**
     * Sets the button icon, large image, title, text and marker position of each of the four
     * displays from one level each. Marker positions are fractions of colorBgDisplay1's width,
     * read when the method is called, so a width of 0 leaves only the fixed pixel offsets. A level
     * outside a switch's cases leaves that display unchanged.
     */
    public final void updateDetailIcons(int riskLevel, int humidityRiskLevel, int illnessRiskLevel, int comfortLevel){

        float colorBox1WidthForSensor = (float) colorBgDisplay1.getWidth();
        float newTranslationX;
        switch(riskLevel) {
            case 1:
                // 20 %
                detailBtn1.setBackgroundResource(R.drawable.heat_1);
                infoImgSensor1Display1.setBackgroundResource(R.drawable.big_heat_1);
                StringUtils.setText(this, R.string.detail_title1_2, infoTitleSensor1Display1);
                infoContentSensor1Display1.setText(getResources().getString(R.string.detail_content1_1));
                // Heat levels 1 to 4 step by fifths of the width plus 9 px. On a 500 px bar, level
                // 1 is 109 and level 4 is 409, while level 0 is exactly 0.
                newTranslationX = (colorBox1WidthForSensor / 5f) + 9;
                StringUtils.animate(detailArrowsDisplay1, "translationX", new float[]{detailArrowsDisplay1.getTranslationX(), newTranslationX}, 500);
                break;
            case 2:
                // 40 %
                detailBtn1.setBackgroundResource(R.drawable.heat_2);
                infoImgSensor1Display1.setBackgroundResource(R.drawable.big_heat_2);
                StringUtils.setText(this, R.string.detail_title1_3, infoTitleSensor1Display1);
                infoContentSensor1Display1.setText(getResources().getString(R.string.detail_content1_1));
                newTranslationX = ((2f * colorBox1WidthForSensor) / 5f) + 9;
                StringUtils.animate(detailArrowsDisplay1, "translationX", new float[]{detailArrowsDisplay1.getTranslationX(), newTranslationX}, 500);
                break;
            case 3:
                // 60 %
                detailBtn1.setBackgroundResource(R.drawable.heat_3);
                infoImgSensor1Display1.setBackgroundResource(R.drawable.big_heat_3);
                StringUtils.setText(this, R.string.detail_title1_4, infoTitleSensor1Display1);
                infoContentSensor1Display1.setText(getResources().getString(R.string.detail_content1_2));
                newTranslationX = ((3f * colorBox1WidthForSensor) / 5f) + 9;
                StringUtils.animate(detailArrowsDisplay1, "translationX", new float[]{detailArrowsDisplay1.getTranslationX(), newTranslationX}, 500);
                break;
            case 4:
                // 80 %
                detailBtn1.setBackgroundResource(R.drawable.heat_4);
                infoImgSensor1Display1.setBackgroundResource(R.drawable.big_heat_4);
                StringUtils.setText(this, R.string.detail_title1_5, infoTitleSensor1Display1);
                infoContentSensor1Display1.setText(getResources().getString(R.string.detail_content1_3));
                newTranslationX = ((4f * colorBox1WidthForSensor) / 5f) + 9;
                StringUtils.animate(detailArrowsDisplay1, "translationX", new float[]{detailArrowsDisplay1.getTranslationX(), newTranslationX}, 500);
                break;
            case 0:
                // 0 %
                detailBtn1.setBackgroundResource(R.drawable.heat_0);
                infoImgSensor1Display1.setBackgroundResource(R.drawable.big_heat_0);
                StringUtils.setText(this, R.string.detail_title1_1, infoTitleSensor1Display1);
                StringUtils.setText(this, R.string.detail_content1_1, infoContentSensor1Display1);
                newTranslationX = (0f * colorBox1WidthForSensor) / 5f;
                StringUtils.animate(detailArrowsDisplay1, "translationX", new float[]{detailArrowsDisplay1.getTranslationX(), newTranslationX}, 500);
                break;
            default:
                break;
        }

        // The mold, illness and comfort markers also measure colorBgDisplay1, so all four markers
        // scale with that one view's width.
        float colorBox2WidthForSensor = (float) colorBgDisplay1.getWidth();
        float newTranslationX2;
        switch(humidityRiskLevel) {
            case 1:
                // Mold level n uses drawable mole_(n+1), so level 0 shows mole_1.
                detailBtn2.setBackgroundResource(R.drawable.mole_2);
                infoImgSensor1Display2.setBackgroundResource(R.drawable.big_mole_2);
                StringUtils.setText(this, R.string.detail_title2_2, infoTitleSensor1Display2);
                infoContentSensor1Display2.setText(getResources().getString(R.string.detail_content2_1));
                // Mold levels step by quarters plus 6 px. On 400 px, level 1 is 200 - 100 + 6 =
                // 106, level 2 is 300 - 100 + 6 = 206, level 3 is 306, and level 0 is 0.
                newTranslationX2 = (colorBox2WidthForSensor / 2f) - ((1f * colorBox2WidthForSensor / 4f)) + 6;
                StringUtils.animate(detailArrowsDisplay2, "translationX", new float[]{detailArrowsDisplay2.getTranslationX(), newTranslationX2}, 500);
                break;
            case 2:
                detailBtn2.setBackgroundResource(R.drawable.mole_3);
                infoImgSensor1Display2.setBackgroundResource(R.drawable.big_mole_3);
                StringUtils.setText(this, R.string.detail_title2_3, infoTitleSensor1Display2);
                infoContentSensor1Display2.setText(getResources().getString(R.string.detail_content2_2));
                float progressLineWidth2 = (colorBox2WidthForSensor / 4f);
                newTranslationX2 = ((3f * progressLineWidth2) - ((1f * progressLineWidth2))) + 6;
                StringUtils.animate(detailArrowsDisplay2, "translationX", new float[]{detailArrowsDisplay2.getTranslationX(), newTranslationX2}, 500);
                break;
            case 3:
                detailBtn2.setBackgroundResource(R.drawable.mole_4);
                infoImgSensor1Display2.setBackgroundResource(R.drawable.big_mole_4);
                StringUtils.setText(this, R.string.detail_title2_4, infoTitleSensor1Display2);
                infoContentSensor1Display2.setText(getResources().getString(R.string.detail_content2_3));
                newTranslationX2 = ((3f * colorBox2WidthForSensor / 4f) + 6);
                StringUtils.animate(detailArrowsDisplay2, "translationX", new float[]{detailArrowsDisplay2.getTranslationX(), newTranslationX2}, 500);
                break;
            case 0:
                detailBtn2.setBackgroundResource(R.drawable.mole_1);
                infoImgSensor1Display2.setBackgroundResource(R.drawable.big_mole_1);
                StringUtils.setText(this, R.string.detail_title2_1, infoTitleSensor1Display2);
                StringUtils.setText(this, R.string.detail_content2_1, infoContentSensor1Display2);
                StringUtils.animate(detailArrowsDisplay2, "translationX", new float[]{detailArrowsDisplay2.getTranslationX(), 0}, 500);
                break;
            default:
                break;
        }

        float colorBox3WidthForSensor = (float) colorBgDisplay1.getWidth();
        float newTranslationX3;
        switch(illnessRiskLevel) {
            case 1:
                // Levels 0 and 1 put a big_wbgt drawable on the small button and stretch it by
                // 1.2. Every other case sets scaleX back to 1, so each case must set the scale
                // itself.
                detailBtn3.setBackgroundResource(R.drawable.big_wbgt_2);
                detailBtn3.setScaleX(1.2f);
                infoImgSensor1Display3.setBackgroundResource(R.drawable.big_wbgt_2);
                StringUtils.setText(this, R.string.detail_title3_2, infoTitleSensor1Display3);
                infoContentSensor1Display3.setText(getResources().getString(R.string.detail_content3_2));
                // Illness levels step by sevenths plus 6 px, so level n lands at n sevenths. On
                // 700 px, level 1 is 200 - 100 + 6 = 106 and level 6 is 606.
                float progressLineWidth = (colorBox3WidthForSensor / 7f);
                newTranslationX3 = ((2f * progressLineWidth) - ((1f * progressLineWidth))) + 6;
                StringUtils.animate(detailArrowsDisplay3, "translationX", new float[]{detailArrowsDisplay3.getTranslationX(), newTranslationX3}, 500);
                break;
            case 2:
                // From level 2 on, the small icon's number runs one behind the large image's:
                // wbgt_1 goes with big_wbgt_3.
                detailBtn3.setBackgroundResource(R.drawable.wbgt_1);
                detailBtn3.setScaleX(1);
                infoImgSensor1Display3.setBackgroundResource(R.drawable.big_wbgt_3);
                StringUtils.setText(this, R.string.detail_title3_3, infoTitleSensor1Display3);
                infoContentSensor1Display3.setText(getResources().getString(R.string.detail_content3_3));
                float progressLineWidth1 = (colorBox3WidthForSensor / 7f);
                newTranslationX3 = ((3f * progressLineWidth1) - ((1f * progressLineWidth1))) + 6;
                StringUtils.animate(detailArrowsDisplay3, "translationX", new float[]{detailArrowsDisplay3.getTranslationX(), newTranslationX3}, 500);
                break;
            case 3:
                detailBtn3.setBackgroundResource(R.drawable.wbgt_2);
                detailBtn3.setScaleX(1);
                infoImgSensor1Display3.setBackgroundResource(R.drawable.big_wbgt_4);
                StringUtils.setText(this, R.string.detail_title3_4, infoTitleSensor1Display3);
                infoContentSensor1Display3.setText(getResources().getString(R.string.detail_content3_3));
                float progressLineWidth2b = (colorBox3WidthForSensor / 7f);
                newTranslationX3 = ((4f * progressLineWidth2b) - ((1f * progressLineWidth2b))) + 6;
                StringUtils.animate(detailArrowsDisplay3, "translationX", new float[]{detailArrowsDisplay3.getTranslationX(), newTranslationX3}, 500);
                break;
            case 4:
                detailBtn3.setBackgroundResource(R.drawable.wbgt_3);
                detailBtn3.setScaleX(1);
                infoImgSensor1Display3.setBackgroundResource(R.drawable.big_wbgt_5);
                StringUtils.setText(this, R.string.detail_title3_5, infoTitleSensor1Display3);
                infoContentSensor1Display3.setText(getResources().getString(R.string.detail_content3_3));
                float progressLineWidth3 = (colorBox3WidthForSensor / 7f);
                newTranslationX3 = ((5f * progressLineWidth3) - ((1f * progressLineWidth3))) + 6;
                StringUtils.animate(detailArrowsDisplay3, "translationX", new float[]{detailArrowsDisplay3.getTranslationX(), newTranslationX3}, 500);
                break;
            case 5:
                detailBtn3.setBackgroundResource(R.drawable.wbgt_4);
                detailBtn3.setScaleX(1);
                infoImgSensor1Display3.setBackgroundResource(R.drawable.big_wbgt_6);
                StringUtils.setText(this, R.string.detail_title3_6, infoTitleSensor1Display3);
                infoContentSensor1Display3.setText(getResources().getString(R.string.detail_content3_4));
                float progressLineWidth4 = (colorBox3WidthForSensor / 7f);
                newTranslationX3 = ((6f * progressLineWidth4) - ((1f * progressLineWidth4))) + 6;
                StringUtils.animate(detailArrowsDisplay3, "translationX", new float[]{detailArrowsDisplay3.getTranslationX(), newTranslationX3}, 500);
                break;
            case 6:
                detailBtn3.setBackgroundResource(R.drawable.wbgt_5);
                detailBtn3.setScaleX(1);
                infoImgSensor1Display3.setBackgroundResource(R.drawable.big_wbgt_7);
                StringUtils.setText(this, R.string.detail_title3_7, infoTitleSensor1Display3);
                infoContentSensor1Display3.setText(getResources().getString(R.string.detail_content3_5));
                float progressLineWidth5 = (colorBox3WidthForSensor / 7f);
                newTranslationX3 = ((7f * progressLineWidth5) - ((1f * progressLineWidth5))) + 6;
                StringUtils.animate(detailArrowsDisplay3, "translationX", new float[]{detailArrowsDisplay3.getTranslationX(), newTranslationX3}, 500);
                break;
            case 0:
                detailBtn3.setBackgroundResource(R.drawable.big_wbgt_1);
                detailBtn3.setScaleX(1.2f);
                infoImgSensor1Display3.setBackgroundResource(R.drawable.big_wbgt_1);
                StringUtils.setText(this, R.string.detail_title3_1, infoTitleSensor1Display3);
                StringUtils.setText(this, R.string.detail_content3_1, infoContentSensor1Display3);
                StringUtils.animate(detailArrowsDisplay3, "translationX", new float[]{detailArrowsDisplay3.getTranslationX(), 0}, 500);
                break;
            default:
                break;
        }

        float colorBox4WidthForSensor = (float) colorBgDisplay1.getWidth();
        // Comfort levels step by fifths plus 9 px. On 500 px, level 1 is 109, level 3 is 400 - 100
        // + 9 = 309, and level 4 is 500 - 100 + 9 = 409.
        float comfortStep = colorBox4WidthForSensor / 5f;
        float newTranslationX4;
        switch(comfortLevel) {
            case 1:
                // 20 %
                detailBtn4.setBackgroundResource(R.drawable.comfort_2);
                infoImgSensor1Display4.setBackgroundResource(R.drawable.big_comfort_2);
                StringUtils.setText(this, R.string.detail_title4_2, infoTitleSensor1Display4);
                infoContentSensor1Display4.setText(getResources().getString(R.string.detail_content4_1));
                newTranslationX4 = ((2f * comfortStep) - comfortStep) + 9;
                StringUtils.animate(detailArrowsDisplay4, "translationX", new float[]{detailArrowsDisplay4.getTranslationX(), newTranslationX4}, 500);
                break;
            case 2:
                // 40 %
                detailBtn4.setBackgroundResource(R.drawable.comfort_3);
                infoImgSensor1Display4.setBackgroundResource(R.drawable.big_comfort_3);
                StringUtils.setText(this, R.string.detail_title4_3, infoTitleSensor1Display4);
                infoContentSensor1Display4.setText(getResources().getString(R.string.detail_content4_1));
                newTranslationX4 = ((3f * comfortStep) - comfortStep) + 9;
                StringUtils.animate(detailArrowsDisplay4, "translationX", new float[]{detailArrowsDisplay4.getTranslationX(), newTranslationX4}, 500);
                break;
            case 3:
                // 60 %
                detailBtn4.setBackgroundResource(R.drawable.comfort_4);
                infoImgSensor1Display4.setBackgroundResource(R.drawable.big_comfort_4);
                StringUtils.setText(this, R.string.detail_title4_4, infoTitleSensor1Display4);
                infoContentSensor1Display4.setText(getResources().getString(R.string.detail_content4_1));
                newTranslationX4 = ((4f * comfortStep) - comfortStep) + 9;
                StringUtils.animate(detailArrowsDisplay4, "translationX", new float[]{detailArrowsDisplay4.getTranslationX(), newTranslationX4}, 500);
                break;
            case 4:
                // 80 %
                detailBtn4.setBackgroundResource(R.drawable.comfort_5);
                infoImgSensor1Display4.setBackgroundResource(R.drawable.big_comfort_5);
                StringUtils.setText(this, R.string.detail_title4_5, infoTitleSensor1Display4);
                infoContentSensor1Display4.setText(getResources().getString(R.string.detail_content4_1));
                newTranslationX4 = colorBox4WidthForSensor - (colorBox4WidthForSensor / 5f) + 9;
                StringUtils.animate(detailArrowsDisplay4, "translationX", new float[]{detailArrowsDisplay4.getTranslationX(), newTranslationX4}, 500);
                break;
            case 0:
                // 0 %
                detailBtn4.setBackgroundResource(R.drawable.comfort_1);
                infoImgSensor1Display4.setBackgroundResource(R.drawable.big_comfort_1);
                StringUtils.setText(this, R.string.detail_title4_1, infoTitleSensor1Display4);
                StringUtils.setText(this, R.string.detail_content4_1, infoContentSensor1Display4);
                newTranslationX4 = (0f * colorBox4WidthForSensor) / 5f;
                StringUtils.animate(detailArrowsDisplay4, "translationX", new float[]{detailArrowsDisplay4.getTranslationX(), newTranslationX4}, 500);
                break;
            default:
                break;
        }
    }

    /**
     * Fetches the sensor from the service by address, replaces the field with it, and updates the
     * risk displays and heat index for every type except 1. Each data enum's ordinal is the level
     * passed to updateDetailIcons, so reordering those enum constants changes which icons show.
     */
    public final void refreshUi() {
        this.sensor = this.service.getSensor(this.address);
        int type = sensor.sensorType;
        if(this.sensor.data != null) {
            if (type != 1) {
                this.updateDetailIcons(this.sensor.data.riskLevel.ordinal(),
                        this.sensor.data.humidityRisk.ordinal(),
                        this.sensor.data.illnessRisk.ordinal(),
                        this.sensor.data.comfort.ordinal());
                // A value of -999 means no heat index and shows "--". Otherwise the view is made
                // visible and the converted value is formatted: 95 gives (95 - 32) * 5 / 9 = 35.
                if(this.sensor.data.heatIndex == -999) {
                    heatIndexValue.setText("--");
                } else {
                    heatIndexValue.setVisibility(View.VISIBLE);
                    float heatIndex = (float) this.sensor.data.heatIndex;
                    // the heat index is converted from Fahrenheit to Celsius before formatting
                    heatIndexValue.setText(TemperatureDisplay.instance.formatTemp(
                            heatIndex != -999 ? (heatIndex - 32) * 5 / 9 : heatIndex));
                }
            }
        }
        // Without data, a non-type-1 sensor still gets fixed placeholder levels (0, 0, 2,
        // 2), so the detail rows are never left blank.
        if(this.sensor.data == null && type != 1) {
            this.updateDetailIcons(0, 0, 2, 2);
        }
    }


    /**
     * Runs on every change to the indoor max switch. If the min rule is on and its value is above
     * the max, the dialog shows and setChecked(false) runs this listener again. Otherwise the on
     * state is saved with didFire cleared, and the icons are updated. The permission check runs in
     * both paths.
     */
    public CompoundButton.OnCheckedChangeListener indoorMaxSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(indoorMinRule.isOn && (indoorMinRule.notifyValue > indoorMaxRule.notifyValue)){
                showMismatchAlert(DetailActivity.this);
                buttonView.setChecked(false);
            } else {
                indoorMaxRule.isOn = isChecked;
                indoorMaxRule.didFire = false;
                if(!isChecked) indoorMaxRule.didFire = false;
                indoorMaxRule.save();
                // Called before updateAlarmIcons, which reads the sensor's alert flags.
                sensor.refreshAlertFlags();
                updateAlarmIcons();
            }
            // Runs whatever the outcome, and returns at once when the sensor has no alerts.
            checkLocationPermission(DetailActivity.this);
        }
    };

    /**
     * Indoor min counterpart. The mismatch check applies only when the switch is turned on while
     * the max rule is on, so turning it off always saves. The comparison uses the stored Celsius
     * values, so a min of 25 with a max of 20 is rejected.
     */
    public CompoundButton.OnCheckedChangeListener indoorMinSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if(isChecked && indoorMaxRule.isOn &&
                    (indoorMinRule.notifyValue > indoorMaxRule.notifyValue)){
                showMismatchAlert(DetailActivity.this);
                buttonView.setChecked(false);
                checkLocationPermission(DetailActivity.this);
            } else {
                indoorMinRule.isOn = isChecked;
                indoorMinRule.didFire = false;
                if (!isChecked) indoorMinRule.didFire = false;
                indoorMinRule.save();
                sensor.refreshAlertFlags();
                updateAlarmIcons();
                checkLocationPermission(DetailActivity.this);
            }
        }
    };


    /**
     * Outdoor max switch. It follows the same flow as indoorMaxSwitchListener, using the outdoor
     * pair, and is wired only for type 7.
     */
    public CompoundButton.OnCheckedChangeListener outdoorMaxSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if(outdoorMinRule.isOn && (outdoorMinRule.notifyValue > outdoorMaxRule.notifyValue)){
                showMismatchAlert(DetailActivity.this);
                buttonView.setChecked(false);
            } else {
                outdoorMaxRule.isOn = isChecked;
                outdoorMaxRule.didFire = false;
                if (!isChecked) outdoorMaxRule.didFire = false;
                outdoorMaxRule.save();
                sensor.refreshAlertFlags();
                updateAlarmIcons();
            }
            checkLocationPermission(DetailActivity.this);
        }
    };

    /**
     * Outdoor min switch. It is rejected when the max rule is on and the stored min exceeds the
     * max, whether the switch is being turned on or off.
     */
    public CompoundButton.OnCheckedChangeListener outdoorMinSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if(outdoorMaxRule.isOn && (outdoorMinRule.notifyValue > outdoorMaxRule.notifyValue)){
                showMismatchAlert(DetailActivity.this);
                buttonView.setChecked(false);
            } else {
                outdoorMinRule.isOn = isChecked;
                outdoorMinRule.didFire = false;
                if (!isChecked) outdoorMinRule.didFire = false;
                outdoorMinRule.save();
                sensor.refreshAlertFlags();
                updateAlarmIcons();
            }
            checkLocationPermission(DetailActivity.this);
        }
    };

    /**
     * Handles broadcasts from the filter registered in onServiceReady. A data change is acted on
     * only when its "macAddress" extra equals this activity's address. Out-of-range, no-data and
     * unpaired broadcasts are not filtered by address and redraw the stored sensor.
     */
    public BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("sensor data changed")) {
                String address = intent.getStringExtra("macAddress");
                if (address.equals(DetailActivity.this.address)) {
                    // Takes the sensor from the service's sensors map, and refreshUi below then
                    // replaces the field with the object from getSensor.
                    Sensor sensor = DetailActivity.this.service.sensors.get(address);
                    showSensorValues(sensor);
                    updateSensorDisplay(sensor);
                    refreshUi();
                }
            } else if (action.equals("device out of range") ||
                    action.equals("no data for sensor") ||
                    action.equals("unpaired")){
                showSensorValues(DetailActivity.this.sensor);
                updateSensorDisplay(DetailActivity.this.sensor);
                refreshUi();
            }
        }
    };

    /**
     * Sets colours by data state. Null or stale data (initialized == -1) get grey text. Null
     * data also gets the grey header box. Fresh data gets dark text and the normal
     * header. Type 7 falls through into case 3 in each switch.
     */
    public final void updateSensorDisplay(Sensor sensor) {
        SensorData data = sensor.data;
        if(data == null || data.initialized == -1) {
            switch (sensor.sensorType) {
                case 7:
                    // The header fields are bound only in onServiceReady, so this method must run
                    // after it.
                    detailCellHeadSensor2.setBackgroundResource(R.drawable.box_title);
                    maxOutdoorTemp2.setTextColor(0xFFA69E99);
                    minOutdoorTemp2.setTextColor(0xFFA69E99);
                    outdoorTempValSensor2.setTextColor(0xFFA69E99);
                case 3:
                    detailCellHeadSensor1.setBackgroundResource(R.drawable.box_title);
                    maxOutdoorTemp.setTextColor(0xFFA69E99);
                    minOutdoorTemp.setTextColor(0xFFA69E99);
                    outdoorTempValSensor1.setTextColor(0xFFA69E99);
                    maxOutdoorHumid.setTextColor(0xFFA69E99);
                    minOutdoorHumid.setTextColor(0xFFA69E99);
                    outdoorHumidValSensor2.setTextColor(0xFFA69E99);
                    break;
                case 1:
                    detailCellHeadSensor1.setBackgroundResource(R.drawable.box_title);
                    maxOutdoorTemp.setTextColor(0xFFA69E99);
                    minOutdoorTemp.setTextColor(0xFFA69E99);
                    outdoorTempValSensor1.setTextColor(0xFFA69E99);
                    break;
                default:
                    break;

            }
            // Runs after the switch above, so for null data the grey header replaces the
            // box_title background just set.
            if (data == null) {
                switch(sensor.sensorType) {
                    case 7:
                        detailCellHeadSensor2.setBackgroundResource(R.drawable.box_title_grey);
                    case 3:
                        detailCellHeadSensor1.setBackgroundResource(R.drawable.box_title_grey);
                        break;
                    case 1:
                        detailCellHeadSensor1.setBackgroundResource(R.drawable.box_title_grey);
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Fresh data gives each slot the normal header again, replacing any grey header set on
            // an earlier call.
            switch(sensor.sensorType) {
                case 7:
                    detailCellHeadSensor2.setBackgroundResource(R.drawable.box_title);
                    maxOutdoorTemp2.setTextColor(0xFF52221C);
                    minOutdoorTemp2.setTextColor(0xFF52221C);
                    outdoorTempValSensor2.setTextColor(0xFF52221C);
                case 3:
                    detailCellHeadSensor1.setBackgroundResource(R.drawable.box_title);
                    maxOutdoorTemp.setTextColor(0xFF52221C);
                    minOutdoorTemp.setTextColor(0xFF52221C);
                    outdoorTempValSensor1.setTextColor(0xFF52221C);
                    maxOutdoorHumid.setTextColor(0xFF52221C);
                    minOutdoorHumid.setTextColor(0xFF52221C);
                    outdoorHumidValSensor2.setTextColor(0xFF52221C);
                    break;
                case 1:
                    detailCellHeadSensor1.setBackgroundResource(R.drawable.box_title);
                    maxOutdoorTemp.setTextColor(0xFF52221C);
                    minOutdoorTemp.setTextColor(0xFF52221C);
                    outdoorTempValSensor1.setTextColor(0xFF52221C);
                    break;
            }
        }
        // This runs only for stale readings. It redraws the values that showSensorValues already
        // set, using the *Outdated styles in place of the normal ones.
        if (data != null && data.initialized == -1) {
            TemperatureDisplay tempDisplay = TemperatureDisplay.instance;
            SpannableString spannableString;
            TextAppearanceSpan span;
            String text;
            int decimalIndex;

            // Case 7 falls through to case 3 again. Unlike showSensorValues, the humidity values
            // are rewritten inside case 3 here, still as whole numbers with no span.
            switch(sensor.sensorType) {
                case 7:
                    text = tempDisplay.formatTempDecimal(data.altMaxTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFontOutdated);
                        spannableString.setSpan(span, decimalIndex, spannableString.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        maxOutdoorTemp2.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        maxOutdoorTemp2.setText(text);
                    }

                    text = tempDisplay.formatTempDecimal(data.altMinTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFontOutdated);
                        spannableString.setSpan(span, decimalIndex, spannableString.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        minOutdoorTemp2.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        minOutdoorTemp2.setText(text);
                    }

                    text = tempDisplay.formatTempDecimal(data.altTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.LargeValFontOutdated);
                        spannableString.setSpan(span, decimalIndex, spannableString.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        outdoorTempValSensor2.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        outdoorTempValSensor2.setText(text);
                    }
                case 3:
                    maxOutdoorHumid.setText(tempDisplay.formatTempInt(data.maxHumidity));
                    minOutdoorHumid.setText(tempDisplay.formatTempInt(data.minHumidity));
                    outdoorHumidValSensor2.setText(tempDisplay.formatTempInt(data.humidity));

                    text = tempDisplay.formatTempDecimal(data.maxTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFontOutdated);
                        spannableString.setSpan(span, decimalIndex, spannableString.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        maxOutdoorTemp.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        maxOutdoorTemp.setText(text);
                    }

                    text = tempDisplay.formatTempDecimal(data.minTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFontOutdated);
                        spannableString.setSpan(span, decimalIndex, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        minOutdoorTemp.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        minOutdoorTemp.setText(text);
                    }

                    text = tempDisplay.formatTempDecimal(data.temperature);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.LargeValFontOutdated);
                        spannableString.setSpan(span, decimalIndex, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        outdoorTempValSensor1.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        outdoorTempValSensor1.setText(text);
                    }
                    break;
                case 1:
                    text = tempDisplay.formatTempDecimal(data.maxTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFontOutdated);
                        spannableString.setSpan(span, decimalIndex, spannableString.toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        maxOutdoorTemp.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        maxOutdoorTemp.setText(text);
                    }

                    text = tempDisplay.formatTempDecimal(data.minTemp);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFontOutdated);
                        spannableString.setSpan(span, decimalIndex, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        minOutdoorTemp.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        minOutdoorTemp.setText(text);
                    }

                    text = tempDisplay.formatTempDecimal(data.temperature);
                    spannableString = new SpannableString(text);
                    decimalIndex = StringUtils.indexOf(spannableString, ".", 1);
                    if (decimalIndex > 0) {
                        span = new TextAppearanceSpan(getApplicationContext(), R.style.LargeValFontOutdated);
                        spannableString.setSpan(span, decimalIndex, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        outdoorTempValSensor1.setText(spannableString, TextView.BufferType.SPANNABLE);
                    } else {
                        outdoorTempValSensor1.setText(text);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onServiceReady, so the receiver stops before the activity
        // is torn down.
        broadcastManager.unregisterReceiver(sensorReceiver);
        super.onDestroy();
    }
    
    /**
     * Request code 0 comes from checkLocationPermission. If it is granted, background location is
     * requested next; if it is denied while a rationale is due, a short warning toast appears. For
     * code 1, any denial shows the same toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 0: {
                if (PermissionUtils.verifyPermissions(grantResults)){
                    requestBackgroundLocation();
                } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, AppLocationPermissions.locationPermissions)) {
                    Toast.makeText(this, R.string.permission_denied_warning, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case 1: {
                if (!PermissionUtils.verifyPermissions(grantResults)) {
                    Toast.makeText(this, R.string.permission_denied_warning, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    public void onPermissionRationale(){

    }

    public void onPermissionDenied(){

    }

    /**
     * Receives the value picked in showValuePicker. Each threshold editor converts it with
     * toCelsius before comparing or saving it.
     */
    public interface ValueCallback {
        /**
         * Called when decimalPicker returns a value representing whole and fractional part of the converted temperature (NOT Celsius value)
         */
        void onValueSelected(float value);
    }

    /**
     * On Android 10 (API level 29) and later, background location is a separate permission. When
     * ByteCodec.hasPermission reports it missing, a dialog explains it, and back or outside taps
     * cannot dismiss it. DetailLocationClickListener handles the confirm button. On older
     * versions, or when the permission is held, nothing happens.
     */
    public void requestBackgroundLocation(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !ByteCodec.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {

            new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_title)
                    .setMessage(R.string.background_location_permission_explanation)
                    .setPositiveButton(R.string.alert_confirm, new DetailLocationClickListener(this))
                    .setNegativeButton(R.string.cancel_string, null)
                    .setCancelable(false)
                    .show();
        }
    }
}
