package app.dialog;

import android.widget.NumberPicker;

/**
 * Change listener for the picker of the decimal part in the decimal picker dialog. It does not do
 * anything.
 */
public class EmptyDecimalChangeListener implements NumberPicker.OnValueChangeListener {
    public EmptyDecimalChangeListener(DecimalPickerDialog dialog) {
    }

    /**
     * Decimal digit changes need no reaction; the integer picker's listener sets the digit's
     * range.
     */
    @Override
    public void onValueChange(NumberPicker numberPicker, int from, int to) {

    }
}
