/*
 * Runs Android BLE scanning and GATT connections on top of the shared state in BaseBleManager. The
 * self-reposting scanRunnable starts a filtered scan about once a second when auto-connect is on,
 * and stops it after 20 seconds. Matches go to onDeviceFound. Connects, notification changes and
 * writes run as TaskQueue jobs keyed by address. gattCallback releases the current job through
 * refreshTimeout and rebroadcasts each event as a local Intent carrying the address. Open clients
 * live in the static gattMap, capped at four. Addresses that cannot be served now are parked in
 * pendingConnections and connected on a later scan match.
 */
package ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import hk.com.obmero.weather.ObmeRoApplication;
import hk.ideaslab.ble.ILBLEDeviceCharacteristic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AndroidBleManager extends BaseBleManager {

    /**
     * Maps each address to its open client. The constructor assigns a synchronized map, so this is
     * null until one manager has been built. ConnectTask adds entries; disconnect, the disconnect
     * callback and GattTimeoutTask remove them.
     */
    static public Map<String, BluetoothGatt> gattMap = null;

    /**
     * Holds the timeout jobs that ConnectTask posts per address, but only while
     * connectTimeoutEnabled is set.
     */
    static public Map<String, GattTimeoutTask> closeTasks = new HashMap<>();

    /**
     * Guards starting and stopping a scan, so scanRunnable and stopScan cannot interleave their
     * changes to the scanning flag.
     */
    public Object scanLock = new Object();
    public Handler scanHandler = new Handler();

    /**
     * Both times are in milliseconds from Date; -1 means no scan has started or stopped yet.
     */
    public long scanStartTime = -1;
    public long scanStopTime = -1;
    /**
     * Used only on releases before Lollipop, where scanning goes through
     * BluetoothAdapter.startLeScan.
     */
    public final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice scanDevice, int rssi, byte[] scanRecord) {
            onDeviceFound(scanDevice, rssi, scanRecord);
        }
    };


    /**
     * Used on Lollipop and later. Each result is passed to onDeviceFound with its raw
     * advertisement bytes.
     */
    public ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                onDeviceFound(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // Failures are only logged. The scanning flag is not reset here, so the next start
            // waits until scanRunnable reaches its 20-second stop.
            Log.e("ILAndroidBLEManager", "onScanFailed " + errorCode);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                switch (errorCode) {
                    case ScanCallback.SCAN_FAILED_ALREADY_STARTED:
                        break;
                    case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                        break;
                    case ScanCallback.SCAN_FAILED_INTERNAL_ERROR:
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Every event that answers a queued job calls refreshTimeout, which lets TaskQueue run its
     * next job for any device.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String ad = gatt.getDevice().getAddress();
            Intent intent = new Intent("connection state change");
            intent.putExtra("address", ad);
            intent.putExtra("connection state", newState);
            intent.putExtra("status", status);
            broadcastManager.sendBroadcast(intent);
            // On a successful connect, service discovery starts. If the connect reports an error
            // status and the system does not see the link as up, the address is parked in
            // pendingConnections and the current job is released.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    AndroidBleManager.this.discoverServices(ad);
                } else {
                    if (!AndroidBleManager.this.isConnected(ad)) {
                        AndroidBleManager.this.pendingConnections.add(ad);
                        refreshTimeout(AndroidBleManager.this);
                    }
                }
            } else {
                // On any state other than connected, the client is closed and removed from
                // gattMap, so a later connect() for this address is not refused as a duplicate.
                TaskQueue.getInstance().cancel(ad);

                gatt.close();

                synchronized (gattMap) {
                    gattMap.remove(ad);
                }

                // reconnect
                if (getDeviceState(ad).shouldReconnect) {

                    // The address becomes pending and the scan is stopped. AutoConnectTask then
                    // writes back the autoConnect value read here after 1000 ms, undoing any
                    // change made in between. scanRunnable restarts scanning, and the next match
                    // reconnects the device.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pendingConnections.add(ad);
                            boolean wasAutoConnect = autoConnect;
                            stopScan();
                            handler.postDelayed(new AutoConnectTask(AndroidBleManager.this, wasAutoConnect), 1000);
                        }
                    }, 0);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery completes the job started by the connect, so the next queued job can run.
            refreshTimeout(AndroidBleManager.this);

            Intent intent = new Intent("service discovered");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("status", status);
            broadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Completes the read job. The characteristic is copied into an
            // ILBLEDeviceCharacteristic so it can travel as an Intent extra.
            refreshTimeout(AndroidBleManager.this);
            Intent intent = new Intent("char read");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("status", status);
            intent.putExtra("char", new ILBLEDeviceCharacteristic(characteristic));
            broadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Completes the job queued by writeCharacteristic.
            refreshTimeout(AndroidBleManager.this);
            Intent intent = new Intent("char write");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("status", status);
            intent.putExtra("char", new ILBLEDeviceCharacteristic(characteristic));
            broadcastManager.sendBroadcast(intent);
        }


        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            // Completes the job queued by NotificationTask, which writes this descriptor.
            refreshTimeout(AndroidBleManager.this);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications arrive unasked, so they release no queued job and only rebroadcast the
            // new value.
            Intent intent = new Intent("char change");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("char", new ILBLEDeviceCharacteristic(characteristic));
            broadcastManager.sendBroadcast(intent);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt,
                                     int rssi,
                                     int status) {

            // Delays the pending updateRunnable by 500 ms without releasing any queued job.
            handler.removeCallbacks(updateRunnable);
            handler.postDelayed(updateRunnable, 500);

            Intent intent = new Intent("read rssi");
            intent.putExtra("address", gatt.getDevice().getAddress());
            intent.putExtra("status", status);
            intent.putExtra("rssi", rssi);
            broadcastManager.sendBroadcast(intent);
        }

    };

    /**
     * Releases the current TaskQueue job and reposts updateRunnable 500 ms later. Removing the
     * earlier post first keeps at most one post pending, so a burst of events reapplies
     * autoConnect only once.
     */
    static public void refreshTimeout(AndroidBleManager bleManager) {
        TaskQueue.getInstance().releaseCurrent();
        bleManager.handler.removeCallbacks(bleManager.updateRunnable);
        bleManager.handler.postDelayed(bleManager.updateRunnable, 500);
    }

    /**
     * Called only from onConnectionStateChange. It stops scanning before discovery, and otherwise
     * just logs when no client is stored or the link is down.
     */
    private void discoverServices(String ad) {
        BluetoothGatt gatt = gattMap.get(ad);
        if (gatt != null && isConnected(ad)) {
            if (isConnected(gatt.getDevice().getAddress())) {
                stopScan();
                gatt.discoverServices();
            } else {
                TaskQueue.getInstance().releaseCurrent();
            }
        } else {
            Log.w("ILAndroidBLEManager", "device is not connected");
        }
    }

    /**
     * Posted 5000 ms after a connect starts. It closes the client, drops it from gattMap and parks
     * the address in pendingConnections, so the next scan match connects the device again.
     */
    public class GattTimeoutTask implements Runnable {

        public BluetoothGatt gatt = null;

        public GattTimeoutTask(BluetoothGatt gatt) {
            this.gatt = gatt;
        }

        @Override
        public void run() {
            pendingConnections.add(gatt.getDevice().getAddress());
            gatt.close();
            gattMap.remove(gatt.getDevice().getAddress());
        }
    }

    /**
     * Polls every 1000 ms on scanHandler and reposts itself at the end. A scan starts only when
     * autoConnect is on, no scan runs, more than 1000 ms have passed since the last stop, runLock
     * has a free permit and fewer than 4 clients are open.
     */
    public Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            long now = new Date().getTime();

            if (autoConnect && !scanning &&
                    (scanStopTime == -1 || (now - scanStopTime) > 1000) &&
                    TaskQueue.getInstance().runLock.availablePermits() != 0) {

                if ((autoConnect || pendingConnections.size() != 0) && gattMap.size() < 4) {

                    synchronized (scanLock) {
                        if (!scanning) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                if (adapter.getBluetoothLeScanner() != null) {
                                    // The foreground uses aggressive matching and low-latency
                                    // scanning; the background uses sticky matching and balanced
                                    // scanning.
                                    boolean aggressiveScan = !ObmeRoApplication.inBackground;
                                    ScanSettings.Builder builder = new ScanSettings.Builder();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        builder.setMatchMode(aggressiveScan ? ScanSettings.MATCH_MODE_AGGRESSIVE : ScanSettings.MATCH_MODE_STICKY);
                                    }
                                    builder.setScanMode(aggressiveScan ? ScanSettings.SCAN_MODE_LOW_LATENCY : ScanSettings.SCAN_MODE_BALANCED);
                                    // Any earlier scan on the same callback is stopped first, so
                                    // starting again does not meet an already-started scan.
                                    adapter.getBluetoothLeScanner().stopScan(scanCallback);

                                    UUID uuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
                                    // Only advertisers that list this service UUID are reported to
                                    // scanCallback.
                                    List<ScanFilter> bleScanFilters = new ArrayList<>();
                                    bleScanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());

                                    adapter.getBluetoothLeScanner().startScan(bleScanFilters, builder.build(), scanCallback);
                                }
                            } else {
                                // The pre-Lollipop path has no filter, so every device nearby
                                // reaches onDeviceFound.
                                adapter.stopLeScan(leScanCallback);
                                adapter.startLeScan(leScanCallback);
                            }
                            scanStartTime = new Date().getTime();
                            scanning = true;
                        } else {
                            Log.w("ILAndroidBLEManager", "already scanning");
                        }
                    }
                }
            }

            // always stop the scan after 20 seconds
            if (!autoConnect && pendingConnections.size() == 0 ||
                    (now - scanStartTime) > 1000 * 20) {
                // && binds tighter than ||, so the scan stops when auto-connect is off with
                // nothing pending, or when the scan began over 20000 ms ago. For example, a scan
                // started at time 0 is stopped by the tick at about 21000. Because a restart needs
                // more than 1000 ms since the stop, scans run about 20 s with gaps of one or two
                // ticks.
                if (scanning) {
                    stopScan();
                }
            }
            // The runnable reposts itself on every tick whatever happened. Only close() ends the
            // loop, by removing it from scanHandler.
            scanHandler.postDelayed(scanRunnable, 1000);
        }
    };

    /**
     * Relies on the static context that getInstance sets first. It throws RuntimeException when
     * Bluetooth is absent or switched off, so no manager exists in those cases.
     */
    public AndroidBleManager() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                throw new RuntimeException("not supported");
            }
        }
        if (adapter == null) {
            adapter = bluetoothManager.getAdapter();
        }
        // Checks if Bluetooth is supported on the device.
        if (adapter == null) {
            throw new RuntimeException("not supported");
        }

        if (!adapter.isEnabled()) {
            throw new RuntimeException("not enabled");
        }

        // The first scan tick comes 1000 ms later and reads gattMap, which is assigned on the next
        // line.
        scanHandler.postDelayed(scanRunnable, 1000);
        gattMap = Collections.synchronizedMap(new HashMap<String, BluetoothGatt>());
        // Replaces the static device map, dropping any DeviceState entries left from an earlier
        // manager.
        devices = new HashMap<String, DeviceState>();
    }

    @Override
    public void close() {
        scanHandler.removeCallbacks(scanRunnable);
        stopScan();
    }

    @Override
    public boolean disconnect(String ad) {

        BluetoothGatt gatt = gattMap.get(ad);
        if (gatt != null && isConnected(ad)) {
            DeviceState deviceState = getDeviceState(ad);
            deviceState.shouldReconnect = false;
            gatt.disconnect();
            return true;
        } else {
            if (gatt != null) {
                // A client still connecting is closed, or it stays open with nothing to reach it.
                gatt.close();
                gattMap.remove(ad);
            }
            Log.w("ILAndroidBLEManager", "device is not connected");
            return false;
        }
    }

    @Override
    public DeviceState getDeviceState(String ad) {
        return AndroidBleManager.devices.get(ad);
    }

    @Override
    public boolean setNotification(String ad, String serviceUuid, String charUuid, boolean enable) {
        final byte value[];
        if (enable) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        }
        BluetoothGatt gatt = gattMap.get(ad);
        TaskQueue.getInstance().enqueue(ad, new NotificationTask(this, gatt, ad, serviceUuid, charUuid, enable, value));
        return true;
    }

    @Override
    public void stopScan() {
        synchronized (scanLock) {
            handler.removeCallbacks(updateRunnable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (adapter.getBluetoothLeScanner() != null) {
                    adapter.getBluetoothLeScanner().stopScan(scanCallback);
                }
            } else {
                adapter.stopLeScan(leScanCallback);
            }
            scanStopTime = new Date().getTime();
            scanning = false;
        }
    }

    @Override
    public boolean connect(String dAdd) {
        // With four clients open, a fifth address is parked in pendingConnections and is connected
        // from onDeviceFound once a scan sees it.
        if (!gattMap.containsKey(dAdd) && gattMap.size() >= 4) {
            pendingConnections.add(dAdd);
            return false;
        }

        if (gattMap.containsKey(dAdd)) {
            Log.e("ILAndroidBLEManager", "Device already in mGattMap when smartConnectDevice() is called");
            return false;
        }

        final BluetoothDevice device = adapter.getRemoteDevice(dAdd);

        if (isConnected(dAdd)) {
            Log.w("ILAndroidBLEManager", "device already connected");
        } else {
            TaskQueue.getInstance().enqueue(dAdd, new ConnectTask(this, dAdd, device));
            return true;
        }
        return false;
    }

    @Override
    public void enableAutoConnect() {
        autoConnect = true;
    }

    @Override
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }


    @Override
    public void disableAutoConnect() {
        autoConnect = false;
        // we only stop scan here, but the timer and scanLock still work
        if (pendingConnections.size() == 0) {
            stopScan();
        }
    }

    /**
     * Request a write on a given {@code BluetoothGattCharacteristic}. The write
     * result is reported asynchronously through the
     * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param dAdd               The address of the device.
     * @param serviceUuid        The service containing the characteristic.
     * @param characteristicUuid The characteristic to write to.
     * @param charValue          The value to write
     * @return If true, the write operation was queued.
     */
    @Override
    public boolean writeCharacteristic(final String dAdd, final String serviceUuid, final String characteristicUuid, final byte[] charValue) {
        final BluetoothGatt gatt = gattMap.get(dAdd);

        if (gatt == null || !isConnected(dAdd)) {
            Log.w("ILAndroidBLEManager", "device is not connected");
            return false;
        }
        // check that the requested service has been discovered
        final BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            Log.w("ILAndroidBLEManager", "cannot find requested service, maybe discover service not finished yet");
            return false;
        }

        // The job checks the link again when it runs. Every path that starts no write releases the
        // queue itself; a started write is released by onCharacteristicWrite.
        TaskQueue.getInstance().enqueue(dAdd, new Runnable() {
            @Override
            public void run() {
                if (isConnected(dAdd)) {
                    BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(characteristicUuid));
                    if (c != null) {
                        c.setValue(charValue);
                        stopScan();
                        gatt.writeCharacteristic(c);
                    } else {
                        Log.w("ILAndroidBLEManager", "chara is null");
                        TaskQueue.getInstance().releaseCurrent();
                    }
                } else {
                    TaskQueue.getInstance().releaseCurrent();
                }
            }
        });


        return true;
    }

    /**
     * Asks the system for the GATT link state rather than gattMap, so a client still connecting is
     * in the map but not yet connected.
     */
    public boolean isConnected(String ad) {
        final BluetoothDevice device = adapter.getRemoteDevice(ad);
        return bluetoothManager.getConnectionState(device, BluetoothGatt.GATT) == BluetoothProfile.STATE_CONNECTED;
    }
}
