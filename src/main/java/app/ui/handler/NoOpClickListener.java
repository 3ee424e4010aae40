/*
 * Dialog button handler that does nothing, leaving the dialog's default dismissal behavior; its
 * activity argument is ignored.
 */
package app.ui.handler;

import android.content.DialogInterface;

import hk.com.obmero.weather.activity.ListActivity;

public class NoOpClickListener implements DialogInterface.OnClickListener {
    public NoOpClickListener(ListActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // do nothing
    }
}
