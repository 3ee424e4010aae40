// Throwaway check of the sensor stand-in (a plain stand-in for the Bluetooth LE sensor device)
// against Android's own BLE API; the coordinator may delete it.
package sensor;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchSensorTest {
    final List<String> events = new ArrayList<>();
    final List<byte[]> changed = new ArrayList<>();

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X ", x));
        }
        return s.toString().trim();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper in 50 ms steps, giving the app's TaskQueue thread time to run. */
    static void runUntil(java.util.function.BooleanSupplier done, long maxMillis) throws InterruptedException {
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    @Test
    public void readTimeThroughTheApp() throws Exception {
        SensorStandIn.install();
        hk.com.obmero.weather.service.AFService service = hk.com.obmero.weather.AppHost.startService();
        SensorStandIn s = SensorStandIn.create("AA:BB:CC:DD:EE:02", 3);
        Calendar clock = Calendar.getInstance();
        clock.set(2023, Calendar.JUNE, 7, 8, 9, 10);
        s.setClock(clock);
        service.sendDeviceKeys();
        List<android.content.Intent> got = new ArrayList<>();
        android.content.BroadcastReceiver receiver = new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                got.add(intent);
            }
        };
        android.content.IntentFilter f = new android.content.IntentFilter("read time finished");
        f.addAction("task error");
        f.addAction("discovered");
        f.addAction("sensor data changed");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, f);
        runUntil(() -> BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null
                && !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty(), 3000);
        s.advertise();
        runUntil(() -> service.candidates.containsKey(s.address), 1000);
        app.database.Sensor sensor = service.candidates.get(s.address);
        System.out.println("discovered: " + sensor.address + " type " + sensor.sensorType + " name " + sensor.productName
                + " temp " + sensor.thresholds.temperature + " humidity " + sensor.thresholds.humidity);
        // paired, as RegisterActivity does in short
        sensor.paired = true;
        sensor.save();
        service.sensors.put(s.address, sensor);
        service.candidates.remove(s.address);
        s.advertise();
        runUntil(() -> false, 200);
        service.readTime(s.address);
        runUntil(() -> got.stream().anyMatch(i -> i.getAction().equals("read time finished") || i.getAction().equals("task error")), 15000);
        for (android.content.Intent i : got) {
            System.out.println("broadcast: " + i.getAction() + " " + i.getExtras());
        }
        android.content.Intent done = got.stream().filter(i -> i.getAction().equals("read time finished")).findFirst().get();
        java.util.Date time = (java.util.Date) done.getSerializableExtra("time");
        System.out.println("read time finished: " + time + " (stand-in clock " + s.clock().getTime() + "), received " + s.received.size());
        assertEquals(2023 - 1900, time.getYear());
        assertEquals(Calendar.JUNE, time.getMonth());
        assertEquals(9, time.getMinutes());

        // then a download of daily and hourly records
        s.hasHourly = true;
        sensor.dirty = true;
        s.daily.add(new SensorStandIn.Daily(30f, 10f, 80, 40, Float.NaN, Float.NaN));
        s.daily.add(new SensorStandIn.Daily(29f, 9.5f, 75, 35, Float.NaN, Float.NaN));
        for (int i = 0; i < 5; i++) {
            s.hourly.add(new SensorStandIn.Hourly(20f + i, 50 + i, Float.NaN));
        }
        got.clear();
        f = new android.content.IntentFilter("download finished");
        f.addAction("download failed");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, f);
        s.advertise();
        runUntil(() -> false, 200);
        service.startDownload(s.address);
        runUntil(() -> got.stream().anyMatch(i -> i.getAction().startsWith("download")), 20000);
        for (android.content.Intent i : got) {
            System.out.println("broadcast: " + i.getAction() + " " + i.getExtras());
        }
        for (app.database.SensorRecord r : service.activeDownloads) {
            System.out.println("record " + r.dateCreated + " hour=" + r.hourRecord + " max=" + r.maxTemp + " min=" + r.minTemp
                    + " maxH=" + r.maxHumidity + " cur=" + r.currentTemp + " curH=" + r.currentHumidity);
        }
        assertEquals(7, service.activeDownloads.size());

        // silent: the app's timeout path; then out of range
        got.clear();
        f = new android.content.IntentFilter("device out of range");
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, f);
        s.silent = true;
        s.advertise();
        runUntil(() -> false, 200);
        service.readTime(s.address);
        runUntil(() -> got.stream().anyMatch(i -> i.getAction().equals("task error")), 15000);
        s.advertising = false;
        runUntil(() -> got.stream().anyMatch(i -> i.getAction().equals("device out of range")), 30000);
        for (android.content.Intent i : got) {
            System.out.println("broadcast: " + i.getAction() + " " + i.getExtras());
        }
        assertTrue(got.stream().anyMatch(i -> i.getAction().equals("task error")));
        assertTrue(got.stream().anyMatch(i -> i.getAction().equals("device out of range")));
    }

    @Test
    @Config(application = Application.class)
    public void talksThroughAndroidBleApi() {
        SensorStandIn.install();
        SensorStandIn s = SensorStandIn.create("AA:BB:CC:DD:EE:01", 3);
        s.name = "Test-Sensor";
        s.temperature = 23.5f;
        s.minTemp = -4.25f;
        s.maxTemp = 31f;
        s.humidity = 61;
        Calendar clock = Calendar.getInstance();
        clock.set(2021, Calendar.MARCH, 4, 5, 6, 7);
        s.setClock(clock);
        s.daily.add(new SensorStandIn.Daily(30f, 10f, 80, 40, Float.NaN, Float.NaN));
        s.daily.add(new SensorStandIn.Daily(29f, 9.5f, 75, 35, Float.NaN, Float.NaN));
        for (int i = 0; i < 4; i++) {
            s.hourly.add(new SensorStandIn.Hourly(20f + i, 50 + i, Float.NaN));
        }

        // scan with the app's filter
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        List<ScanResult> results = new ArrayList<>();
        ScanCallback scan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                results.add(result);
            }
        };
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fff0-0000-1000-8000-00805f9b34fb")).build();
        adapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter), new ScanSettings.Builder().build(), scan);
        s.advertise();
        assertEquals(0, results.size());
        idle();
        assertEquals(1, results.size());
        ScanResult r = results.get(0);
        System.out.println("scan: " + r.getDevice().getAddress() + " name=" + r.getDevice().getName() + " record name="
                + r.getScanRecord().getDeviceName() + " bytes=" + hex(r.getScanRecord().getBytes()));
        byte[] mfr = r.getScanRecord().getManufacturerSpecificData(0xffff);
        System.out.println("manufacturer (after company id): " + hex(mfr));
        assertEquals("Test-Sensor", r.getDevice().getName());
        assertEquals(0x13, mfr[7]); // mode 1, type 3
        assertEquals(23.5f, ((mfr[8] & 0xff) + (mfr[9] & 0xff) * 256 - 12288) / 20f, 0.001);
        assertEquals(-4.25f, ((mfr[10] & 0xff) + (mfr[11] & 0xff) * 256 - 12288) / 20f, 0.001);
        assertEquals(0x61, mfr[14]);
        s.advertising = false;
        s.advertise();
        idle();
        assertEquals(1, results.size());
        s.advertising = true;

        // connect, discover, enable notifications
        Context context = RuntimeEnvironment.getApplication();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        BluetoothGattCallback cb = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                events.add("state " + status + " " + newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                events.add("discovered " + status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                events.add("descriptor " + status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                events.add("write " + hex(c.getValue()));
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
                changed.add(c.getValue());
            }
        };
        BluetoothGatt gatt = device.connectGatt(context, false, cb);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, manager.getConnectionState(device, BluetoothProfile.GATT));
        idle();
        assertEquals("state 0 2", events.get(0));
        assertEquals(BluetoothProfile.STATE_CONNECTED, manager.getConnectionState(device, BluetoothProfile.GATT));
        gatt.discoverServices();
        idle();
        assertEquals("discovered 0", events.get(1));
        BluetoothGattCharacteristic write = gatt.getService(SensorStandIn.SERVICE).getCharacteristic(SensorStandIn.WRITE);
        BluetoothGattCharacteristic notify = gatt.getService(SensorStandIn.SERVICE).getCharacteristic(SensorStandIn.NOTIFY);

        // no notifications before the CCCD is written
        write.setValue(new byte[]{(byte) 0xd1, 0x01});
        gatt.writeCharacteristic(write);
        idle();
        assertEquals(0, changed.size());

        assertTrue(gatt.setCharacteristicNotification(notify, true));
        BluetoothGattDescriptor d = notify.getDescriptor(SensorStandIn.CCCD);
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(d);
        idle();

        // clock read, set, read
        write.setValue(new byte[]{(byte) 0xd1, 0x01});
        gatt.writeCharacteristic(write);
        idle();
        System.out.println("D1 01 -> " + hex(changed.get(0)));
        assertEquals("D1 01 21 03 04 05 06", hex(changed.get(0)).substring(0, 20));
        write.setValue(new byte[]{(byte) 0xd1, 0x00, 0x22, 0x12, 0x31, 0x23, 0x59, 0x30});
        gatt.writeCharacteristic(write);
        idle();
        System.out.println("D1 00 -> " + hex(changed.get(1)));
        assertEquals(2022, s.clock().get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, s.clock().get(Calendar.MONTH));

        // reset time set and read
        write.setValue(new byte[]{(byte) 0xd1, (byte) 0xff, 0, 0, 0, 0x07, 0x45, 0});
        gatt.writeCharacteristic(write);
        write.setValue(new byte[]{(byte) 0xd1, (byte) 0xfe});
        gatt.writeCharacteristic(write);
        idle();
        System.out.println("D1 FF -> " + hex(changed.get(2)) + "; D1 FE -> " + hex(changed.get(3)));
        assertEquals("D1 FE 00 00 00 07 45 00", hex(changed.get(3)));

        // records
        changed.clear();
        write.setValue(new byte[]{(byte) 0xd3, 0x00});
        gatt.writeCharacteristic(write);
        idle();
        for (byte[] p : changed) {
            System.out.println("D3 -> " + hex(p));
        }
        assertEquals(4, changed.size());
        assertEquals(2, changed.get(0)[4]);
        assertEquals((byte) 0xff, changed.get(3)[1]);
        changed.clear();
        write.setValue(new byte[]{(byte) 0xd4, 0x00});
        gatt.writeCharacteristic(write);
        idle();
        for (byte[] p : changed) {
            System.out.println("D4 -> " + hex(p));
        }
        assertEquals(4, changed.size());

        // LED: acknowledged write, no notification
        changed.clear();
        write.setValue(new byte[]{(byte) 0xd5});
        gatt.writeCharacteristic(write);
        idle();
        assertEquals("write D5", events.get(events.size() - 1));
        assertEquals(0, changed.size());

        // silent
        s.silent = true;
        write.setValue(new byte[]{(byte) 0xd1, 0x01});
        gatt.writeCharacteristic(write);
        idle();
        assertEquals(0, changed.size());
        s.silent = false;

        // live stream
        write.setValue(new byte[]{(byte) 0xd6, 0x00});
        gatt.writeCharacteristic(write);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        System.out.println("D6 -> " + changed.size() + " packets, first " + hex(changed.get(0)));
        assertEquals(3, changed.size());

        // the device drops the link
        s.disconnect();
        idle();
        assertEquals("state 0 0", events.get(events.size() - 1));
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, manager.getConnectionState(device, BluetoothProfile.GATT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(3, changed.size());
        System.out.println("events: " + events);
        System.out.println("received: " + s.received.size() + " commands");
    }
}
