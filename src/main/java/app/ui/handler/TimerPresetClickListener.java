/*
 * Dialog button handler that reads hours, minutes and seconds from a TimerPicker and stores the
 * total as the preset timer's remaining seconds. An all-zero time shows an alert instead and
 * changes nothing.
 */
package app.ui.handler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import widget.timer.picker.TimerPicker;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.activity.PresetSettingsActivity;

public class TimerPresetClickListener implements DialogInterface.OnClickListener {
    public final PresetSettingsActivity activity;
    public final TextView textView;
    public final TimerPicker picker;

    public TimerPresetClickListener(PresetSettingsActivity activity, TimerPicker picker, TextView textView) {
        this.activity = activity;
        this.picker = picker;
        this.textView = textView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Picker slots 0, 2 and 4 are read as hours, minutes and seconds.
        int hr = picker.b(0);
        int min = picker.b(2);
        int sec = picker.b(4);
        // Zero total is rejected; the timer, text and changed flag stay as they were.
        if (hr == 0
                && min == 0
                && sec == 0){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.alert_title).setMessage(R.string.timer_all_zero_alert).
                    setPositiveButton(R.string.alert_confirm, null);
            builder.show();
        } else {
            // For example, 1 h 2 min 3 s gives 3600 + 120 + 3 = 3723 seconds.
            activity.timer.remainingSeconds = sec + 60 * min + 3600 * hr;
            textView.setText(activity.timer.formatTime());
            // Set only on the accepted path, after the text shows the new time.
            activity.changed = true;
        }
    }
}
