/*
 * Robolectric tests of the sensor detail screen. Each test stores a paired sensor of a given type,
 * starts AFService through AppHost and opens DetailActivity with the sensor's "address" extra.
 * Alert limits are set through DecimalPickerDialog, and each change is checked twice: in the
 * stored NotificationAlert rows and in the copy the service's notifier watches. The tests also
 * cover level texts, tab and section visibility, risk switches with the location-permission
 * requests they trigger, and a two-channel SensorStandIn whose advertisements drive the live
 * values and alerts. The temperature unit lives on a static instance, so it is set back to Celsius
 * after every test.
 */
package hk.com.obmero.weather.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

import app.database.HeatStress;
import app.database.NotificationAlert;
import app.database.Sensor;
import app.database.TemperatureDisplay;
import app.dialog.DecimalPickerDialog;
import app.ui.handler.AppLocationPermissions;
import hk.com.obmero.weather.AppHost;
import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;
import sensor.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:07";
    AFService service;

    /**
     * TemperatureDisplay.instance outlives the test, so a Fahrenheit setting would otherwise carry
     * into the next test.
     */
    @After
    public void celsiusAgain() {
        TemperatureDisplay.instance.setUnit(TemperatureDisplay.TempUnit.Celsius);
    }

    /** A sensor paired earlier (stored as RegisterActivity stores it), then the service starts. */
    DetailActivity open(int type) {
        Sensor s = Sensor.findByAddress(ADDRESS);
        s.alias = "Room";
        s.paired = true;
        s.save();
        // The sensor type is set through setSensorType and the row saved again, so the stored row
        // holds the type before the service reads it.
        s.setSensorType(type);
        s.save();
        // The service starts only after the row is saved, as a real start over stored data would.
        service = AppHost.startService();
        return show();
    }

    /** A detail screen for the sensor, as a home row opens it. */
    static DetailActivity show() {
        // Static and free of service setup, so a test can reopen the screen on an already running
        // service.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class);
        intent.putExtra("address", ADDRESS);
        DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper before the test looks at the views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Advances the main looper's clock by millis and runs every task due in that span; no real
     * time passes.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static int icon(ImageView view) {
        // Returns the resource id the ImageView's drawable was made from, so it can be compared
        // with R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static DecimalPickerDialog openPicker(TextView label) {
        label.performClick();
        // The cast fails if the label's click showed some other kind of dialog.
        return (DecimalPickerDialog) ShadowDialog.getLatestDialog();
    }

    /** Opens the picker behind the label, sets it to whole and tenths, presses OK. */
    static void pick(TextView label, int whole, int tenths) {
        DecimalPickerDialog picker = openPicker(label);
        // The wheel counts positions from 0 and offset is the lowest whole value. For the indoor
        // range, offset is -10, so a stored 10 sits at position 10 - (-10) = 20.
        picker.integerPicker.setValue(whole - picker.offset);
        picker.decimalPicker.setValue(tenths);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Finds the first rule of the given type and direction (over or under); if there is none it
     * throws AssertionError naming both, which fails the test.
     */
    static NotificationAlert rule(Iterable<NotificationAlert> alerts, NotificationAlert.NotificationType type, boolean over) {
        for (NotificationAlert a : alerts) {
            if (a.type == type && a.alertWhenOver == over) return a;
        }
        throw new AssertionError("no rule " + type + " " + over);
    }

    @Test
    public void limitSetInFahrenheitIsStoredAndWatchedInCelsius() {
        // The unit is switched before the screen opens, so the pickers and labels show Fahrenheit.
        TemperatureDisplay.instance.setUnit(TemperatureDisplay.TempUnit.Fahrenheit);
        DetailActivity activity = open(3);

        // 95 °F is shown as entered but stored and watched as (95 - 32) * 5 / 9 = 35 °C.
        pick(activity.maxAlertTempSensor1, 95, 0);
        activity.maxTempSwitchSensor1.performClick();

        assertEquals("95.0", activity.maxAlertTempSensor1.getText().toString());
        NotificationAlert stored = rule(NotificationAlert.loadForAddress(ADDRESS),
                NotificationAlert.NotificationType.NotificationTypeIndoor, true);
        assertTrue(stored.isOn);
        assertEquals(35f, stored.notifyValue, 0.01f);
        NotificationAlert watched = rule(service.notifier.rulesByAddress.get(ADDRESS),
                NotificationAlert.NotificationType.NotificationTypeIndoor, true);
        assertTrue(watched.isOn);
        assertEquals(35f, watched.notifyValue, 0.01f);
    }

    @Test
    public void pickerRangeAndTenths() {
        // Type 7 is the two-channel sensor, so both the indoor and the outdoor pickers exist.
        DetailActivity activity = open(7);
        // indoor: -10..50 °C, opened at the stored 10.0
        DecimalPickerDialog indoor = openPicker(activity.minAlertTempSensor1);
        // -10..50 gives 61 positions, the last of which is 60.
        assertEquals(60, indoor.integerPicker.getMaxValue());
        assertEquals("-10", indoor.integerPicker.getDisplayedValues()[0]);
        assertEquals("50", indoor.integerPicker.getDisplayedValues()[60]);
        assertEquals(20, indoor.integerPicker.getValue());
        indoor.cancel();
        // tenths of a negative whole number go below it: -3 and .4 is -3.4
        pick(activity.minAlertTempSensor1, -3, 4);
        assertEquals("-3.4", activity.minAlertTempSensor1.getText().toString());
        assertEquals(-3.4f, activity.indoorMinRule.notifyValue, 0.001f);
        pick(activity.maxAlertTempSensor1, 31, 7);
        assertEquals(31.7f, activity.indoorMaxRule.notifyValue, 0.001f);
        // 40.5 sits at wheel position 50, which is not the top end: its tenths stay
        pick(activity.maxAlertTempSensor1, 40, 5);
        DecimalPickerDialog reopened = openPicker(activity.maxAlertTempSensor1);
        assertEquals(9, reopened.decimalPicker.getMaxValue());
        assertEquals(5, reopened.decimalPicker.getValue());
        reopened.cancel();
        // outdoor of a two-channel sensor: -50..300 °C
        DecimalPickerDialog outdoor = openPicker(activity.maxAlertTemp);
        // -50..300 gives a top position of 350.
        assertEquals(350, outdoor.integerPicker.getMaxValue());
        assertEquals("-50", outdoor.integerPicker.getDisplayedValues()[0]);
        // at the top end no tenths are offered above it
        shadowOf(outdoor.integerPicker).getOnValueChangeListener().onValueChange(outdoor.integerPicker, 0, 350);
        assertEquals(0, outdoor.decimalPicker.getMaxValue());
        shadowOf(outdoor.integerPicker).getOnValueChangeListener().onValueChange(outdoor.integerPicker, 350, 349);
        assertEquals(9, outdoor.decimalPicker.getMaxValue());
    }

    @Test
    public void levelTextPerIndex() {
        DetailActivity activity = open(3);
        int[][] titles = {
                {R.string.detail_title1_1, R.string.detail_title1_2, R.string.detail_title1_3, R.string.detail_title1_4, R.string.detail_title1_5},
                {R.string.detail_title2_1, R.string.detail_title2_2, R.string.detail_title2_3, R.string.detail_title2_4},
                {R.string.detail_title3_1, R.string.detail_title3_2, R.string.detail_title3_3, R.string.detail_title3_4,
                        R.string.detail_title3_5, R.string.detail_title3_6, R.string.detail_title3_7},
                {R.string.detail_title4_1, R.string.detail_title4_2, R.string.detail_title4_3, R.string.detail_title4_4, R.string.detail_title4_5}};
        TextView[] rows = {activity.infoTitleSensor1Display1, activity.infoTitleSensor1Display2,
                activity.infoTitleSensor1Display3, activity.infoTitleSensor1Display4};
        // Levels 0..6 run past the shorter title lists: each row's index is capped at its last
        // title. At level 5, row 1, which has 4 titles, shows detail_title2_4.
        for (int level = 0; level < 7; level++) {
            activity.updateDetailIcons(level, level, level, level);
            for (int row = 0; row < 4; row++) {
                int[] t = titles[row];
                assertEquals("row " + row + " level " + level, activity.getString(t[Math.min(level, t.length - 1)]),
                        rows[row].getText().toString());
            }
        }
        // the texts fit the levels: 22 C at 50 % is WBGT low risk; the coldest comfort level is very cold
        activity.updateDetailIcons(0, 0, HeatStress.heatIllnessRisk(22, 50).ordinal(), HeatStress.ComfortLevel.VERY_COLD.ordinal());
        assertEquals("Almost safe", activity.infoTitleSensor1Display3.getText().toString());
        assertEquals("Drink water regularly.", activity.infoContentSensor1Display3.getText().toString());
        assertEquals("Very cold", activity.infoTitleSensor1Display4.getText().toString());
    }

    @Test
    public void maxBelowMinIsRefused() {
        DetailActivity activity = open(3);
        activity.minTempSwitchSensor1.performClick();
        activity.maxTempSwitchSensor1.performClick();
        assertTrue(activity.indoorMinRule.isOn && activity.indoorMaxRule.isOn);

        // With both rules on, a max of 5 below the min is refused: the stored 30 stays and the
        // mismatch dialog is shown.
        pick(activity.maxAlertTempSensor1, 5, 0);
        assertEquals(30f, activity.indoorMaxRule.notifyValue, 0f);
        assertEquals(activity.getString(R.string.low_high_value_not_matched), shadowOf(
                (AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // with the max off, a min above the stored max is taken; switching the max on is refused
        activity.maxTempSwitchSensor1.performClick();
        pick(activity.minAlertTempSensor1, 40, 0);
        assertEquals(40f, activity.indoorMinRule.notifyValue, 0f);
        activity.maxTempSwitchSensor1.performClick();
        assertFalse(activity.maxTempSwitchSensor1.isChecked());
        assertFalse(rule(NotificationAlert.loadForAddress(ADDRESS),
                NotificationAlert.NotificationType.NotificationTypeIndoor, true).isOn);
        assertEquals(activity.getString(R.string.low_high_value_not_matched), shadowOf(
                (AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void tabKeptSectionsExpandAndHistoryOpens() {
        DetailActivity activity = open(3);
        // Gives posted layout work time to run before visibilities are read.
        idle(500);
        assertEquals(View.VISIBLE, activity.display1.getVisibility());
        activity.expandBtn1.performClick();
        assertEquals(View.VISIBLE, activity.alertSensor1.getVisibility());
        assertEquals(View.VISIBLE, activity.detailButtonSlot.getVisibility());
        activity.detailBtn3.performClick();
        assertEquals(View.VISIBLE, activity.display3.getVisibility());
        assertEquals(View.GONE, activity.display1.getVisibility());
        // The third tab's index is stored on the sensor row as 2, counting from 0.
        assertEquals(2, Sensor.findByAddress(ADDRESS).lastViewedIndex);
        activity.expandBtn1.performClick();
        assertEquals(View.GONE, activity.alertSensor1.getVisibility());
        assertEquals(View.GONE, activity.detailButtonSlot.getVisibility());

        float density = activity.getResources().getDisplayMetrics().density;
        activity.expandBtn2.performClick();
        assertEquals(View.VISIBLE, activity.alertSensor2.getVisibility());
        // Heights go from dp to pixels rounded to nearest: at density 1.5, 200 * 1.5 + 0.5 =
        // 300.5, which truncates to 300.
        assertEquals((int) (200 * density + 0.5f), activity.detailCellSensor2.getLayoutParams().height);
        activity.expandBtn2.performClick();
        assertEquals(View.GONE, activity.alertSensor2.getVisibility());
        assertEquals((int) (100 * density + 0.5f), activity.detailCellSensor2.getLayoutParams().height);

        activity.findViewById(R.id.actionbar_right_but3).performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(ADDRESS, history.getStringExtra("address"));

        // back on the sensor's detail screen, the tab chosen last is shown again
        DetailActivity again = show();
        idle(500);
        assertEquals(View.VISIBLE, again.display3.getVisibility());
        assertEquals(View.GONE, again.display1.getVisibility());
    }

    /** Heat, mould and WBGT (two rules) all on or all off, in the database and in the notifier. */
    void riskRules(boolean on) {
        // Checks the stored rows and the notifier's copy in turn; the count is 4 because WBGT has
        // two rules beside heat and mould.
        for (Iterable<NotificationAlert> alerts : Arrays.<Iterable<NotificationAlert>>asList(
                NotificationAlert.loadForAddress(ADDRESS), service.notifier.rulesByAddress.get(ADDRESS))) {
            int n = 0;
            for (NotificationAlert a : alerts) {
                if (a.type == NotificationAlert.NotificationType.NotificationTypeHeat
                        || a.type == NotificationAlert.NotificationType.NotificationTypeMold
                        || a.type == NotificationAlert.NotificationType.NotificationTypeWBGT) {
                    assertEquals(a.type + " " + a.alertWhenOver, on, a.isOn);
                    n++;
                }
            }
            assertEquals(4, n);
        }
    }

    @Test
    public void riskSwitchesAreStoredWatchedAndAskForLocation() {
        DetailActivity activity = open(3);
        riskRules(false);
        assertEquals(R.drawable.status_alarm_off, icon(activity.alarmIconSensor1));

        // Switching heat on turns the alarm icon on and asks for location with request code 0.
        activity.heatSwitch.performClick();
        assertEquals(R.drawable.status_alarm_on, icon(activity.alarmIconSensor1));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        // granted: the background-location dialog, whose confirm asks for it with code 1
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppLocationPermissions.locationPermissions);
        // Both results are PERMISSION_GRANTED, which leads to the background-location explanation
        // dialog; its positive button makes a second request, code 1, that includes
        // ACCESS_BACKGROUND_LOCATION.
        activity.onRequestPermissionsResult(0, AppLocationPermissions.locationPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.background_location_permission_explanation),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION));

        activity.moldSwitch.performClick();
        activity.wbgtSwitch.performClick();
        // Each switch covers its own rules; all are on after the three switches and all off again
        // after the second round.
        riskRules(true);
        activity.heatSwitch.performClick();
        activity.moldSwitch.performClick();
        activity.wbgtSwitch.performClick();
        riskRules(false);
        assertEquals(R.drawable.status_alarm_off, icon(activity.alarmIconSensor1));
    }

    int alerts() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int n = 0;
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            // Only notifications on channel "2250013" are counted, so posts on any other channel
            // are left out.
            n += "2250013".equals(notification.getChannelId()) ? 1 : 0;
        }
        return n;
    }

    /** Advertises the stand-in in 50 ms steps until the second channel shows text. */
    static void advertiseUntil(SensorStandIn standIn, TextView view, String text) {
        // Up to 20000 ms of looper time in 50 ms steps, each after one advertisement; the final
        // assert reports the last text seen if it never matched.
        for (int t = 0; t < 20000 && !view.getText().toString().equals(text); t += 50) {
            standIn.advertise();
            idle(50);
        }
        assertEquals(text, view.getText().toString());
    }

    @Test
    public void twoChannelSensorShowsOutdoorSlotAndItsAlertIsWatchedAtOnce() {
        SensorStandIn.install();
        SensorStandIn standIn = SensorStandIn.create(ADDRESS, 7);
        // 31.5 is above the outdoor default limit of 30.0 shown below, so once the max switch is
        // on the first live reading must post exactly one alert.
        standIn.temp2 = 31.5f;
        DetailActivity activity = open(7);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.outdoor_slot).getVisibility());
        assertEquals("Room", activity.slotNameSensor2.getText().toString());
        assertEquals("30.0", activity.maxAlertTemp.getText().toString());
        assertEquals("10.0", activity.minAlertTemp.getText().toString());
        assertEquals(R.drawable.status_alarm_off, icon(activity.alarmIconSensor2));

        activity.maxTempSwitch.performClick();
        assertEquals(R.drawable.status_alarm_on, icon(activity.alarmIconSensor2));
        assertTrue(rule(NotificationAlert.loadForAddress(ADDRESS),
                NotificationAlert.NotificationType.NotificationTypeOutdoor, true).isOn);
        service.sendDeviceKeys();
        advertiseUntil(standIn, activity.outdoorTempValSensor2, "31.5");
        assertEquals("25.0", activity.outdoorTempValSensor1.getText().toString());
        assertEquals(1, alerts());
        // Max and Min in their own rows for both temperatures, live and when the reading goes stale
        Runnable maxAndMin = () -> {
            assertEquals("28.0", activity.maxOutdoorTemp.getText().toString());
            assertEquals("20.0", activity.minOutdoorTemp.getText().toString());
            assertEquals("22.0", activity.maxOutdoorTemp2.getText().toString());
            assertEquals("15.0", activity.minOutdoorTemp2.getText().toString());
        };
        maxAndMin.run();
        // Idling without advertisements lets the reading go stale, marked by initialized becoming
        // -1. The max and min rows must still show the same values.
        idle(10500);
        assertEquals(-1, service.getSensor(ADDRESS).data.initialized);
        maxAndMin.run();
        // a new humidity is merged into the reading, with its min and max and the levels from it
        standIn.humidity = 40;
        standIn.minHumidity = 35;
        standIn.maxHumidity = 85;
        advertiseUntil(standIn, activity.outdoorHumidValSensor2, "40");
        assertEquals("85", activity.maxOutdoorHumid.getText().toString());
        assertEquals("35", activity.minOutdoorHumid.getText().toString());
        assertEquals(HeatStress.heatIllnessRisk(25, 40), service.getSensor(ADDRESS).data.illnessRisk);

        // switched off, a new crossing fires nothing
        activity.maxTempSwitch.performClick();
        assertEquals(R.drawable.status_alarm_off, icon(activity.alarmIconSensor2));
        // With the rule off, the value first drops to 20.0 and then crosses the limit again at
        // 32.0, yet the alert count must stay at 1.
        standIn.temp2 = 20f;
        advertiseUntil(standIn, activity.outdoorTempValSensor2, "20.0");
        standIn.temp2 = 32f;
        advertiseUntil(standIn, activity.outdoorTempValSensor2, "32.0");
        assertEquals(1, alerts());
    }
}
