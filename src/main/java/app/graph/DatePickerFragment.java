/*
 * Opens a date picker dialog on the day held in a given Calendar and passes the day the user sets
 * to an optional listener as a new Calendar.
 */
package app.graph;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 *
 * Date picker dialog
 *
 */
@SuppressLint("ValidFragment")
public class DatePickerFragment extends DialogFragment implements
        DatePickerDialog.OnDateSetListener {

    /**
     * Day the dialog opens on; only its year, month and day are read.
     */
    public Calendar calendar;
    public OnDateChosenListener dateListener;

    public DatePickerFragment(Calendar calendar, OnDateChosenListener listener) {
        this.calendar = calendar;
        this.dateListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH and DatePickerDialog both count months from zero, so the value passes
        // through unchanged.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // Hides the calendar view so only the date spinners show.
        dialog.getDatePicker().setCalendarViewShown(false);

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Do something with the date chosen by the user
        view.updateDate(year, month, day);
        // Built from the current time, so only year, month and day come from the picker and the
        // time of day stays at the moment of the choice.
        Calendar choice = Calendar.getInstance();
        choice.set(Calendar.YEAR, year);
        choice.set(Calendar.MONTH, month);
        choice.set(Calendar.DAY_OF_MONTH, day);

        // With no listener the chosen date is dropped.
        if(dateListener != null) {
            dateListener.onDateChosen(choice);
        }
    }

    public interface OnDateChosenListener {
        void onDateChosen(Calendar selected);
    }
}
