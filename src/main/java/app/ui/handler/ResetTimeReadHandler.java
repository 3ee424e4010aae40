/*
 * Handles a reset-time read result for the dialog whose key matches. It marks the sensor's
 * schedule as scheduled and stores the returned time as the end date.
 */
package app.ui.handler;

import android.os.Bundle;

import app.database.Sensor;
import app.dialog.RegistrationDialog;

import hk.com.obmero.weather.activity.ListActivity;

import java.util.Date;

public class ResetTimeReadHandler extends ListActivity.MacFilterCallback {
    public final ListActivity activity;

    public ResetTimeReadHandler(ListActivity activity, String macAddress) {
        activity.super(macAddress);
        this.activity = activity;
    }

    @Override
    public void handleEvent(RegistrationDialog dialog, Bundle bundle) {
        Sensor.Schedule state = this.activity.sensorStates.get(this.macAddress);
        state.scheduled = true;
        // The cast needs the bundle value to be a Date. Any other serializable type throws
        // ClassCastException here.
        state.endDate = (Date) bundle.getSerializable("time");
        // Unlike ReadResetTimeHandler, this closes the dialog and refreshes the list itself
        // instead of calling the base handler.
        dialog.dismiss();
        this.activity.adapter.notifyDataSetChanged();
    }
}
