/*
 * Android bound service that owns the shared BaseBleManager, keeps the app in the foreground while
 * bound, and turns the manager's local broadcasts into sensor updates. onCreate builds the manager
 * and registers two receivers: stateReceiver follows the system Bluetooth adapter state, and
 * deviceReceiver handles scan, connection, service-discovery, characteristic and RSSI events. Both
 * receivers cast the service to AFService and read or change its candidates, sensors,
 * pendingAddresses and per-address taskQueues, so the running service must be an AFService.
 * Characteristic events go to the first task in that device's queue, and reading notifications are
 * decoded into SensorData.
 */
package ble.gatt;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.Sensor;
import app.database.SensorData;
import ble.task.BleTask;
import ble.task.ConnectTask;
import hk.com.obmero.weather.service.AFService;
import hk.ideaslab.ble.ILBLEDeviceCharacteristic;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public abstract class BaseBleService extends Service implements BaseBleManager.BleCallback {

    /**
     * Stays null if BaseBleManager.getInstance throws in onCreate; stateReceiver replaces it when
     * the adapter turns on again.
     */
    public BaseBleManager manager = null;
    /**
     * The same binder is returned by every onBind, so all clients reach this one service instance
     * through it.
     */
    public LocalBinder binder = new LocalBinder(this);
    /**
     * Counts live bindings: onBind adds one and onUnbind subtracts one.
     */
    public int bindCount = 0;

    public HandlerThread handlerThread = null;
    public LocalBroadcastManager broadcaster;

    /**
     * These statics feed the foreground notification built in onBind, so they must be set before
     * the first bind on Android 8.0 and later. foregroundStarted is only ever set to true in this
     * class, so the notification is posted at most once while the class stays loaded.
     */
    public static Intent contentIntent;
    public static String notificationText;
    public static int smallIcon;
    public static String channelId;
    public static boolean foregroundStarted;

    /**
     * Carries a reference to the service so a bound client can cast it and call the service
     * directly.
     */
    public static class LocalBinder extends Binder {
        public Service service;
        public LocalBinder(Service service){
            this.service = service;
        }
    }

    // Hook invoked after an RSSI read; does nothing by default.
    public void onRssiRead() {}

    /**
     * Queued tasks for the address are dropped before the link is closed. If a task for this
     * address holds the queue's run lock, cancel releases it, so another device's tasks can run.
     */
    public void disconnect(String address){
        TaskQueue queue = TaskQueue.getInstance();
        queue.cancel(address);
        manager.disconnect(address);
    }

    @Override
    public IBinder onBind(Intent intent) {
        bindCount++;
        Boolean startForegroundService = true;
        Bundle extras = intent.getExtras();
        if(extras != null){
            String value = (String) extras.get("foregroundService");
            if("false".equalsIgnoreCase(value)){
                startForegroundService = false;
            }
        }
        // Notification.Builder with a channel id needs API 26, hence the version check.
        if(!foregroundStarted && startForegroundService && Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            foregroundStarted = true;
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this,0, contentIntent, 0);
            Notification notification = new Notification.Builder(getApplicationContext(), channelId).setSmallIcon(smallIcon)
                    .setContentText(String.format("%s is running", notificationText))
                    .setAutoCancel(true)
                    .setGroup("startforeground")
                    .setContentIntent(resultPendingIntent)
                    .setSound(null)
                    .build();

            //Start foreground service.
            startForeground(1039847005, notification);
        }
        return binder;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        handlerThread = new HandlerThread("ILBLEService");
        handlerThread.start();

        broadcaster = LocalBroadcastManager.getInstance(this);

        try {
            // On failure the singleton is cleared so that the next getInstance call, such as the
            // one in stateReceiver on STATE_ON, builds a fresh manager instead of reusing a broken
            // one.
            manager = BaseBleManager.getInstance(this, this);
        }catch (Exception e){
            e.printStackTrace();
            BaseBleManager.clearInstance();
            Intent intent = new Intent("Bluetooth error");
            intent.putExtra("error reason", e.getMessage());
            broadcaster.sendBroadcast(intent);
        }
        // Each action added here has a matching branch in deviceReceiver; an action left out of
        // the filter is never delivered to it.
        IntentFilter filter = new IntentFilter("device scanned");
        filter.addAction("connection state change");
        filter.addAction("service discovered");
        filter.addAction("char read");
        filter.addAction("char write");
        filter.addAction("char change");
        filter.addAction("read rssi");
        broadcaster.registerReceiver(deviceReceiver, filter);

        // Adapter state changes come from the system, so this receiver is registered on the
        // Context, not on the local broadcaster.
        final IntentFilter bluetoothState = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(stateReceiver, bluetoothState);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(manager != null) {
            manager.close();
            BaseBleManager.clearInstance();
        }
        unregisterReceiver(stateReceiver);
        broadcaster.unregisterReceiver(deviceReceiver);
        handlerThread.quit();
        BaseBleManager.context = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        bindCount--;
        return super.onUnbind(intent);
    }

    /**
     * On STATE_OFF the manager keeps its instance but loses its context. On STATE_ON the manager
     * is fetched again and device keys are sent again; if that throws, the singleton is cleared.
     * The turning-on and turning-off states are ignored.
     */
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if(manager != null) {
                            manager.context = null;
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        try{
                            manager = BaseBleManager.getInstance(BaseBleService.this, BaseBleService.this);
                            AFService service = (AFService) BaseBleService.this;
                            service.sendDeviceKeys();
                        }catch(Exception e){
                            e.printStackTrace();
                            BaseBleManager.clearInstance();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    /**
     * Every branch reads the "address" extra and uses it as the key into the AFService maps and
     * task queues.
     */
    public BroadcastReceiver deviceReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            String address = intent.getStringExtra("address");
            if(action.equals("device scanned")){
                // The RSSI defaults to -1 when the intent has no "rssi" extra.
                int rssi = intent.getIntExtra("rssi", -1);
                byte[] advertisement = intent.getByteArrayExtra("advertisement");
                AFService service = (AFService) BaseBleService.this;
                AdvertisementParser advertisementData = new AdvertisementParser(advertisement);
                // Only advertisements with manufacturer data (AD type 0xff) carry a reading.
                if (advertisementData.records == null) {
                    return;
                }
                // The last-seen time is updated for every parsed advertisement, including devices
                // that are never accepted as candidates.
                service.lastSyncTimes.put(address, new Date());
                // A device that is neither a candidate nor a paired sensor is checked as a new
                // candidate.
                if (!service.candidates.containsKey(address) && !service.sensors.containsKey(address)) {
                    SensorData data = new SensorData(advertisementData.records);
                    BluetoothDevice device = service.manager.getDeviceState(address).device;
                    Sensor sensor = Sensor.findByAddress(address);
                    sensor.data = data;
                    // -1 marks an unset type, which is filled from the packet's sensor code. Type
                    // 0 returns before the device is added to candidates, so the same device is
                    // checked again on its next advertisement.
                    if (sensor.sensorType == -1) {
                        sensor.setSensorType(data.sensorCode);
                    }
                    if (sensor.sensorType == 0) {
                        return;
                    }
                    // The packet is appended as one line to a log file in external storage; any
                    // IOException is printed and scanning goes on.
                    String logLine = "packet: " + AFService.toHexString(advertisementData.records) + " sensor type: " + sensor.sensorType
                            + " address: " + sensor.address + " " + new Date();
                    File externalStorageDirectory = Environment.getExternalStorageDirectory();
                    File logFile = new File(externalStorageDirectory, "Thermsmart_log.txt");
                    if (!logFile.exists()) {
                        try {
                            logFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
                        writer.append(logLine);
                        writer.newLine();
                        writer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.e("AFService", "packet: " + AFService.toHexString(advertisementData.records) + " sensor type: " + sensor.sensorType
                            + " address: " + sensor.address);
                    sensor.productName = device.getName();
                    service.candidates.put(address, sensor);
                    // Only mode 2 with sensor code 4 sends the "high temp discovered" broadcast;
                    // every other candidate sends "discovered".
                    if (data.mode == 2 && data.sensorCode == 4) {
                        service.broadcaster.sendBroadcast(new Intent("high temp discovered"));
                    } else {
                        service.broadcaster.sendBroadcast(new Intent("discovered"));
                    }
                }
                // For a paired sensor, the first queued task is started through waitForPairing
                // when no task is current. A pending address also triggers a connect with
                // auto-reconnect.
                if (service.sensors.containsKey(address)) {
                    if (service.currentTask == null) {
                        List<BleTask> tasks = service.taskQueues.get(address);
                        if (tasks.size() != 0) {
                            service.waitForPairing(address, tasks.get(0));
                        }
                    }
                    if (service.pendingAddresses.contains(address)) {
                        service.manager.connect(address);
                        service.manager.getDeviceState(address).shouldReconnect = true;
                    }
                    Sensor sensor = service.sensors.get(address);
                    // Example: a new RSSI of -61 and a stored -80 give -21.35 + -52 = -73.35,
                    // which the int cast truncates to -73.
                    service.updateSensorData(sensor, new SensorData(advertisementData.records));
                    SensorData data = sensor.data;
                    // Smooth the signal strength with an exponential moving average.
                    data.rssi = (int) (rssi * 0.35 + data.rssi * 0.65);
                }
            }
            else if(action.equals("connection state change")){
                int connectionState = intent.getIntExtra("connection state", -1);
                AFService service = (AFService) BaseBleService.this;
                // State 0 is handled as a lost link: the timeout of the head task is cancelled and
                // pending sensors are notified with false. Every other state notifies pending
                // sensors with true.
                if (connectionState == 0) {
                    List<BleTask> tasks = service.taskQueues.get(address);
                    if (tasks != null && tasks.size() != 0) {
                        service.taskQueues.get(address).get(0).cancelTimeout();
                    }
                    if (service.pendingAddresses.contains(address)) {
                        Sensor sensor = service.sensors.get(address);
                        Uri uri = Uri.parse("android.resource://hk.com.obmero.weather/2131427329");
                        service.notifier.notifyConnection(sensor.alias, false, uri);
                    }
                } else if (service.pendingAddresses.contains(address)) {
                    Sensor sensor = service.sensors.get(address);
                    Uri uri = Uri.parse("android.resource://hk.com.obmero.weather/2131427329");
                    service.notifier.notifyConnection(sensor.alias, true, uri);
                }
            }
            else if(action.equals("service discovered")){
                int status = intent.getIntExtra("status", -1);
                AFService service = (AFService) BaseBleService.this;
                // Status 0 means discovery succeeded. The ConnectTask runs 2000 ms later on the
                // service handler.
                if (status == 0) {
                    service.handler.postDelayed(new ConnectTask(service, address, address), 2000L);
                }
            }
            else if(action.equals("char read")){
                // Read, write and change events go only to index 0 of the address's list, so the
                // head task is taken to be the one in flight.
                ILBLEDeviceCharacteristic ch = intent.getParcelableExtra("char");
                AFService service = (AFService) BaseBleService.this;
                List<BleTask> tasks = service.taskQueues.get(address);
                if (tasks != null && tasks.size() != 0) {
                    service.taskQueues.get(address).get(0).onNotify(ch.value);
                }
            }
            else if(action.equals("char write")){
                AFService service = (AFService) BaseBleService.this;
                List<BleTask> tasks = service.taskQueues.get(address);
                if (tasks != null && tasks.size() != 0) {
                    service.taskQueues.get(address).get(0).onWrite();
                }
            }
            else if(action.equals("char change")){
                ILBLEDeviceCharacteristic ch = intent.getParcelableExtra("char");
                AFService service = (AFService) BaseBleService.this;
                List<BleTask> tasks = service.taskQueues.get(address);
                if (tasks != null && tasks.size() != 0) {
                    service.taskQueues.get(address).get(0).onResponse(ch.value);
                }
                // Notifications starting with 0xD6 carry a full sensor reading.
                if (service.pendingAddresses.contains(address) && ch.value != null && ch.value.length >= 18
                        && (ch.value[0] & 0xff) == 214) {
                    Sensor sensor = service.sensors.get(address);
                    if (sensor != null) {
                        byte[] value = ch.value;
                        // The bytes are boxed because the slices passed to decodeReading are taken
                        // from a Byte array.
                        Byte[] bytes = new Byte[value.length];
                        for (int index = 0; index < value.length; index++) {
                            bytes[index] = value[index];
                        }
                        SensorData data = new SensorData();
                        data.timestamp = new Date();
                        data.rawBytes = new Byte[0];
                        // The event code is read unsigned (0-255), and any nonzero code sets
                        // alertFlag.
                        data.alertFlag = (data.flags = bytes[1].byteValue() & 0xff) != 0;
                        byte flags = bytes[2];
                        // For example, flags 0x2C give mode 2, flagBit true and sensorCode 4.
                        data.mode = (flags & 0xf0) >> 4;
                        data.flagBit = (flags & 8) > 0;
                        data.sensorCode = flags & 7;
                        // Layout: bytes 3-8 hold temperature, maximum and minimum as 2-byte
                        // readings, bytes 9-11 hold single-byte humidity values, and bytes 12-17
                        // hold the alternate temperature set. copyOfRange excludes its end index.
                        data.temperature = data.decodeReading(Arrays.copyOfRange(bytes, 3, 5));
                        data.maxTemp = data.decodeReading(Arrays.copyOfRange(bytes, 5, 7));
                        data.minTemp = data.decodeReading(Arrays.copyOfRange(bytes, 7, 9));
                        data.humidity = data.decodeByte(bytes[9]);
                        data.maxHumidity = data.decodeByte(bytes[10]);
                        data.minHumidity = data.decodeByte(bytes[11]);
                        // The heat index is computed only in mode 1, after temperature and
                        // humidity have been filled in.
                        if (data.mode == 1) {
                            data.computeHeatIndex();
                        }
                        data.altTemp = data.decodeReading(Arrays.copyOfRange(bytes, 12, 14));
                        data.altMaxTemp = data.decodeReading(Arrays.copyOfRange(bytes, 14, 16));
                        data.altMinTemp = data.decodeReading(Arrays.copyOfRange(bytes, 16, 18));
                        service.updateSensorData(sensor, data);
                    }
                }
            }
            else if(action.equals("read rssi")){
                onRssiRead();
            }
        }
    };

}
