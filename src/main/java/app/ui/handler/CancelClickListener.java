/*
 * Dialog button handler that cancels the dialog it belongs to; the activity passed to the
 * constructor is not kept.
 */
package app.ui.handler;

import android.content.DialogInterface;

import hk.com.obmero.weather.activity.PresetSettingsActivity;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public CancelClickListener(PresetSettingsActivity presetSettingsActivity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
