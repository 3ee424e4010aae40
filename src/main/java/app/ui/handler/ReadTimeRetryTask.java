/*
 * Retry button handler for the time-read dialog. It replaces the buttons with one cancel button,
 * shows the connecting text, and starts a new time read for the device name given at construction.
 * Its constructor takes the listener before the name.
 */
package app.ui.handler;

import android.view.View;
import android.widget.TextView;

import app.dialog.RegistrationDialog;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.activity.ListActivity;

import ble.task.ReadTimeTask;

public class ReadTimeRetryTask implements RegistrationDialog.OnButtonClickListener {
    public final ListActivity activity;
    public final RegistrationDialog.OnButtonClickListener cancelListener;
    public final String name;

    public ReadTimeRetryTask(ListActivity activity, RegistrationDialog.OnButtonClickListener listener, String name) {
        this.activity = activity;
        this.cancelListener = listener;
        this.name = name;
    }

    @Override
    public void onButtonClick(View button, RegistrationDialog dialog) {
        // Clearing the row also removes the retry button, so it cannot be tapped again while this
        // read is pending.
        dialog.getButtonRow().clearButtons();
        this.activity.addDialogButton(dialog, "Cancel", this.cancelListener);
        ((TextView) dialog.getContentView()).setText(R.string.alert_connecting);
        // Any pending time read for this name is cancelled before a fresh request is made.
        this.activity.service.cancelTask(this.name, ReadTimeTask.class);
        this.activity.service.readTime(this.name);
    }
}
