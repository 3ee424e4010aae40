/*
 * Retry button handler for setting a sensor's reset time. It keeps the device name, hour and
 * minute chosen when the dialog was built, so each retry resends the same time. The dialog is
 * reduced to the connecting message and one cancel button wired to the listener passed in.
 */
package app.ui.handler;

import android.view.View;
import android.widget.TextView;

import app.dialog.RegistrationDialog;

import ble.task.ReadResetTimeTask;
import ble.task.SetResetTimeTask;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.activity.ListActivity;

public class ResetTimeRetryTask implements RegistrationDialog.OnButtonClickListener {
    public final ListActivity activity;
    public final RegistrationDialog.OnButtonClickListener cancelListener;
    /**
     * The hour and minute are passed unchanged to setResetTime, with no range check here.
     */
    public final int hour;
    public final String name;
    public final int minute;

    public ResetTimeRetryTask(ListActivity activity, RegistrationDialog.OnButtonClickListener listener, String name, int hour, int minute) {
        this.activity = activity;
        this.cancelListener = listener;
        this.name = name;
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public void onButtonClick(View button, RegistrationDialog dialog) {
        // Leaves a single cancel button and shows the connecting text. It then drops both a
        // pending reset-time read and a pending reset-time setting before requesting the new
        // reset time.
        dialog.getButtonRow().clearButtons();
        this.activity.addDialogButton(dialog, this.activity.getString(R.string.cancel_string), this.cancelListener);
        ((TextView) dialog.getContentView()).setText(R.string.alert_connecting);
        this.activity.service.cancelTask(this.name, ReadResetTimeTask.class);
        this.activity.service.cancelTask(this.name, SetResetTimeTask.class);
        // The request reuses the values captured at construction. For a 07:30 reset, hour is 7 and
        // minute is 30 on every retry.
        this.activity.service.setResetTime(this.name, this.hour, this.minute);
    }
}
