package app.ui.handler;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import hk.com.obmero.weather.activity.FrontActivity;

import permissions.dispatcher.PermissionUtils;

public class FrontLocationClickListener implements DialogInterface.OnClickListener {
    public final FrontActivity activity;

    public FrontLocationClickListener(FrontActivity frontActivity) {
        this.activity = frontActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String[] permissions = FrontLocationPermissions.backgroundLocationPermissions;
        // No rationale step here, unlike the detail screen: anything not yet granted goes straight
        // to ActivityCompat.requestPermissions with code 4.
        if (PermissionUtils.hasSelfPermissions(activity, permissions)) {
            // permissions already granted
        } else {
            int requestCode = 4;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
