/*
 * Any click on the dialog this is attached to ends the whole process through System.exit with
 * status zero, whichever button was pressed.
 */
package app.ui.handler;

import android.content.DialogInterface;

import hk.com.obmero.weather.activity.SettingActivity;

public class ExitDialogListener implements DialogInterface.OnClickListener {
    public ExitDialogListener(SettingActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }
}
