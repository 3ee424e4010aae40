/*
 * When the dialog button is clicked, this requests the background location permission set unless
 * all of it is already granted. The answer comes back to the activity's onRequestPermissionsResult
 * with request code 6.
 */
package app.ui.handler;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import hk.com.obmero.weather.activity.HighTempMainActivity;

import permissions.dispatcher.PermissionUtils;

public class LocationPermissionListener implements DialogInterface.OnClickListener {
    public final HighTempMainActivity activity;

    public LocationPermissionListener(HighTempMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The request asks for coarse, fine and background location together.
        if (!PermissionUtils.hasSelfPermissions(this.activity, HighTempLocationPermissions.backgroundPermissions)) {
            ActivityCompat.requestPermissions(this.activity, HighTempLocationPermissions.backgroundPermissions, 6);
        }
    }
}
