/*
 * Shows an integer picker ranged 0 to 100 and a decimal picker ranged 0 to 9, both inflated from a
 * layout. The context must be an Activity, since it is cast to get the inflater.
 * DecimalChangeListener reads minBound, maxBound, offset and wrapped to move the decimal picker's
 * limits when the integer picker reaches either end, and restores 0 to 9 afterwards.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import hk.com.obmero.weather.R;

/**
 * Number picker for decimals.
 */
public class DecimalPickerDialog extends AlertDialog {
    public NumberPicker decimalPicker;
    public NumberPicker integerPicker;

    /**
     * These default to 0 until set; DecimalChangeListener copies the bounds into the decimal
     * picker's limits at the integer picker's ends.
     */
    public int minBound;
    public int maxBound;
    public int offset;

    public boolean wrapped = false;

    public DecimalPickerDialog(Context c) {
        super(c);

        View view = ((Activity) c).getLayoutInflater().inflate(R.layout.picker_decimal, null);
        integerPicker = (NumberPicker) view.findViewById(R.id.pickerInteger);
        integerPicker.setOnValueChangedListener(new DecimalChangeListener(this));
        integerPicker.setMaxValue(100);
        integerPicker.setMinValue(0);

        decimalPicker = (NumberPicker) view.findViewById(R.id.pickerDecimal);
        decimalPicker.setOnValueChangedListener(new EmptyDecimalChangeListener(this));
        decimalPicker.setMaxValue(9);
        decimalPicker.setMinValue(0);

        this.setView(view);

    }
}
