/*
 * Handles the result of a time read. It records in the sensor's schedule whether the device
 * reported a matching time and stores the returned time as the start date, then hands the dialog
 * and bundle to the base reload callback.
 */
package app.ui.handler;

import android.os.Bundle;

import app.database.Sensor;
import app.dialog.RegistrationDialog;

import hk.com.obmero.weather.activity.ListActivity;

import java.util.Date;

public class ReadTimeHandler extends ListActivity.ReloadCallback {
    public final ListActivity activity;

    public ReadTimeHandler(ListActivity activity, String filter) {
        activity.super(filter);
        this.activity = activity;
    }

    @Override
    public void handleEvent(RegistrationDialog dialog, Bundle bundle) {
        Sensor.Schedule state = this.activity.sensorStates.get(this.macAddress);
        // getBoolean returns false when the key is absent, so a missing flag reads as no match.
        state.notifyEnabled = bundle.getBoolean("isTimeMatch");
        state.startDate = (Date) bundle.getSerializable("time");
        super.handleEvent(dialog, bundle);
    }
}
