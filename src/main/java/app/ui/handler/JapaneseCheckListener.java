/*
 * Checking this button saves Japanese as the language preference and shows the language dialog.
 * Unchecking it checks the English button instead, which keeps one of the pair selected.
 */
package app.ui.handler;

import android.widget.CompoundButton;

import hk.com.obmero.weather.activity.SettingActivity;

public class JapaneseCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SettingActivity activity;

    public JapaneseCheckListener(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            // Mode 0 is private mode. commit writes synchronously, so the choice is stored before
            // the dialog is shown.
            this.activity.getSharedPreferences("language_setting", 0).edit().putString("language", "ja").commit();
            SettingActivity.showLanguageDialog(this.activity, "ja");
            return;
        }
        this.activity.langEngButton.setChecked(true);
    }
}
