/*
 * Click handler for a device list row that connects to that row's sensor by address, through the
 * adapter's activity.
 */
package app.ui.handler;

import android.view.View;

import app.database.Sensor;

import hk.com.obmero.weather.activity.MainActivity;

public class ShowDeviceClickListener implements View.OnClickListener {
    public final MainActivity.DeviceAdapter owner;
    public final Sensor device;

    public ShowDeviceClickListener(MainActivity.DeviceAdapter owner, Sensor device) {
        this.owner = owner;
        this.device = device;
    }

    @Override
    public void onClick(View view) {
        // Passes only the address; the rest of the Sensor is not used here.
        MainActivity.connectDevice(this.owner.activity, this.device.address);
    }
}
