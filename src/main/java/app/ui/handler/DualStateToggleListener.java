/*
 * Toggle handler that switches the WBGT max and min rules on or off together. It resets both fired
 * flags and saves each rule, then refreshes the sensor's alert flags and icons and checks location
 * permission.
 */
package app.ui.handler;

import android.widget.CompoundButton;

import hk.com.obmero.weather.activity.DetailActivity;

public class DualStateToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DetailActivity activity;

    public DualStateToggleListener(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.wbgtMaxRule.isOn = isChecked;
        activity.wbgtMaxRule.didFire = false;
        if (!isChecked) {
            activity.wbgtMaxRule.didFire = false;
            activity.wbgtMinRule.didFire = false;
        }
        activity.wbgtMaxRule.save();
        activity.wbgtMinRule.isOn = isChecked;
        activity.wbgtMinRule.didFire = false;
        activity.wbgtMinRule.save();
        // Runs after both rules are saved, so the sensor flags and icons reflect the new state of
        // both.
        activity.sensor.refreshAlertFlags();
        activity.updateAlarmIcons();
        DetailActivity.checkLocationPermission(activity);
    }
}
