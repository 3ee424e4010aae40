package app.dialog;

import android.widget.NumberPicker;

/**
 * Change listener for the integer picker dialog. It does not do anything.
 */
public class EmptyIntegerChangeListener implements NumberPicker.OnValueChangeListener {
    public EmptyIntegerChangeListener(IntegerPickerDialog dialog) {
    }

    /**
     * Does nothing; the value is read from the dialog's picker.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int from, int to) {

    }
}
