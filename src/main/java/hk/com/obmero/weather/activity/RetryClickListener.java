package hk.com.obmero.weather.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

/*
 * When "Retry" is selected in showConnectDialog(), search again after 10ms
 * and rebuild the same kind of dialog box as before.
 */
public class RetryClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String address;

    public RetryClickListener(MainActivity activity, String address) {
        this.activity = activity;
        this.address = address;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The search runs 10 ms later, after the dialog below has been rebuilt. So its result
        // updates the new dialog.
        activity.handler.postDelayed(new DelayedConnect(this), 10);
        activity.showConnectDialog(address);
        // Shown as connectDevice shows it: only Cancel while the search runs.
        activity.connectDialog.show();
        activity.connectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        activity.connectDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
    }
}
