package app.ui.handler;

import android.view.View;

import app.dialog.RegistrationDialog;

import ble.task.ReadTimeTask;

import hk.com.obmero.weather.activity.ListActivity;

public class ReadTimeCancelListener implements RegistrationDialog.OnButtonClickListener {
    public final ListActivity activity;
    public final String name;

    public ReadTimeCancelListener(ListActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onButtonClick(View button, RegistrationDialog dialog) {
        // Cancels any pending ReadTimeTask for this name, then closes the dialog. The name is
        // fixed at construction.
        this.activity.service.cancelTask(this.name, ReadTimeTask.class);
        dialog.dismiss();
    }
}
