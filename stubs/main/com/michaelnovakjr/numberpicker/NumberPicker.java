// A small stand-in for a picker widget library that no registry serves: its number picker, built on
// the platform's android.widget.NumberPicker. The range may start below 0; each position shows its
// value as text.
package com.michaelnovakjr.numberpicker;

import android.content.Context;

public class NumberPicker extends android.widget.NumberPicker {
    /**
     * The value at position 0.
     */
    public int start;
    /**
     * The value to show; g() moves the picker to it.
     */
    public int current;

    public NumberPicker(Context context) {
        super(context);
    }

    /**
     * Sets the range, start to end inclusive.
     */
    public void e(int start, int end) {
        this.start = start;
        String[] labels = new String[end - start + 1];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(start + i);
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(end - start);
        setDisplayedValues(labels);
    }

    /**
     * Shows the current value, kept inside the range.
     */
    public void g() {
        setValue(Math.max(0, Math.min(current - start, getMaxValue())));
    }

    public int getCurrent() {
        return start + getValue();
    }
}
