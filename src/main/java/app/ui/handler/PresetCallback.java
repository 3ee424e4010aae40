package app.ui.handler;

import android.widget.TextView;

import c.e.a.a_2;

import hk.com.obmero.weather.activity.PresetSettingsActivity;

/**
 * Holds the activity, target text view and flag; it declares no methods itself.
 */
public class PresetCallback implements a_2.a_3 {
    public final PresetSettingsActivity activity;
    public final TextView textView;
    public final boolean flag;

    public PresetCallback(PresetSettingsActivity activity, TextView textView, boolean flag) {
        this.activity = activity;
        this.textView = textView;
        this.flag = flag;
    }
}
