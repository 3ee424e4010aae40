/*
 * Robolectric tests that run the data layer against the app's database and Android shadows. They
 * cover record queries by day and range, decoding advertisement frames into readings and
 * heat-stress levels, preset seeding and repair, a reminder going from alarm to receiver, and
 * reads across a SegmentedByteString's segments. Helpers build fixed calendar days, insert raw
 * record rows and assemble frames, so each test sets up its own inputs. setUp clears the scheduler
 * singleton before each test.
 */
package app.database;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.preset.Preset;
import app.reminder.Reminder;
import app.reminder.ReminderScheduler;
import bytes.Buffer;
import bytes.ByteString;
import bytes.Segment;
import bytes.SegmentedByteString;
import hk.com.obmero.weather.AppHost;
import hk.com.obmero.weather.R;
import util.codec.ByteCodec;

import static app.database.HeatStress.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Statics survive between tests: the scheduler must hold this test's application.
        ReminderScheduler.sharedInstance = null;
    }

    static final long END = 86399999L; // 23:59:59.999

    /**
     * Gives midnight local time of the given day in a fixed month, plus millis. clear() zeroes
     * every field first, so no leftover time of day shifts the result; at(10, 45000000) is 12:30
     * on day 10, since 45000000 ms is 12.5 hours.
     */
    static Date at(int day, long millis) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.JANUARY, day);
        return new Date(c.getTimeInMillis() + millis);
    }

    /**
     * Inserts a row straight into the record table, so the test controls dateCreated, the hourly
     * flag and the address exactly. hourRecord is 1 for an hourly row and 0 otherwise.
     */
    static void store(String address, Date date, boolean hourly, float temp) {
        ContentValues values = new ContentValues();
        values.put("dateCreated", TemperatureDisplay.toMillis(date));
        values.put("curTemp", temp);
        values.put("hourRecord", hourly ? 1 : 0);
        values.put("address", address);
        DatabaseManager.instance.getWritableDb().insert("record", null, values);
    }

    /**
     * Keeps the order the query returns, so the assertions also check sort order.
     */
    static List<Float> temps(ArrayList<SensorRecord> records) {
        List<Float> result = new ArrayList<>();
        records.forEach(r -> result.add(r.currentTemp));
        return result;
    }

    @Test
    public void recordsAreFoundByDayAndRangeUpToTheDayBoundaries() {
        // Rows sit on both day boundaries across days 9 to 11, and one row for another sensor on
        // day 10 must be skipped by every query.
        store(ADDRESS, at(9, END), false, 1f);
        store(ADDRESS, at(9, 3600000L), true, 5f);
        store(ADDRESS, at(10, 0), false, 2f);
        store(ADDRESS, at(10, END), true, 3f);
        store(ADDRESS, at(11, 0), true, 4f);
        store("AA:BB:CC:DD:EE:02", at(10, 43200000L), false, 9f);

        Calendar noon = Calendar.getInstance();
        noon.setTime(at(10, 45000000L));
        Calendar start = ByteCodec.startOfDay(noon);
        Calendar end = ByteCodec.endOfDay(noon);
        // startOfDay and endOfDay work on clones, so noon still holds 12:30.
        assertEquals(at(10, 45000000L), noon.getTime());
        assertEquals(at(10, 0), start.getTime());
        assertEquals(at(10, END), end.getTime());

        // The calendar screen asks for the start of the chosen day.
        assertEquals(List.of(2f, 3f), temps(SensorRecord.findOnDay(ADDRESS, start.getTime())));
        // Any time of the day finds the whole day, and a daily row lists all the hours of its day.
        assertEquals(List.of(2f, 3f), temps(SensorRecord.findOnDay(ADDRESS, noon.getTime())));
        // Each daily row is followed by its day's hourly rows, newest day first: 2 then 3 for day
        // 10, then 1 then 5 for day 9. The hourly 4 on day 11 has no daily row and is left out.
        assertEquals(List.of(2f, 3f, 1f, 5f), temps(SensorRecord.findDailyWithHourly(ADDRESS)));
        assertEquals(List.of(2f), temps(SensorRecord.findDailyInRange(ADDRESS, start.getTime(), end.getTime())));
        // Both bounds are inclusive: the hourly row at 23:59:59.999 is found, and below, the row
        // at exactly the range's end at midnight of day 11 is found too. Range results come oldest
        // first.
        assertEquals(List.of(3f), temps(SensorRecord.findHourlyInRange(ADDRESS, start.getTime(), end.getTime())));
        assertEquals(List.of(1f, 2f), temps(SensorRecord.findDailyInRange(ADDRESS, at(9, 0), end.getTime())));
        assertEquals(List.of(3f, 4f), temps(SensorRecord.findHourlyInRange(ADDRESS, start.getTime(), at(11, 0))));
    }

    /**
     * Builds 16 zero bytes plus the given humidity bytes, then sets 0x01 at index 8, the type byte
     * at 9 and the two temperature bytes three times over indexes 10 to 15.
     */
    static Byte[] frame(int typeByte, int t0, int t1, int... humidity) {
        Byte[] bytes = new Byte[16 + humidity.length];
        Arrays.fill(bytes, (byte) 0);
        bytes[8] = 0x01;
        bytes[9] = (byte) typeByte;
        for (int i = 10; i < 16; i += 2) {
            bytes[i] = (byte) t0;
            bytes[i + 1] = (byte) t1;
        }
        for (int i = 0; i < humidity.length; i++) {
            bytes[16 + i] = (byte) humidity[i];
        }
        return bytes;
    }

    @Test
    public void advertisementBytesDecodeToReadingsAndHeatStressLevels() {
        // 35 °C = 12288 + 35 * 20 = 0x32BC, little-endian; 70 % humidity in BCD.
        SensorData hot = new SensorData(frame(0x1B, 0xBC, 0x32, 0x70, 0x65, 0x80));
        assertEquals(1, hot.mode);
        assertTrue(hot.flagBit);
        assertEquals(3, hot.sensorCode);
        assertTrue(hot.alertFlag);
        assertEquals(35f, hot.temperature, 0.001);
        assertEquals(70f, hot.humidity, 0);
        assertEquals(122.6, hot.heatIndex, 0.1);
        assertEquals(HeatRiskLevel.RISKY, hot.riskLevel);
        assertEquals(ComfortLevel.VERY_HOT, hot.comfort);
        assertEquals(HeatIllnessRisk.EXHAUSTION_HIGH_RISK, hot.illnessRisk);

        // Mode 2 carries the second channel; an unknown sensor code becomes -1.
        SensorData second = new SensorData(frame(0x25, 0xBC, 0x32));
        assertEquals(35f, second.altTemp, 0.001);
        assertEquals(-1, second.sensorCode);

        // Bytes 0x00 0xE0 read little-endian give 0xE000, which decodes to the 224 code rather
        // than a temperature. The heat index is then -999, yet risk and comfort still land at the
        // hot extreme.
        SensorData high = new SensorData(frame(0x13, 0x00, 0xE0, 0x50, 0x50, 0x50));
        assertEquals(224f, high.temperature, 0);
        assertEquals(-999.0, high.heatIndex, 0);
        assertEquals(HeatRiskLevel.HIGH_RISK, high.riskLevel);
        assertEquals(ComfortLevel.VERY_HOT, high.comfort);
        assertEquals(HeatIllnessRisk.EXHAUSTION_HIGH_RISK, high.illnessRisk);

        // 0xE1 gives the 225 code, which lands at the cold extreme instead.
        SensorData low = new SensorData(frame(0x13, 0x00, 0xE1, 0x50, 0x50, 0x50));
        assertEquals(225f, low.temperature, 0);
        assertEquals(ComfortLevel.VERY_COLD, low.comfort);
        assertEquals(HeatIllnessRisk.FLU_CAUTION, low.illnessRisk);

        // 25.6 °C with an error humidity byte: no exception, no risk.
        SensorData error = new SensorData(frame(0x13, 0x00, 0x32, 0xFE, 0xFE, 0xFE));
        // 0x3200 is 12800, and (12800 - 12288) / 20 = 25.6.
        assertEquals(25.6f, error.temperature, 0.001);
        assertEquals(254f, error.humidity, 0);
        assertEquals(HeatIllnessRisk.LOW_RISK, error.illnessRisk);
        // At 10 °C the special humidity codes count as 100 % and 0 %.
        assertEquals(HeatIllnessRisk.FLU_ATTENTION, heatIllnessRisk(10, 224));
        assertEquals(HeatIllnessRisk.FLU_CAUTION, heatIllnessRisk(10, 225));

        // All 0xFF decodes to -999, and that invalid reading yields the lowest risk level.
        SensorData invalid = new SensorData(frame(0x13, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF));
        assertEquals(-999f, invalid.temperature, 0);
        assertEquals(-999.0, invalid.heatIndex, 0);
        assertEquals(HeatRiskLevel.LOW_RISK, invalid.riskLevel);
    }

    @Test
    public void presetsAreSeededOnceLoadedAndTheUsdaValuesFixed() {
        // Starting the service seeds the preset tables, and the USDA list comes back with the _6
        // preset first.
        AppHost.startService();
        ArrayList<Preset> usda = Preset.loadByType(Preset.PresetType.USDATemperature);
        assertEquals(9, usda.size());
        assertEquals(app.getString(R.string.usda_preset_name_6), usda.get(0).name);
        assertEquals(62.7778, usda.get(0).highValue, 1e-9);
        assertTrue(usda.get(0).isHighOn);
        assertEquals(5, Preset.loadByType(Preset.PresetType.TempuraOilTemperature).size());
        assertFalse(Preset.loadTemperaturePresets().get(0).isHighOn);
        // A second service start seeds nothing more.
        AppHost.startService();
        assertEquals(9, Preset.loadByType(Preset.PresetType.USDATemperature).size());
        // One temperature preset remains after two starts, so the second start added no rows.
        assertEquals(1, Preset.loadTemperaturePresets().size());

        // Rows stored with the _6 and _5 values swapped are put right.
        Preset six = usda.get(0);
        Preset five = usda.get(1);
        assertEquals(app.getString(R.string.usda_preset_name_5), five.name);
        // The two stored values are swapped here, and fixUsdaPresets must restore each one,
        // checked by id.
        six.highValue = 71.1111;
        six.save();
        five.highValue = 62.7778;
        five.save();
        Preset.fixUsdaPresets(app);
        assertEquals(62.7778, Preset.loadById(six.presetId).highValue, 1e-9);
        assertEquals(71.1111, Preset.loadById(five.presetId).highValue, 1e-9);
    }

    @Test
    public void aScheduledReminderFiresIntoTheReceiver() {
        // The sensor must be saved with an alias, because the receiver looks it up by address and
        // reads its alias for the title directly.
        Sensor sensor = new Sensor(ADDRESS);
        sensor.alias = "Kitchen";
        sensor.paired = true;
        sensor.save();
        // The second argument, 4, is the kind whose message is the record-lost string asserted
        // below.
        Reminder reminder = Reminder.findOrCreate(ADDRESS, 4);
        reminder.fireTime = new Date(System.currentTimeMillis() + 3600000L);
        ReminderScheduler.getInstance(app).schedule(reminder);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm is set for exactly the reminder's fire time, and scheduling marks the stored
        // row scheduled.
        assertEquals(reminder.fireTime.getTime(), alarm.triggerAtTime);
        assertTrue(Reminder.findByAddressAndMessageId(ADDRESS, 4).scheduled);

        List<Intent> received = AppHost.receive(new IntentFilter("reminder received"));
        // Firing sends the alarm's intent to ReminderReceiver; idling the main looper then
        // delivers the local broadcast to the collector.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        assertEquals("Kitchen", received.get(0).getStringExtra("title"));
        assertEquals(app.getString(R.string.record_lost_message), received.get(0).getStringExtra("message"));
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        // The receiver sets the channel id only on API O and above, so this check depends on the
        // SDK level Robolectric runs.
        assertEquals("2250013", notifications.get(0).getChannelId());
        assertEquals("Kitchen", shadowOf(notifications.get(0)).getContentTitle().toString());
        // The receiver clears scheduled on the row whose reminderId matches the intent's id.
        assertFalse(Reminder.findByAddressAndMessageId(ADDRESS, 4).scheduled);
    }

    static byte[] b(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void aSegmentedByteStringReadsAcrossItsSegments() {
        // Segments of 3 and 5 bytes starting at 10 and 0 (the class comment's example).
        byte[] first = b("..........abc");
        byte[] second = b("defghXYZ");
        Buffer buffer = new Buffer();
        buffer.head = new Segment(first, 10, 13);
        buffer.head.next = new Segment(second, 0, 8);
        // size counts all readable bytes, 3 + 8 = 11, which is more than the 8 the string takes.
        buffer.size = 11;
        SegmentedByteString bytes = new SegmentedByteString(buffer, 8);

        assertEquals(8, bytes.size());
        // Index 3 is the first byte of the second segment, so lookups past index 2 move into next.
        assertEquals('d', bytes.getByte(3));
        assertEquals('f', bytes.getByte(5));
        assertEquals("abcdefgh", bytes.utf8());
        // Indexes 2 to 4 span the boundary: c comes from the first segment, d and e from the
        // second.
        assertEquals("cde", bytes.substring(2, 5).utf8());
        // Compares bytes 1 to 4, bcde, with the array's bytes from its index 1; one different byte
        // makes it false.
        assertTrue(bytes.rangeEquals(1, b("xbcdey"), 1, 4));
        assertFalse(bytes.rangeEquals(1, b("xbcdXy"), 1, 4));
        ByteString plain = new ByteString(b("abcdefgh"));
        assertTrue(bytes.equals(plain));
        // ByteString.equals goes through the other side's rangeEquals, so equality holds in both
        // directions and the hash codes match.
        assertTrue(plain.equals(bytes));
        assertFalse(bytes.equals(new ByteString(b("abcdefgX"))));
        assertEquals(plain.hashCode(), bytes.hashCode());
        // Building the string marks each segment it covers as shared, so the buffer must not write
        // into those arrays.
        assertTrue(buffer.head.shared && buffer.head.next.shared);
    }
}
