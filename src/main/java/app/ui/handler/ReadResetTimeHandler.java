/*
 * Handles the result of a reset-time read. It marks the sensor's schedule as scheduled and stores
 * the returned time as its end date, then hands the dialog and bundle to the base reload callback.
 */
package app.ui.handler;

import android.os.Bundle;

import app.database.Sensor;
import app.dialog.RegistrationDialog;

import hk.com.obmero.weather.activity.ListActivity;

import java.util.Date;

public class ReadResetTimeHandler extends ListActivity.ReloadCallback {
    public final ListActivity activity;

    public ReadResetTimeHandler(ListActivity activity, String filter) {
        activity.super(filter);
        this.activity = activity;
    }

    @Override
    public void handleEvent(RegistrationDialog dialog, Bundle bundle) {
        // The schedule is looked up with the key held by the base callback.
        Sensor.Schedule state = this.activity.sensorStates.get(this.macAddress);
        state.scheduled = true;
        state.endDate = (Date) bundle.get("time");
        super.handleEvent(dialog, bundle);
    }
}
