/*
 * Toggle handler for a single notification alert: it sets the alert on or off, clears its fired
 * flag and saves it. It then refreshes the sensor's alert flags and icons and checks location
 * permission.
 */
package app.ui.handler;

import android.widget.CompoundButton;

import app.database.NotificationAlert;

import hk.com.obmero.weather.activity.DetailActivity;

public class ResetToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final DetailActivity activity;
    public final NotificationAlert state;

    public ResetToggleListener(DetailActivity activity, NotificationAlert state) {
        this.activity = activity;
        this.state = state;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.state.isOn = isChecked;
        this.state.didFire = false;
        if (!isChecked) {
            this.state.didFire = false;
        }
        // Saved before the refresh, so refreshAlertFlags sees the new isOn value.
        this.state.save();
        this.activity.sensor.refreshAlertFlags();
        this.activity.updateAlarmIcons();
        DetailActivity.checkLocationPermission(activity);
    }
}
