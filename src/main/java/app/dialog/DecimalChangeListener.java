package app.dialog;

import android.widget.NumberPicker;

/**
 * A listener for the integer picker of the decimal picker dialog.
 */
public class DecimalChangeListener implements NumberPicker.OnValueChangeListener {
    public final DecimalPickerDialog dialog;

    public DecimalChangeListener(DecimalPickerDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onValueChange(NumberPicker numberPicker, int from, int to) {
        // When the integer picker reaches an end value, the decimal picker is limited at that end.
        // The sign of to + offset decides whether its lower or upper limit is changed.
        boolean wrapped = false;
        //Flip the pickers if wrapping over the top
        if (to == numberPicker.getMaxValue()) {
            if (to + dialog.offset < 0) {
                dialog.decimalPicker.setMinValue(dialog.maxBound);
            } else {
                dialog.decimalPicker.setMaxValue(dialog.maxBound);
            }
            dialog.wrapped = true;
            wrapped = true;
        }
        //Flip the pickers if wrapping over the bottom
        if (to == numberPicker.getMinValue()) {
            if (to + dialog.offset < 0) {
                dialog.decimalPicker.setMaxValue(dialog.minBound);
            } else {
                dialog.decimalPicker.setMinValue(dialog.minBound);
            }
            dialog.wrapped = true;
            wrapped = true;
        }
        //Reset the pickers if they are already flipped
        if (!wrapped & dialog.wrapped) {
            dialog.decimalPicker.setMinValue(0);
            dialog.decimalPicker.setMaxValue(9);
        }
    }
}
