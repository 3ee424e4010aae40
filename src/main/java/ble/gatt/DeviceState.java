/*
 * Per-address record of the scanned device and whether a dropped link should be reconnected;
 * shouldReconnect starts false.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;

public class DeviceState {
    public DeviceState(){

    }

    public DeviceState(BluetoothDevice device){
        this.device = device;
    }

    public BluetoothDevice device;
    public boolean shouldReconnect = false;
}
