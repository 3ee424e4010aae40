// The sensor stand-in: a plain stand-in for the Bluetooth LE temperature/humidity sensor device,
// which these machines lack. It runs under Robolectric as the device the app talks to through
// Android's Bluetooth classes; Robolectric's Bluetooth shadows play the host's part.
package sensor;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * One sensor device. Use, in a Robolectric test or run, on the main thread:
 * <pre>
 *   SensorStandIn.install();                       // once per test/run, before AFService is created:
 *                                                  // Bluetooth LE on, adapter enabled, registry cleared
 *   SensorStandIn s = SensorStandIn.create("AA:BB:CC:DD:EE:01", 3);   // type 1, 3, 4 or 7
 *   s.temperature = 23.5f; s.humidity = 60; ...    // set its state (public fields, below)
 *   s.advertise();                                 // one scan result to every active scan callback
 *   s.advertiseEvery(1000);                        // or: keep advertising every second
 *   shadowOf(Looper.getMainLooper()).idle();       // callbacks are posted on the main looper
 *   s.advertising = false;                         // out of range: no scan results, no new connections
 *   s.silent = true;                               // connects, then neither acknowledges nor answers commands
 *   s.disconnect();                                // the device drops the link
 *   SensorStandIn.get(address)                     // the stand-in created for an address
 * </pre>
 * The app's own GATT queue (TaskQueue) runs on a real background thread, so a run that drives the
 * app idles the main looper in small steps (idleFor 50 ms, a short sleep) until the broadcast it
 * waits for. A connection attempt made while the stand-in is not advertising never completes.
 * Advertisement: flags, service UUID 0xFFF0, manufacturer data (AD 0xFF) laid out as SensorData
 * reads it ([0-1] company 0xFFFF, [2-7] the address, [8] alarmFlags, [9] mode&lt;&lt;4 | hasHourly&lt;&lt;3 |
 * type, [10-15] temperature, min, max, for types 3 and 7 [16-18] humidity, min, max in BCD) and the
 * name. Channel 1 goes out in mode 1, channel 2 (temp2...) in mode 2: type 1 and 3 send mode 1,
 * type 4 (high-temperature probe) mode 2, type 7 both (two results per advertise()).
 * GATT: service FFF0 with FFF3 (write) and FFF4 (notify, CCCD 0x2902). Every write is acknowledged
 * (onCharacteristicWrite) unless the stand-in is silent; once the app has enabled notifications, each command written to FFF3 is
 * answered on FFF4 from the state: D1 01 clock; D1 00 YY MM DD hh mm ss sets the clock; D1 FE
 * reset time (D1 FE 00 00 00 hh mm 00); D1 FF 00 00 00 hh mm 00 sets it; D5 LED (write ack only);
 * D3 00 / D4 00 the daily / hourly records (header, records newest first, 0xFF packet); D6 00 starts
 * the live stream of D6 packets every streamInterval ms while connected. Every command received is
 * kept in {@link #received}.
 */
public class SensorStandIn {
    public static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    static final Map<String, SensorStandIn> registry = new LinkedHashMap<>();

    public final String address;
    public int type;
    public String name = defaultName();
    public int rssi = -60;
    public boolean advertising = true;
    public boolean silent = false;
    /** Sensor flag bit 3 of the type byte: the sensor keeps hourly records. */
    public boolean hasHourly = false;
    /** Byte 8 of the advertisement and byte 1 of a D6 packet; nonzero is an alarm. */
    public int alarmFlags = 0;
    // Readings in degrees C (Float.NaN: no reading; +/-Infinity: HH/LL) and % (-1: no reading).
    public float temperature = 25f, minTemp = 20f, maxTemp = 28f;
    public int humidity = 55, minHumidity = 40, maxHumidity = 70;
    public float temp2 = 18.5f, minTemp2 = 15f, maxTemp2 = 22f;
    /** Auto-reset time of the min/max readings. */
    public int resetHour = 0, resetMinute = 0;
    /** Stored records, newest first; the newest is of the day / hour of the sensor's clock. */
    public final List<Daily> daily = new ArrayList<>();
    public final List<Hourly> hourly = new ArrayList<>();
    /** Header flags of a record download: 0x02 humidity, 0x04 second temperature. */
    public int recordFlags;
    public long streamInterval = 1000;
    /** Every command written to FFF3, in order. */
    public final List<byte[]> received = new ArrayList<>();

    final Handler main = new Handler(Looper.getMainLooper());
    long clockOffset = 0;
    boolean streaming = false;
    Link link = null;

    public static class Daily {
        public float maxTemp, minTemp, maxTemp2, minTemp2;
        public int maxHumidity, minHumidity;

        public Daily(float maxTemp, float minTemp, int maxHumidity, int minHumidity, float maxTemp2, float minTemp2) {
            this.maxTemp = maxTemp; this.minTemp = minTemp; this.maxHumidity = maxHumidity;
            this.minHumidity = minHumidity; this.maxTemp2 = maxTemp2; this.minTemp2 = minTemp2;
        }
    }

    public static class Hourly {
        public float temp, temp2;
        public int humidity;

        public Hourly(float temp, int humidity, float temp2) {
            this.temp = temp; this.humidity = humidity; this.temp2 = temp2;
        }
    }

    SensorStandIn(String address, int type) {
        this.address = address;
        this.type = type;
        this.recordFlags = type == 3 ? 0x02 : type == 7 ? 0x06 : 0;
    }

    /** Bluetooth LE on and the adapter enabled; forgets the stand-ins of an earlier test. */
    public static void install() {
        registry.clear();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static SensorStandIn create(String address, int type) {
        SensorStandIn s = new SensorStandIn(address, type);
        registry.put(address, s);
        shadowOf(s.device()).setGattConnectionInterceptor(s::onNewGatt);
        return s;
    }

    public static SensorStandIn get(String address) {
        return registry.get(address);
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public boolean isConnected() {
        return link != null;
    }

    /** The sensor's own clock, which runs on from where it was last set. */
    public Calendar clock() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    public void setClock(Calendar c) {
        clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
    }

    // ---- advertising ----

    /** Posts one scan result (type 7: one per channel) to every active scan callback. */
    public void advertise() {
        main.post(() -> {
            if (!advertising) {
                return;
            }
            shadowOf(device()).setName(name);
            if (type != 4) {
                deliver(scanRecord(1));
            }
            if (type == 4 || type == 7) {
                deliver(scanRecord(2));
            }
        });
    }

    /** Advertises now and every intervalMs while {@link #advertising} stays true. */
    public void advertiseEvery(long intervalMs) {
        advertise();
        main.postDelayed(() -> {
            if (advertising) {
                advertiseEvery(intervalMs);
            }
        }, intervalMs);
    }

    byte[] scanRecord(int mode) {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(0xff);
        m.write(0xff);
        for (String part : address.split(":")) {
            m.write(Integer.parseInt(part, 16));
        }
        m.write(alarmFlags);
        m.write(typeByte(mode));
        if (mode == 1) {
            writeTemps(m, temperature, minTemp, maxTemp);
            if (type == 3 || type == 7) {
                m.write(bcd(humidity));
                m.write(bcd(minHumidity));
                m.write(bcd(maxHumidity));
            }
        } else {
            writeTemps(m, temp2, minTemp2, maxTemp2);
        }
        byte[] data = m.toByteArray();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(2); r.write(0x01); r.write(0x06);
        r.write(3); r.write(0x03); r.write(0xf0); r.write(0xff);
        r.write(data.length + 1); r.write(0xff); r.write(data, 0, data.length);
        r.write(nameBytes.length + 1); r.write(0x09); r.write(nameBytes, 0, nameBytes.length);
        return r.toByteArray();
    }

    void deliver(byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = device();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
                ScanCallback callback = p.scanCallback();
                if (callback != null && matches(p.scanFilters(), result)) {
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, rssi, record);
        }
    }

    static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter f : filters) {
            if (f.matches(result)) {
                return true;
            }
        }
        return false;
    }

    // ---- GATT ----

    /** The device drops the link (the app sees a disconnection). */
    public void disconnect() {
        main.post(() -> {
            if (link != null) {
                ((ShadowBluetoothGatt) Shadow.extract(link.gatt)).notifyDisconnection(address);
            }
        });
    }

    /** Called by ShadowBluetoothDevice inside connectGatt, on the caller's thread. */
    void onNewGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = Shadow.extract(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        Link l = new Link(gatt, shadow.getGattCallback(), notify);
        shadow.setGattCallback(l);
        main.post(() -> {
            // Out of range: the attempt never completes.
            if (advertising && link == null) {
                link = l;
                updateConnections();
                shadow.notifyConnection(address);
            }
        });
    }

    /** BluetoothManager.getConnectionState(device, GATT) reports the stand-ins that hold a link. */
    static void updateConnections() {
        ShadowBluetoothManager.reset();
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        for (SensorStandIn s : registry.values()) {
            if (s.link != null) {
                shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, s.device());
            }
        }
    }

    /**
     * Sits between the stock shadow and the app's callback: the shadow calls it at once, on the
     * app's thread; it passes each call on through the main looper and hands writes to the sensor.
     */
    class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        boolean notifying = false;

        Link(BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> {
                if (newState != BluetoothProfile.STATE_CONNECTED && link == this) {
                    link = null;
                    streaming = false;
                    updateConnections();
                }
                app.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            byte[] value = d.getValue() == null ? new byte[1] : d.getValue().clone();
            main.post(() -> {
                if (d.getUuid().equals(CCCD) && d.getCharacteristic() == notify) {
                    notifying = (value[0] & 1) != 0;
                }
                app.onDescriptorWrite(g, d, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            main.post(() -> {
                // A silent sensor answers nothing, not even the acknowledgement of a command.
                if (!silent || !c.getUuid().equals(WRITE)) {
                    app.onCharacteristicWrite(g, c, status);
                }
                if (c.getUuid().equals(WRITE) && link == this) {
                    onCommand(value);
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            main.post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            main.post(() -> app.onReadRemoteRssi(g, rssi, status));
        }
    }

    /** Sends one packet on FFF4, if the link is up and the app has enabled notifications. */
    void send(byte[] value) {
        main.post(() -> {
            Link l = link;
            if (l != null && l.notifying) {
                l.notify.setValue(value);
                l.app.onCharacteristicChanged(l.gatt, l.notify, value);
            }
        });
    }

    // ---- the protocol ----

    void onCommand(byte[] v) {
        received.add(v);
        if (silent || v.length == 0) {
            return;
        }
        int sub = v.length > 1 ? v[1] & 0xff : -1;
        switch (v[0] & 0xff) {
            case 0xd1:
                if (sub == 0x00 && v.length >= 8) {
                    Calendar c = Calendar.getInstance();
                    c.set(number(v[2]) + 2000, number(v[3]) - 1, number(v[4]), number(v[5]), number(v[6]), number(v[7]));
                    c.set(Calendar.MILLISECOND, 0);
                    setClock(c);
                }
                if (sub == 0x00 || sub == 0x01) {
                    Calendar c = clock();
                    send(new byte[]{(byte) 0xd1, (byte) sub, bcd(c.get(Calendar.YEAR) - 2000), bcd(c.get(Calendar.MONTH) + 1),
                            bcd(c.get(Calendar.DATE)), bcd(c.get(Calendar.HOUR_OF_DAY)), bcd(c.get(Calendar.MINUTE)),
                            bcd(c.get(Calendar.SECOND))});
                }
                if (sub == 0xff && v.length >= 7) {
                    resetHour = number(v[5]);
                    resetMinute = number(v[6]);
                }
                if (sub == 0xfe || sub == 0xff) {
                    send(new byte[]{(byte) 0xd1, (byte) sub, 0, 0, 0, bcd(resetHour), bcd(resetMinute), 0});
                }
                break;
            case 0xd3:
            case 0xd4:
                sendRecords(v[0] & 0xff);
                break;
            case 0xd6:
                streaming = true;
                main.removeCallbacks(streamTick);
                main.post(streamTick);
                break;
            default:
                // D5 (LED) and anything unknown: the write acknowledgement is all.
                break;
        }
    }

    void sendRecords(int op) {
        boolean isDaily = op == 0xd3;
        Calendar c = clock();
        byte[] head = packet(op, 1);
        head[3] = (byte) recordFlags;
        head[4] = (byte) (isDaily ? daily.size() : hourly.size());
        head[5] = bcd(c.get(Calendar.YEAR) - 2000);
        head[6] = bcd(c.get(Calendar.MONTH) + 1);
        head[7] = bcd(c.get(Calendar.DATE));
        head[8] = bcd(c.get(Calendar.HOUR_OF_DAY));
        send(head);
        int seq = 2;
        if (isDaily) {
            for (Daily d : daily) {
                byte[] p = packet(op, seq++);
                putTemp(p, 3, d.maxTemp);
                putTemp(p, 5, d.minTemp);
                p[7] = bcd(d.maxHumidity);
                p[8] = bcd(d.minHumidity);
                putTemp(p, 9, d.maxTemp2);
                putTemp(p, 11, d.minTemp2);
                send(p);
            }
        } else {
            for (int i = 0; i < hourly.size(); i += 3) {
                byte[] p = packet(op, seq++);
                for (int j = 0; j < 3; j++) {
                    int at = 3 + j * 5;
                    Hourly h = i + j < hourly.size() ? hourly.get(i + j) : new Hourly(Float.NaN, -1, Float.NaN);
                    putTemp(p, at, h.temp);
                    p[at + 2] = bcd(h.humidity);
                    putTemp(p, at + 3, h.temp2);
                }
                send(p);
            }
        }
        send(packet(op, 0xff));
    }

    final Runnable streamTick = new Runnable() {
        @Override
        public void run() {
            if (streaming && link != null) {
                byte[] p = new byte[18];
                p[0] = (byte) 0xd6;
                p[1] = (byte) alarmFlags;
                p[2] = typeByte(type == 4 ? 2 : 1);
                putTemp(p, 3, temperature);
                putTemp(p, 5, maxTemp);
                putTemp(p, 7, minTemp);
                p[9] = bcd(humidity);
                p[10] = bcd(maxHumidity);
                p[11] = bcd(minHumidity);
                putTemp(p, 12, temp2);
                putTemp(p, 14, maxTemp2);
                putTemp(p, 16, minTemp2);
                send(p);
                main.postDelayed(this, streamInterval);
            }
        }
    };

    // ---- encoding ----

    byte typeByte(int mode) {
        return (byte) (mode << 4 | (hasHourly ? 0x08 : 0) | (type & 7));
    }

    static byte[] packet(int op, int seq) {
        byte[] p = new byte[20];
        p[0] = (byte) op;
        p[1] = (byte) seq;
        return p;
    }

    /** Little-endian (t * 20 + 12288); NaN gives FF FF (no reading), +/-Infinity E0/E1 (HH/LL). */
    static void putTemp(byte[] p, int at, float t) {
        int v = Float.isNaN(t) ? 0xffff : t == Float.POSITIVE_INFINITY ? 0xe000
                : t == Float.NEGATIVE_INFINITY ? 0xe100 : Math.round(t * 20) + 12288;
        p[at] = (byte) v;
        p[at + 1] = (byte) (v >> 8);
    }

    static void writeTemps(ByteArrayOutputStream out, float... temps) {
        byte[] b = new byte[2];
        for (float t : temps) {
            putTemp(b, 0, t);
            out.write(b, 0, 2);
        }
    }

    /** Two decimal digits in one byte (0x47 = 47); a negative number gives FF (no reading). */
    static byte bcd(int n) {
        return n < 0 ? (byte) 0xff : (byte) ((n / 10) << 4 | n % 10);
    }

    static int number(byte b) {
        return ((b & 0xf0) >> 4) * 10 + (b & 0x0f);
    }

    /** The first of the names the app looks for, so that its scan accepts the stand-in. */
    static String defaultName() {
        try {
            return ((String[]) Class.forName("hk.com.obmero.weather.service.AFService").getField("SENSOR_NAMES").get(null))[0];
        } catch (Exception | LinkageError e) {
            return "Sensor";
        }
    }
}
