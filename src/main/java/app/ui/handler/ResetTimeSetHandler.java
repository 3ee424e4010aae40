/*
 * Handles the confirmation that a reset time was written. It hides every dialog button, marks the
 * sensor as not scheduled, asks the service to read the reset time back, and redraws the list.
 */
package app.ui.handler;

import android.os.Bundle;
import android.view.View;

import app.dialog.RegistrationDialog;

import hk.com.obmero.weather.activity.ListActivity;

public class ResetTimeSetHandler extends ListActivity.MacFilterCallback {
    public final ListActivity activity;

    public ResetTimeSetHandler(ListActivity activity, String macAddress) {
        activity.super(macAddress);
        this.activity = activity;
    }

    @Override
    public void handleEvent(RegistrationDialog dialog, Bundle bundle) {
        for (RegistrationDialog.OutlinedButton button : dialog.getButtonRow().getAllButtons()) {
            // INVISIBLE keeps each button's space in the row, so the layout does not shift. The
            // dialog stays open while the read-back runs.
            button.setVisibility(View.INVISIBLE);
        }
        // Clears the scheduled flag, then reads the reset time back and redraws the list.
        this.activity.sensorStates.get(this.macAddress).scheduled = false;
        this.activity.service.readResetTime(this.macAddress);
        this.activity.adapter.notifyDataSetChanged();
    }
}
