/*
 * Handles confirmation of a time picker by showing the chosen time and sending it to a sensor as
 * its auto-reset time. It builds a BroadcastDialog that shows a connecting message with a cancel
 * button. It registers handlers under event names for success, progress, error and timeout; the
 * error and timeout handlers share one retry task and cancel listener. The dialog is shown before
 * the service is asked to set the time.
 */
package app.ui.handler;

import android.content.DialogInterface;
import android.widget.TextView;

import app.dialog.BroadcastDialog;
import app.dialog.TimePickerDialog;
import app.database.Sensor;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.activity.ListActivity;

public class ResetTimeClickListener implements DialogInterface.OnClickListener {
    public final ListActivity activity;
    public final TextView timeView;
    public final TimePickerDialog timePicker;
    public final Sensor device;

    public ResetTimeClickListener(ListActivity activity, TimePickerDialog timePicker, TextView time, Sensor device) {
        this.activity = activity;
        this.timePicker = timePicker;
        this.timeView = time;
        this.device = device;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        int hour = timePicker.timePicker.getCurrentHour();
        int minute = timePicker.timePicker.getCurrentMinute();
        // Zero-pads both fields, so hour 7 and minute 5 display as "07:05".
        timeView.setText(String.format("%02d:%02d", hour, minute));

        // send the new auto reset time to the device while a progress dialog is shown
        String address = device.address;
        TextView message = new TextView(activity);
        message.setText(R.string.alert_connecting);
        ResetTimeCancelListener cancelListener = new ResetTimeCancelListener(activity, address);
        // Holds the same address, hour and minute, so a retry resends exactly this request.
        ResetTimeRetryTask retryTask = new ResetTimeRetryTask(activity, cancelListener, address, hour, minute);
        BroadcastDialog.Builder builder = new BroadcastDialog.Builder(activity);
        builder.title = "Set auto reset max/min time";
        builder.contentView = message;
        builder.addButton(activity.getString(R.string.cancel_string), cancelListener);
        // The keys are event strings rather than button labels; each maps to the handler run for
        // that event.
        builder.buttonListeners.put("set reset time success", new ResetTimeSetHandler(activity, address));
        builder.buttonListeners.put("read reset time success", new ResetTimeReadHandler(activity, address));
        builder.buttonListeners.put("start working", activity.new ProgressCallback(address, "Set auto reset max/min time...", true));
        builder.buttonListeners.put("task error", activity.new ErrorCallback(address, retryTask, cancelListener));
        builder.buttonListeners.put("timeout", activity.new TimeoutCallback(address, retryTask, cancelListener));
        builder.build().show();
        // Called only after the dialog and all of its handlers are in place.
        activity.service.setResetTime(address, hour, minute);
    }
}
