package app.ui.handler;

import android.widget.TextView;

import widget.alert.picker.AlertPicker;

import hk.com.obmero.weather.activity.PresetSettingsActivity;

/**
 * Holds the activity, target text view and flag, and passes the picked number to
 * PresetSettingsActivity.setValueFromPicker.
 */
public class PresetCallback implements AlertPicker.Listener {
    public final PresetSettingsActivity activity;
    public final TextView textView;
    public final boolean flag;

    public PresetCallback(PresetSettingsActivity activity, TextView textView, boolean flag) {
        this.activity = activity;
        this.textView = textView;
        this.flag = flag;
    }

    @Override
    public void onNumberSet(int number) {
        PresetSettingsActivity.setValueFromPicker(activity, textView, number, flag);
    }
}
