/*
 * Queue job that turns notifications for one characteristic on or off. It enables them locally and
 * writes the configuration descriptor that the manager picked. Its completion comes from
 * onDescriptorWrite in AndroidBleManager, which releases the queue.
 */
package ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public class NotificationTask implements Runnable {
    public final String address;
    public final String serviceUuid;
    public final String characteristicUuid;
    public final boolean enable;
    public final BluetoothGatt gatt;
    public final byte value[];
    public final AndroidBleManager manager;

    public NotificationTask(AndroidBleManager manager, BluetoothGatt gatt, String address, String serviceUuid, String characteristicUuid, boolean enable, byte[] value) {
        this.gatt = gatt;
        this.address = address;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.enable = enable;
        this.value = value;
        this.manager = manager;
    }

    @Override
    public void run() {
        // The link is checked when the job runs, not when it was queued, because the device may
        // have dropped in between.
        if (gatt != null && manager.isConnected(address)) {
            BluetoothGattService gattService = gatt.getService(UUID.fromString(serviceUuid));
            BluetoothGattCharacteristic gattChar = gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristicUuid));
            // This is the standard Client Characteristic Configuration descriptor. Missing the
            // service, the characteristic or the descriptor all lead to the same warning branch.
            BluetoothGattDescriptor descriptor = gattChar == null ? null : gattChar.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            if (descriptor != null) {
                // Both steps are needed: the local setting routes changes to
                // onCharacteristicChanged, and the descriptor write tells the device to send them.
                gatt.setCharacteristicNotification(gattChar, enable);
                descriptor.setValue(value);
                manager.stopScan();
                gatt.writeDescriptor(descriptor);
            } else {
                Log.w("ILAndroidBLEManager", "cannot find requested service, maybe discover service not finished yet");
                // No GATT call is made, so the job releases the queue here; otherwise TaskQueue
                // would stall waiting for a callback.
                AndroidBleManager.refreshTimeout(manager);
            }
        } else {
            Log.w("ILAndroidBLEManager", "device is not connected");
            // Same release as above, covering a client that is missing or disconnected.
            AndroidBleManager.refreshTimeout(manager);
        }
    }
}
