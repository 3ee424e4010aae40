/*
 * Home screen that opens the high-temperature, weather and settings screens and, once the service
 * is bound, runs a location permission flow. onServiceReady sends the device keys, loads the
 * sorted active sensors and, if there are any, checks foreground location, asking with request
 * code 3 when no rationale is due. Once that permission is held, showBackgroundLocationDialog may
 * offer background location on Android 10 and later. Results for codes 3 and 4 arrive in
 * onRequestPermissionsResult.
 */
package hk.com.obmero.weather.activity;

import util.codec.ByteCodec;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.ui.handler.BaseServiceActivity;
import app.ui.handler.FrontLocationClickListener;
import app.ui.handler.FrontLocationPermissions;
import app.database.Sensor;

import hk.com.obmero.weather.R;

import permissions.dispatcher.PermissionUtils;

import java.util.ArrayList;

public class FrontActivity extends BaseServiceActivity {
    public static final String simpleName = FrontActivity.class.getSimpleName();
    /**
     * Set in onResume and cleared in onPause; the click handlers start nothing while it is false.
     */
    public boolean resumed = false;

    /**
     * Reloaded in onServiceReady and onResume; showBackgroundLocationDialog scans it for sensors
     * with alerts.
     */
    public ArrayList<Sensor> stations = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_front);
    }

    @Override
    public void onServiceReady() {
        service.sendDeviceKeys();

        stations = service.getSortedActiveSensors();
        // With no active sensors, no location permission is asked for.
        if (stations == null || stations.isEmpty()) {
            return;
        }

        boolean locationPermissionGranted = PermissionUtils.hasSelfPermissions(this, FrontLocationPermissions.locationPermissions);
        if (locationPermissionGranted) {
            showBackgroundLocationDialog();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(this, FrontLocationPermissions.locationPermissions)) {
                // When a rationale is due, nothing is shown or requested.
                noop();
            } else {
                ActivityCompat.requestPermissions(this, FrontLocationPermissions.locationPermissions, 3);
            }
        }
    }

    public void noop() {

    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
        // Before the service is bound, the list keeps its last value.
        if (service != null) {
            stations = service.getSortedActiveSensors();
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    public void setupActionBar() {
        super.getActionBar().hide();
        getActionBar().setDisplayShowHomeEnabled(false); // Disable the default and enable our custom view
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.actionbar_front);
        super.getActionBar().show();
    }

    public void onHighTempClicked(View view) {
        if (resumed) {
            Intent intent = new Intent(this, HighTempMainActivity.class);
            startActivity(intent);
        }
    }

    public void onWeatherClicked(View view) {
        if (resumed) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
    }

    public void toSetting(View v) {
        if (resumed) {
            startActivity(new Intent(this, SettingActivity.class));
        }
    }

    public void showBackgroundLocationDialog() {
        // Background location is a separate permission only from Android 10, so older versions
        // stop here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        if (ByteCodec.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            return;
        }
        // The dialog is shown only when at least one sensor has alerts.
        boolean hasAlert = false;
        for (Sensor sensor : stations) {
            if (sensor.hasAlerts) {
                hasAlert = true;
                break;
            }
        }
        if (!hasAlert) {
            return;
        }
        // The dialog cannot be cancelled, so it closes only through its buttons; confirming hands
        // on to FrontLocationClickListener.
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.background_location_permission_explanation)
                .setPositiveButton(R.string.alert_confirm, new FrontLocationClickListener(this))
                .setNegativeButton(R.string.cancel_string, null)
                .setCancelable(false)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Foreground result: a grant goes on to the background dialog. A denial shows the
            // never-ask dialog when no rationale is due, and a toast otherwise.
            case 3: {
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    showBackgroundLocationDialog();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(this, FrontLocationPermissions.locationPermissions)) {
                        new AlertDialog.Builder(this).setTitle(R.string.permission_title).setMessage(R.string.permission_location_neverask).setPositiveButton(R.string.alert_confirm, null).show();
                    } else {
                        Toast.makeText(this, R.string.permission_denied_warning, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            // Background result: only a denial that still has a rationale due gets a toast; a
            // grant or a never-ask denial shows nothing.
            case 4: {
                if (!PermissionUtils.verifyPermissions(grantResults) && PermissionUtils.shouldShowRequestPermissionRationale(this, FrontLocationPermissions.backgroundLocationPermissions)) {
                    Toast.makeText(this, R.string.permission_denied_warning, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
