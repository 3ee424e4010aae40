/*
 * Robolectric tests drive one sensor address through pairing in RegisterActivity, downloads
 * started from HistoryActivity, DownloadTask packet parsing, retries and failures, history reset
 * and reminder scheduling. setUp installs SensorStandIn, starts AFService through AppHost, and
 * records the action of each matching local broadcast in a shared list that the tests inspect. The
 * helpers work together: runUntil pumps the main looper while the app's background thread works,
 * storeRecord writes rows straight into the database, at builds exact times, and packet builds raw
 * response packets. Each test keys its records, reminders and alarms on the single ADDRESS.
 */
package hk.com.obmero.weather.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.DatabaseManager;
import app.database.Sensor;
import app.database.SensorRecord;
import app.reminder.Reminder;
import ble.task.DownloadTask;
import hk.com.obmero.weather.AppHost;
import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;
import sensor.SensorStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: record download, history reset and download reminders, on a sensor stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Every helper keys on this address: pairStandIn creates the sensor with it, storeRecord
     * writes it, and each lookup in the assertions uses it.
     */
    static final String ADDRESS = "AA:BB:CC:DD:EE:09";
    /**
     * Holds only the action string of each received broadcast, in arrival order; tests clear it
     * between phases so that later checks see only that phase.
     */
    final List<String> broadcasts = new ArrayList<>();
    AFService service;

    @Before
    public void setUp() throws Exception {
        // Runs before the service is started.
        SensorStandIn.install();
        service = AppHost.startService();
        // The service's own download filter gets two more actions, so tests can also see download
        // acceptance and task errors.
        IntentFilter filter = AFService.buildDownloadFilter();
        filter.addAction("download accepted");
        filter.addAction("task error");
        // The receiver is registered with the application's LocalBroadcastManager, so it only sees
        // broadcasts sent through that manager, not system-wide ones.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Idles the main looper in 50 ms steps, giving the app's BLE queue thread time to run. */
    static void runUntil(BooleanSupplier done, long maxMillis) {
        // The condition is checked before each step, so the loop stops as soon as it holds;
        // otherwise it takes at most maxMillis/50 steps (3000 ms gives 60) and returns quietly,
        // leaving the caller's assertions to catch a timeout.
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // idleFor only moves the looper's virtual clock, so a short real sleep gives the
                // other thread actual time to make progress.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Rethrown unchecked so the BooleanSupplier callers need not declare
                // InterruptedException.
                throw new RuntimeException(e);
            }
        }
    }

    /** A stand-in paired through RegisterActivity's own register button, then advertising. */
    SensorStandIn pairStandIn(int type, boolean hourly) {
        // hasHourly decides whether this sensor offers hourly records as well as daily ones.
        SensorStandIn s = SensorStandIn.create(ADDRESS, type);
        s.hasHourly = hourly;
        service.sendDeviceKeys();
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // Advertising starts only once a BLE scan is active, which ensures a scanner is running
        // before the first advertisement is sent.
        runUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty(), 3000);
        s.advertiseEvery(1000);
        runUntil(() -> register.adapter.getCount() > 0, 5000);
        // The row view is built with a null convertView and its register button clicked, just as a
        // user would click it.
        register.adapter.getView(0, null, register.listView).findViewById(R.id.list_regsensor_btn).performClick();
        // Registration is checked at once, with no idling between the click and the lookup.
        assertTrue(service.sensors.containsKey(ADDRESS));
        // The condition never holds, so this always idles the full second (20 steps) to let work
        // after pairing finish.
        runUntil(() -> false, 1000);
        return s;
    }

    /**
     * The activity is created, started and resumed for ADDRESS via the "address" extra.
     */
    HistoryActivity history() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("address", ADDRESS);
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }

    /**
     * Inserts a row directly into the "record" table, with dateCreated as epoch millis, hourRecord
     * as 1 or 0, and the same value for maxTemp and curTemp.
     */
    static void storeRecord(Date date, boolean hourly, float temp) {
        ContentValues values = new ContentValues();
        values.put("address", ADDRESS);
        values.put("dateCreated", date.getTime());
        values.put("hourRecord", hourly ? 1 : 0);
        values.put("maxTemp", temp);
        values.put("curTemp", temp);
        DatabaseManager.instance.getWritableDb().insert("record", null, values);
    }

    /**
     * Works on a clone, so the caller's calendar is unchanged; a negative daysBack moves forward,
     * e.g. at(now, -4, 12) is noon four days from now, and at(clock, 1, 0) is midnight the day
     * before clock.
     */
    static Calendar at(Calendar c, int daysBack, int hour) {
        Calendar r = (Calendar) c.clone();
        r.add(Calendar.DATE, -daysBack);
        r.set(Calendar.HOUR_OF_DAY, hour);
        r.set(Calendar.MINUTE, 0);
        r.set(Calendar.SECOND, 0);
        r.set(Calendar.MILLISECOND, 0);
        return r;
    }

    @Test
    public void downloadReplacesStoredRecordsWithTheSensorRecords() {
        SensorStandIn s = pairStandIn(3, true);
        // The sensor clock runs a day ahead: the app asks before it downloads.
        Calendar clock = Calendar.getInstance();
        // The sensor clock is set one day ahead at hour 10, so the app finds it does not match
        // phone time.
        clock.add(Calendar.DATE, 1);
        clock.set(Calendar.HOUR_OF_DAY, 10);
        s.setClock(clock);
        // Entries are listed newest first: the assertions below expect the first Daily at clock's
        // day and the first Hourly at hour 10.
        s.daily.add(new SensorStandIn.Daily(30.5f, 20.25f, 80, 40, 0, 0));
        s.daily.add(new SensorStandIn.Daily(29f, 19f, 75, 35, 0, 0));
        s.daily.add(new SensorStandIn.Daily(28f, -5.5f, 70, 30, 0, 0));
        s.hourly.add(new SensorStandIn.Hourly(25f, 60, 0));
        s.hourly.add(new SensorStandIn.Hourly(24.5f, 61, 0));
        s.hourly.add(new SensorStandIn.Hourly(24f, 62, 0));
        s.hourly.add(new SensorStandIn.Hourly(23.5f, 63, 0));
        // A stored daily record inside the downloaded range, and one before it.
        storeRecord(at(clock, 1, 0).getTime(), false, 99f);
        storeRecord(at(clock, 5, 0).getTime(), false, 98f);
        HistoryActivity history = history();

        ((ViewGroup) history.titleView.getParent()).getChildAt(1).performClick();
        assertTrue(history.progressDialog.isShowing());
        // Waits until another dialog replaces the progress dialog as the latest one; that dialog
        // must be the time-mismatch question.
        runUntil(() -> ShadowDialog.getLatestDialog() != history.progressDialog, 15000);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(history.getString(R.string.download_sensor_time_not_matched), shadowOf(ask).getMessage().toString());
        // Accepting the question lets the download go on.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(history.finishDialog::isShowing, 20000);

        assertTrue(broadcasts.contains("progress changed"));
        assertTrue(broadcasts.contains("download target chagned"));
        assertTrue(history.finishDialog.isShowing());
        // A progress maximum of 2 matches exactly two requests starting with 0xd3 or 0xd4 reaching
        // the sensor.
        assertEquals(2, history.progressDialog.getMax());
        assertEquals(2, s.received.stream().filter(c -> (c[0] & 0xff) == 0xd3 || (c[0] & 0xff) == 0xd4).count());
        // The positive answer accepts the download, and the results are stored only after this
        // click.
        history.finishDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Rows come back oldest first: the kept day-5 row, then the three downloaded days 2, 1 and
        // 0. The old day-1 row with 99 is gone.
        List<SensorRecord> daily = SensorRecord.findDaily(ADDRESS);
        assertEquals(4, daily.size());
        assertEquals(at(clock, 5, 0).getTime(), daily.get(0).dateCreated);
        assertEquals(98f, daily.get(0).maxTemp, 0);
        assertEquals(at(clock, 2, 0).getTime(), daily.get(1).dateCreated);
        assertEquals(-5.5f, daily.get(1).minTemp, 0);
        assertEquals(at(clock, 1, 0).getTime(), daily.get(2).dateCreated);
        assertEquals(29f, daily.get(2).maxTemp, 0);
        assertEquals(35f, daily.get(2).minHumidity, 0);
        assertEquals(at(clock, 0, 0).getTime(), daily.get(3).dateCreated);
        assertEquals(20.25f, daily.get(3).minTemp, 0);
        assertEquals(80f, daily.get(3).maxHumidity, 0);
        // Four hourly rows cover hours 7 to 10 of clock's day, oldest first, so the last Hourly
        // entry (23.5) lands at hour 7.
        List<SensorRecord> hourly = SensorRecord.findHourly(ADDRESS);
        assertEquals(4, hourly.size());
        assertEquals(at(clock, 0, 7).getTime(), hourly.get(0).dateCreated);
        assertEquals(23.5f, hourly.get(0).currentTemp, 0);
        assertEquals(63f, hourly.get(0).currentHumidity, 0);
        assertEquals(at(clock, 0, 10).getTime(), hourly.get(3).dateCreated);
        assertEquals(25f, hourly.get(3).currentTemp, 0);
        // An hourly-logging sensor is reminded 4 and 6 days on, at noon.
        assertReminder(4, 4);
        assertReminder(6, 6);
        // A completed and accepted download sets the sensor's lastUpdate.
        assertTrue(service.sensors.get(ADDRESS).lastUpdate != null);
        assertTrue(broadcasts.contains("download accepted"));
    }

    /** The reminder of this kind is scheduled, with its alarm, at noon the given days on. */
    void assertReminder(int kind, int days) {
        // The kind is used as the reminder's message id.
        Reminder reminder = Reminder.findByAddressAndMessageId(ADDRESS, kind);
        assertTrue(reminder.scheduled);
        // Compared at whole-second precision. A negative daysBack in at moves forward, so days 4
        // gives noon four days from today.
        assertEquals(at(Calendar.getInstance(), -days, 12).getTimeInMillis() / 1000, reminder.fireTime.getTime() / 1000);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // An alarm must also exist whose trigger time is exactly the reminder's fire time in
        // milliseconds.
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.getTriggerAtMs() == reminder.fireTime.getTime()));
    }

    @Test
    public void resetDeletesTheSensorRecordsAndSchedulesTheNoonReminder() {
        // A type-1 sensor without hourly records.
        pairStandIn(1, false);
        Sensor sensor = service.sensors.get(ADDRESS);
        // lastUpdate is set and saved so that the reset clearing it can be observed.
        sensor.lastUpdate = new Date();
        sensor.save();
        // One daily and one hourly row; the reset must delete both.
        storeRecord(new Date(), false, 20f);
        storeRecord(new Date(), true, 21f);
        HistoryActivity history = history();
        ((ViewGroup) history.resetFrame).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the reset posts before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // The reset removes every record for the address, clears lastUpdate and schedules reminder
        // 24 at noon one day on.
        assertTrue(SensorRecord.findAllByAddress(ADDRESS).isEmpty());
        assertNull(Sensor.findByAddress(ADDRESS).lastUpdate);
        assertReminder(24, 1);
        assertTrue(broadcasts.contains("download accepted"));
    }

    @Test
    public void aReminderAlarmShowsOnTheOpenScreen() throws Exception {
        // Pairing schedules the noon reminder.
        pairStandIn(3, false);
        // The history screen is open, so the alarm's dialog can appear on it.
        HistoryActivity history = history();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm is the reminder set at pairing; sending its PendingIntent fires
        // it now instead of waiting.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog uses the sensor alias as its title and the no-record text as its message.
        assertEquals(Sensor.findByAddress(ADDRESS).alias, shadowOf(dialog).getTitle().toString());
        assertEquals(history.getString(R.string.no_record_message), shadowOf(dialog).getMessage().toString());
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        String alias = service.sensors.get(ADDRESS).alias;
        // A notification titled with the alias is posted on the channel with the id the code
        // checks.
        assertTrue(shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                alias.equals(n.extras.getString(Notification.EXTRA_TITLE)) && "2250013".equals(n.getChannelId())));
        // Firing the alarm marks reminder 24 as no longer scheduled.
        assertFalse(Reminder.findByAddressAndMessageId(ADDRESS, 24).scheduled);
    }

    /**
     * Builds a 20-byte packet: byte 0 is the opcode, byte 1 the sequence number, byte 2 stays zero
     * and the payload starts at byte 3. Each value keeps only its low 8 bits, and more than 17
     * payload bytes would overflow the array. The tests use sequence 0xff as the end packet.
     */
    static byte[] packet(int op, int seq, int... bytes) {
        byte[] p = new byte[20];
        p[0] = (byte) op;
        p[1] = (byte) seq;
        for (int i = 0; i < bytes.length; i++) {
            p[3 + i] = (byte) bytes[i];
        }
        return p;
    }

    /**
     * Seconds and milliseconds are zeroed so that the equality checks against parsed dates hold;
     * year and month are fixed in the code.
     */
    static Date date(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MAY, day, hour, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Packets are keyed by their unsigned sequence byte, so 0xff becomes 255. They stay in
     * task.packets between calls unless cleared, which is why the error cases clear first.
     */
    static List<SensorRecord> parse(DownloadTask task, int mode, byte[]... packets) throws DownloadTask.DataMissingException {
        task.mode = mode;
        for (byte[] p : packets) {
            task.packets.put(p[1] & 0xff, p);
        }
        return task.parsePackets();
    }

    @Test
    public void packetsParseWithSpecialCodesAndSkippedSlots() throws Exception {
        // The task is never started; only its parser is used.
        DownloadTask task = new DownloadTask(service.manager, ADDRESS);
        // Daily, humidity only: HH, LL, humidity 99 and none; then ERR, invalid, 45 and 30.
        List<SensorRecord> daily = parse(task, 31, packet(0xd3, 1, 0x02, 2, 0x24, 0x05, 0x17, 0x10),
                packet(0xd3, 2, 0x00, 0xe0, 0x00, 0xe1, 0x99, 0xff, 0xf4, 0x31),
                packet(0xd3, 3, 0x00, 0xfe, 0xff, 0xff, 0x45, 0x30), packet(0xd3, 0xff));
        // Daily records come out newest first: the first is dated the 17th, the next a day
        // earlier.
        assertEquals(2, daily.size());
        assertEquals(date(17, 0), daily.get(0).dateCreated);
        assertEquals(224f, daily.get(0).maxTemp, 0);
        assertEquals(225f, daily.get(0).minTemp, 0);
        assertEquals(99f, daily.get(0).maxHumidity, 0);
        assertEquals(-999f, daily.get(0).minHumidity, 0);
        assertEquals(-999f, daily.get(0).maxTemp2, 0);
        assertEquals(date(16, 0), daily.get(1).dateCreated);
        assertEquals(254f, daily.get(1).maxTemp, 0);
        assertEquals(-999f, daily.get(1).minTemp, 0);
        assertEquals(30f, daily.get(1).minHumidity, 0);
        assertFalse(daily.get(1).hourRecord);
        // Hourly, humidity and second temperature: 25.0/55/-5.5, an empty slot, then HH/none/ERR.
        List<SensorRecord> hourly = parse(task, 24, packet(0xd4, 1, 0x06, 3, 0x24, 0x05, 0x17, 0x10),
                packet(0xd4, 2, 0xf4, 0x31, 0x55, 0x92, 0x2f, 0xff, 0xff, 0x60, 0xf4, 0x31, 0x00, 0xe0, 0xff, 0x00, 0xfe),
                packet(0xd4, 0xff));
        // The empty slot produces no record but still takes its hour, so the two records are dated
        // hours 10 and 8.
        assertEquals(2, hourly.size());
        assertEquals(date(17, 10), hourly.get(0).dateCreated);
        assertEquals(25f, hourly.get(0).currentTemp, 0);
        assertEquals(55f, hourly.get(0).currentHumidity, 0);
        assertEquals(-5.5f, hourly.get(0).currentTemp2, 0);
        assertEquals(date(17, 8), hourly.get(1).dateCreated);
        assertEquals(224f, hourly.get(1).currentTemp, 0);
        assertEquals(-999f, hourly.get(1).currentHumidity, 0);
        assertEquals(254f, hourly.get(1).currentTemp2, 0);
        assertTrue(hourly.get(1).hourRecord);
        // Without the header nothing is read; a missing sequence throws.
        assertTrue(parse(task, 31, packet(0xd3, 2), packet(0xd3, 0xff)).isEmpty());
        task.packets.clear();
        try {
            // Sequence 2 is missing between 1 and 3, so parsing must throw; reaching
            // assertTrue(false) fails the test.
            parse(task, 31, packet(0xd3, 1, 0, 2, 0x24, 0x05, 0x17), packet(0xd3, 3), packet(0xd3, 0xff));
            assertTrue(false);
        } catch (DownloadTask.DataMissingException expected) {
        }
        // so does a lost last packet: 4 hourly records take two
        task.packets.clear();
        try {
            // The header counts 4 records, which the assertion's comment says need two data
            // packets; only sequence 2 arrives.
            parse(task, 24, packet(0xd4, 1, 0, 4, 0x24, 0x05, 0x17, 0x10), packet(0xd4, 2), packet(0xd4, 0xff));
            assertTrue(false);
        } catch (DownloadTask.DataMissingException expected) {
        }
    }

    /**
     * The sensor is saved and placed in service.sensors so the service works on this very object.
     * dirty is the switch these tests use for hourly downloads: with it set, the task reaches mode
     * 24.
     */
    Sensor storedSensor(boolean hourly) {
        Sensor sensor = Sensor.findByAddress(ADDRESS);
        sensor.alias = "Sensor 9";
        sensor.paired = true;
        sensor.dirty = hourly;
        sensor.save();
        service.sensors.put(ADDRESS, sensor);
        return sensor;
    }

    /** A download of the stored sensor, started as the service starts it, answered by the test. */
    DownloadTask startDownload() {
        // Wired as the service wires it, with a DownloadHandler listener, but the test feeds each
        // reply through onResponse instead of over BLE.
        DownloadTask task = new DownloadTask(service.manager, ADDRESS);
        task.listener = new AFService.DownloadHandler(service, ADDRESS, task);
        task.start();
        return task;
    }

    @Test
    public void aSequenceGapIsRequestedAgainAtMostTwice() {
        storedSensor(false);
        byte[] head = packet(0xd3, 1, 0x02, 2, 0x24, 0x05, 0x17);
        byte[] second = packet(0xd3, 2, 0xf4, 0x31, 0xf4, 0x31, 0x50, 0x40);
        byte[] third = packet(0xd3, 3, 0xf4, 0x31, 0xf4, 0x31, 0x50, 0x40);
        byte[] end = packet(0xd3, 0xff);
        // The gap never fills: two more requests, then the failure.
        DownloadTask lost = startDownload();
        // Sequence 2 never comes, and the extra end packets answer the repeated requests until the
        // two retries are used up.
        for (byte[] p : new byte[][]{head, third, end, end, end}) {
            lost.onResponse(p);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, lost.retryCount);
        assertTrue(broadcasts.contains("download failed"));
        assertFalse(broadcasts.contains("download finished"));
        // A reply of another kind fails it once: no timeout reports it again.
        broadcasts.clear();
        DownloadTask wrong = startDownload();
        // A 0xd4 reply to a daily request fails the task. Six seconds of idling then show that no
        // timeout sends a second failure.
        wrong.onResponse(packet(0xd4, 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, broadcasts.stream().filter("download failed"::equals).count());
        // The gap fills on the second request: the download finishes; declining stores nothing.
        HistoryActivity history = history();
        // The progress dialog is shown, as a started download would show it, before the task
        // begins.
        history.progressDialog.show();
        DownloadTask task = startDownload();
        // The missing packet arrives after the first repeated request, so retryCount stays 1.
        for (byte[] p : new byte[][]{head, third, end, second, end}) {
            task.onResponse(p);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, task.retryCount);
        assertTrue(history.finishDialog.isShowing());
        // Downloaded records wait in activeDownloads for the dialog's answer, and declining drops
        // them without storing anything.
        assertEquals(2, service.activeDownloads.size());
        history.finishDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SensorRecord.findAllByAddress(ADDRESS).isEmpty());
        assertTrue(service.activeDownloads.isEmpty());
        // With hourly records, a sensor that never answers their request fails it in time.
        service.sensors.get(ADDRESS).dirty = true;
        DownloadTask hourly = startDownload();
        for (byte[] p : new byte[][]{head, second, third, end}) {
            hourly.onResponse(p);
        }
        // Cleared after the daily packets, so only the later timeout failure is checked.
        broadcasts.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(24, hourly.mode);
        assertTrue(broadcasts.contains("download failed"));
    }

    @Test
    public void aSilentSensorEndsInTheFailureDialogWithRetryAndCancel() {
        SensorStandIn s = pairStandIn(3, false);
        // With silent set, the sensor stops answering requests.
        s.silent = true;
        HistoryActivity history = history();
        ((ViewGroup) history.titleView.getParent()).getChildAt(1).performClick();
        // The first attempt must end in "task error", which shows the retry button.
        runUntil(() -> "task error".equals(history.lastStatus), 20000);
        Button retry = history.progressDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(history.getString(R.string.task_retry_string), retry.getText().toString());
        // The retry sends a 0xd3 request again; the sensor is still silent, so the attempt ends in
        // "download failed" and the dialog stays open with retry still offered.
        retry.performClick();
        runUntil(() -> "download failed".equals(history.lastStatus), 20000);
        assertTrue(s.received.stream().anyMatch(c -> (c[0] & 0xff) == 0xd3));
        assertTrue(history.progressDialog.isShowing());
        assertEquals(View.VISIBLE, retry.getVisibility());
        Button cancel = history.progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(history.getString(R.string.cancel_string), cancel.getText().toString());
        // Cancelling closes the dialog and empties the queue of tasks for the address.
        cancel.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(history.progressDialog.isShowing());
        assertTrue(service.taskQueues.get(ADDRESS).isEmpty());
    }

    @Test
    public void acceptedDownloadsRemindAfter4And6DaysOr27And29() {
        Sensor sensor = storedSensor(false);
        // The noon reminder is scheduled first so that its cancellation can be checked.
        service.scheduleNoonReminder(ADDRESS);
        HistoryActivity history = history();
        SensorRecord record = new SensorRecord();
        record.address = ADDRESS;
        // A record holding only its address is placed in activeDownloads, and the finished
        // broadcast opens the finish dialog without any BLE exchange.
        service.activeDownloads.add(record);
        service.broadcastDownloadFinished(sensor, record.dateCreated, record.dateCreated);
        shadowOf(Looper.getMainLooper()).idle();
        history.finishDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Daily logging: 27 and 29 days; the noon reminder is cancelled.
        assertReminder(27, 27);
        assertReminder(29, 29);
        // Accepting cancels the noon reminder 24, and no kind-4 reminder is created for daily
        // logging.
        assertFalse(Reminder.findByAddressAndMessageId(ADDRESS, 24).scheduled);
        assertNull(Reminder.findByAddressAndMessageId(ADDRESS, 4));
        // Hourly logging: 4 and 6 days.
        sensor.dirty = true;
        history.finishDialog.show();
        history.finishDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertReminder(4, 4);
        assertReminder(6, 6);
    }
}
