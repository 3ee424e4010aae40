package app.ui.handler;

import android.content.DialogInterface;

import b.c.b.a_2;

import hk.com.obmero.weather.activity.DetailActivity;

import j.a.b_2;

import java.lang.ref.WeakReference;

/**
 * Dialog button that checks the background location set, then shows a rationale or goes to a_2.e.
 */
public class DetailLocationClickListener implements DialogInterface.OnClickListener {
    public final DetailActivity activity;

    public DetailLocationClickListener(DetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DetailActivity activity = this.activity;

        // Includes background location, so all three are checked as one set.
        String[] val = AppLocationPermissions.backgroundLocationPermissions;
        if (b_2.a(activity, val)) {
            // permissions already granted
        } else if (b_2.b(activity, val)) {
            new WeakReference<>(activity);
            activity.showLocationRationale();
        } else {
            // Code 1 keeps this request apart from storage (2) and the front screen (4).
            int requestCode = 1;
            a_2.e(activity, val, requestCode);
        }
    }
}
