// A small stand-in for a picker widget library that no registry serves: a row of columns, each a
// platform NumberPicker over its strings (Ranged) or a fixed label (None).
package widget.timer.picker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;

public class TimerPicker extends LinearLayout {

    public enum PickerMode {
        Ranged,
        None
    }

    public ArrayList<View> columns = new ArrayList<>();

    public TimerPicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    /**
     * Adds a column to the right; weight is its share of the width.
     */
    public void addColumn(String[] values, float weight, PickerMode mode) {
        View column;
        if (mode == PickerMode.Ranged) {
            NumberPicker picker = new NumberPicker(getContext());
            picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
            picker.setMinValue(0);
            picker.setMaxValue(values.length - 1);
            picker.setDisplayedValues(values);
            column = picker;
        } else {
            TextView label = new TextView(getContext());
            label.setGravity(Gravity.CENTER);
            label.setText(values[0]);
            column = label;
        }
        columns.add(column);
        addView(column, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
    }

    /**
     * Shows the value at index in a Ranged column.
     */
    public void setValue(int column, int index) {
        ((NumberPicker) columns.get(column)).setValue(index);
    }

    /**
     * The index picked in a Ranged column.
     */
    public int b(int column) {
        return ((NumberPicker) columns.get(column)).getValue();
    }
}
