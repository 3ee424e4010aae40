/*
 * Handles a dialog button on the detail screen by asking for foreground and background location
 * together, with request code 1 routed back to DetailActivity. When everything is already granted,
 * it does nothing.
 */
package app.ui.handler;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import hk.com.obmero.weather.activity.DetailActivity;

import permissions.dispatcher.PermissionUtils;


/**
 * Dialog button that checks the background location set, then shows a rationale or goes to
 * ActivityCompat.requestPermissions.
 */
public class DetailLocationClickListener implements DialogInterface.OnClickListener {
    public final DetailActivity activity;

    public DetailLocationClickListener(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Coarse, fine and background location; every one of the three must be granted for the
        // first branch.
        String[] permissions = AppLocationPermissions.backgroundLocationPermissions;
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            // permissions already granted
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, permissions)) {
            activity.onPermissionRationale();
        } else {
            // The result arrives in the activity's permission callback under code 1.
            int requestCode = 1;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
