/*
 * A dialog button listener tied to one activity and one sensor name. Both are fixed at
 * construction, so each instance serves a single sensor, and a tap stops that sensor's reset-time
 * setting, dismisses the dialog and redraws the activity's list.
 */
package app.ui.handler;

import android.view.View;

import app.dialog.RegistrationDialog;

import ble.task.SetResetTimeTask;

import hk.com.obmero.weather.activity.ListActivity;

public class ResetTimeCancelListener implements RegistrationDialog.OnButtonClickListener {
    public final ListActivity activity;
    public final String name;

    public ResetTimeCancelListener(ListActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onButtonClick(View button, RegistrationDialog dialog) {
        // Cancels a pending reset-time setting for this name, closes the dialog and redraws the
        // list.
        this.activity.service.cancelTask(this.name, SetResetTimeTask.class);
        dialog.dismiss();
        this.activity.adapter.notifyDataSetChanged();
    }
}
