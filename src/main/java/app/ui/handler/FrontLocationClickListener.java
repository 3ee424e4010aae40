package app.ui.handler;

import android.content.DialogInterface;

import b.c.b.a_2;

import hk.com.obmero.weather.activity.FrontActivity;

import j.a.b_2;

public class FrontLocationClickListener implements DialogInterface.OnClickListener {
    public final FrontActivity activity;

    public FrontLocationClickListener(FrontActivity frontActivity) {
        this.activity = frontActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        FrontActivity activity = this.activity;

        String[] val = FrontLocationPermissions.backgroundLocationPermissions;
        // No rationale step here, unlike the detail screen: anything not yet granted goes straight
        // to a_2.e with code 4.
        if (b_2.a(activity, val)) {
            // permissions already granted
        } else {
            int requestCode = 4;
            a_2.e(activity, val, requestCode);
        }
    }
}
