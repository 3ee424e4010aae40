/*
 * Shows a TimePicker as the dialog's whole view, starting at the given hour and minute in 24-hour
 * or 12-hour form per is24Hour; callers read the chosen time from the timePicker field.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TimePicker;

public class TimePickerDialog extends AlertDialog {

    public TimePicker timePicker;

    public TimePickerDialog(Context c, int hour, int minute, boolean is24Hour) {
        super(c);
        timePicker = new TimePicker(getContext());
        setView(timePicker);

        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }
}
