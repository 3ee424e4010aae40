/*
 * Queue job that opens a GATT client for one address and records it in gattMap. With
 * connectTimeoutEnabled set, it also schedules a GattTimeoutTask.
 */
package ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

public class ConnectTask implements Runnable {
    public final AndroidBleManager manager;
    public final String address;
    public final BluetoothDevice device;

    public ConnectTask(AndroidBleManager manager, String address, BluetoothDevice device) {
        this.manager = manager;
        this.address = address;
        this.device = device;
    }

    @Override
    public void run() {
        // Each early exit releases the queue itself. After a connect starts, the job stays held
        // until a GATT callback calls refreshTimeout.
        if (AndroidBleManager.gattMap.size() >= 4) {
            TaskQueue.getInstance().releaseCurrent();
            return;
        }
        if (AndroidBleManager.gattMap.containsKey(address)) {
            Log.w("ILAndroidBLEManager", "old gatt found");
            TaskQueue.getInstance().releaseCurrent();
            return;
        }

        // Scanning is stopped before connecting, as for other GATT operations.
        manager.stopScan();

        Context context = AndroidBleManager.context;
        // Passing false asks for a direct connection rather than a background auto-connect.
        final BluetoothGatt gatt = device.connectGatt(context, false, manager.gattCallback);

        // Adding the client at once lets connect() refuse duplicates and keeps the four-client cap
        // counting links still being opened.
        synchronized (AndroidBleManager.gattMap) {
            AndroidBleManager.gattMap.put(address, gatt);
        }
        if (BaseBleManager.connectTimeoutEnabled) {
            // close the gatt and retry later if it has not connected within the timeout
            AndroidBleManager.GattTimeoutTask job = manager.new GattTimeoutTask(gatt);
            AndroidBleManager.closeTasks.put(address, job);
            manager.handler.postDelayed(job, 5000);
        }

    }
}
