/*
 * Holds the state and entry points shared by the BLE managers: one static instance, the static
 * device map, the scanning flag and the broadcast manager used to publish events. getInstance
 * stores the context and builds an AndroidBleManager when the hardware supports BLE. Scan matches
 * come into onDeviceFound, which either connects a pending address or announces the device.
 * restoreState switches announcements to saved device names only.
 */
package ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class BaseBleManager {
    public static BluetoothManager bluetoothManager;
    public static LocalBroadcastManager broadcastManager;
    public static BluetoothAdapter adapter = null;

    /**
     * Holds one DeviceState per address, kept by addDevice so that the first entry for an address
     * stays.
     */
    public static Map<String, DeviceState> devices = new HashMap<>();
    public static Context context = null;
    /**
     * Only when set does ConnectTask post a 5000 ms GattTimeoutTask after starting a connection.
     */
    public static boolean connectTimeoutEnabled = false;
    /**
     * Static, so it holds for the single manager. It is set and cleared under scanLock.
     */
    public static boolean scanning = false;

    public static BaseBleManager instance = null;
    public BleCallback callback = null;
    /**
     * Holds addresses to connect the next time a scan sees them. onDeviceFound removes each
     * address before connecting it.
     */
    public Set<String> pendingConnections = new HashSet<>();

    public boolean autoConnect = false;
    public Bundle savedState = null;
    public boolean restored = false;

    /**
     * Bound to the looper of the thread that builds the manager, so posted jobs and GATT
     * follow-ups run on that thread.
     */
    public Handler handler = new Handler(Looper.myLooper());
    public abstract DeviceState getDeviceState(String ad);
    public abstract void close();
    public abstract boolean connect(String ad);
    public abstract boolean disconnect(String ad);
    public abstract boolean writeCharacteristic(String ad, String serviceUuid, String charUuid, byte[] value);
    public abstract boolean setNotification(String ad, String serviceUuid, String charUuid, boolean enable);
    public abstract void stopScan();

    /**
     * Reapplies the current autoConnect value through the subclass. refreshTimeout and the RSSI
     * callback post it 500 ms after GATT events.
     */
    public Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            setAutoConnect(autoConnect);
        }
    };

    public abstract void enableAutoConnect();

    public abstract void setAutoConnect(boolean b);

    public abstract void disableAutoConnect();

    /**
     * Throws if a context is already stored, so clearInstance must run before calling this again.
     * Returns null when the device lacks the BLE feature, and lets constructor exceptions
     * propagate.
     */
    public static BaseBleManager getInstance(Context context, BleCallback callback) {
        if (BaseBleManager.context != null) {
            throw new RuntimeException("must call close() if getManager(context, callback) is not called the first time in your app");
        }
        BaseBleManager.context = context;
        broadcastManager = LocalBroadcastManager.getInstance(context);
        if (instance == null) {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                instance = new AndroidBleManager();
            }
        }
        if (instance != null) {
            instance.callback = callback;
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
        context = null;
    }

    /**
     * Returns false, and keeps the existing entry, when the address is already known.
     */
    public boolean addDevice(String ad, BluetoothDevice device) {

        if (!devices.containsKey(ad)) {
            DeviceState deviceState = new DeviceState(device);
            devices.put(ad, deviceState);
        } else {
            return false;
        }
        return true;
    }

    /**
     * A pending address is connected whatever autoConnect says. Otherwise, with autoConnect on
     * after a restore, only devices whose name matches a saved "device key" entry, ignoring case,
     * are announced. For example, with keys ["ABC"] a device named "abc" passes and an unnamed
     * device is skipped.
     */
    public void onDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (pendingConnections.contains(device.getAddress())) {
            pendingConnections.remove(device.getAddress());
            addDevice(device.getAddress(), device);

            connect(device.getAddress());

        } else if (autoConnect) {
            if (restored) {
                ArrayList<String> keys = savedState.getStringArrayList("device key");
                boolean e = false;
                if (keys != null && device.getName() != null) {
                    for (String k : keys) {
                        if (device.getName().equalsIgnoreCase(k)) {
                            e = true;
                            break;
                        }
                    }
                }

                if (!e) {
                    if (restored) {
                        // check the key contains name first, if not contain, return
                        return;
                    }
                }
            }

            addDevice(device.getAddress(), device);
            Intent intent = new Intent("device scanned");
            intent.putExtra("address", device.getAddress());
            intent.putExtra("rssi", rssi);
            intent.putExtra("advertisement", scanRecord);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * savedState must not be null, because onDeviceFound reads its key list once autoConnect is
     * enabled here.
     */
    public void restoreState(Bundle savedState) {
        this.savedState = savedState;
        restored = true;
        enableAutoConnect();
    }

    public interface BleCallback {
    }
}
