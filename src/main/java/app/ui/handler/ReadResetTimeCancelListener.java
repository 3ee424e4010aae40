package app.ui.handler;

import android.view.View;

import app.dialog.RegistrationDialog;

import ble.task.ReadResetTimeTask;

import hk.com.obmero.weather.activity.ListActivity;

public class ReadResetTimeCancelListener implements RegistrationDialog.OnButtonClickListener {
    public final ListActivity activity;
    public final String name;

    public ReadResetTimeCancelListener(ListActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public void onButtonClick(View button, RegistrationDialog dialog) {
        // Cancels any pending ReadResetTimeTask for this name, then closes the dialog. The name is
        // fixed at construction.
        this.activity.service.cancelTask(this.name, ReadResetTimeTask.class);
        dialog.dismiss();
    }
}
