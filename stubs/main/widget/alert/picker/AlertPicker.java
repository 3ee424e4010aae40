// A small stand-in for a picker widget library that no registry serves: a dialog holding one
// number picker; the positive button hands the picked number to callback.
package widget.alert.picker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.michaelnovakjr.numberpicker.NumberPicker;

public class AlertPicker extends AlertDialog implements DialogInterface.OnClickListener {

    public interface Listener {
        void onNumberSet(int number);
    }

    public NumberPicker numberPicker;
    public Listener callback;

    /**
     * A theme of 0 or below takes the default dialog theme.
     */
    public AlertPicker(Context context, int theme, int value, String title, CharSequence positive,
                       CharSequence negative) {
        super(context, theme > 0 ? theme : 0);
        numberPicker = new NumberPicker(context);
        numberPicker.current = value;
        setView(numberPicker);
        setTitle(title);
        setButton(BUTTON_POSITIVE, positive, this);
        setButton(BUTTON_NEGATIVE, negative, (DialogInterface.OnClickListener) null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Losing focus commits a typed number
        numberPicker.clearFocus();
        callback.onNumberSet(numberPicker.getCurrent());
    }
}
