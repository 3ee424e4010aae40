/*
 * Retry button handler for the reset-time read dialog. It returns the dialog to its connecting
 * state, starts a new read through the activity's service, and replaces the button row with one
 * cancel button wired to the listener given at construction.
 */
package app.ui.handler;

import android.view.View;
import android.widget.TextView;

import app.dialog.RegistrationDialog;

import ble.task.ReadResetTimeTask;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.activity.ListActivity;

public class ReadResetTimeRetryTask implements RegistrationDialog.OnButtonClickListener {
    public final ListActivity activity;
    public final RegistrationDialog.OnButtonClickListener cancelListener;
    public final String name;

    public ReadResetTimeRetryTask(ListActivity activity, String name, RegistrationDialog.OnButtonClickListener cancelListener) {
        this.activity = activity;
        this.name = name;
        this.cancelListener = cancelListener;
    }

    @Override
    public void onButtonClick(View button, RegistrationDialog dialog) {
        ((TextView) dialog.getContentView()).setText(R.string.alert_connecting);
        // Shows the connecting text and replaces any pending reset-time read for this name with a
        // new request. It then leaves only a cancel button.
        this.activity.service.cancelTask(this.name, ReadResetTimeTask.class);
        // Because the pending read was cancelled first, repeated taps do not stack reads for this
        // name.
        this.activity.service.readResetTime(this.name);
        // Clearing the row also removes the retry button, so it cannot be tapped again while the
        // new read is pending.
        dialog.getButtonRow().clearButtons();
        this.activity.addDialogButton(dialog, this.activity.getString(R.string.cancel_string), this.cancelListener);
    }
}
