/*
 * Shows one NumberPicker created in code as the dialog's view; its range is left at the picker's
 * defaults and its change listener does nothing.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.NumberPicker;

/**
 * Number picker for integers.
 */
public class IntegerPickerDialog extends AlertDialog {
    public NumberPicker picker;

    public IntegerPickerDialog(Context c) {
        super(c);

        picker = new NumberPicker(c);
        picker.setOnValueChangedListener(new EmptyIntegerChangeListener(this));

        this.setView(picker);
    }

}
