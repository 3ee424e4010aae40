/*
 * Robolectric tests of pairing, the home list, the find-light command, alerts and advertisement
 * decoding, driven by SensorStandIn objects that the tests tell when to advertise. setUp starts
 * the service, collects the app's local broadcasts for a fixed set of actions into broadcasts, and
 * waits until a scan is running. Tests then step the main looper with runUntil and assert on
 * counted broadcasts, database rows and rendered rows. pair() registers sensors through
 * RegisterActivity's own button, and advertise() keeps sending until every given sensor has a
 * reading newer than the call. A runUntil timeout does not fail on its own; the assertions after
 * it do.
 */
package hk.com.obmero.weather.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.database.NotificationAlert;
import app.database.PlotHistory;
import app.database.Sensor;
import app.database.SensorData;
import app.database.TemperatureDisplay;
import app.preset.Preset;
import app.reminder.Reminder;
import app.ui.handler.LocationPermissions;
import hk.com.obmero.weather.AppHost;
import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;
import sensor.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: pairing, the home list, finding a sensor and alerts, on stand-in sensors. */
@RunWith(RobolectricTestRunner.class)
public class PairingAndHomeTest {
    /**
     * Two fixed addresses. The probe test builds more of the form AA:BB:CC:DD:EE:1n.
     */
    static final String A1 = "AA:BB:CC:DD:EE:01", A2 = "AA:BB:CC:DD:EE:02";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Local broadcasts matching setUp's filter, in arrival order. count() reads it, and the light
     * test clears it to count from a fresh start.
     */
    List<Intent> broadcasts;
    AFService service;

    /** A new process: the static state of an earlier test's app is dropped. */
    @Before
    public void setUp() {
        // install() runs before the service starts. A new TemperatureDisplay replaces the static
        // instance, so a unit one test sets does not carry over into the next.
        SensorStandIn.install();
        service = AppHost.startService();
        TemperatureDisplay.instance = new TemperatureDisplay();
        // Seven actions are recorded: paired, plus the six added in the loop.
        IntentFilter filter = new IntentFilter("paired");
        for (String a : new String[]{"discovered", "notif fired", "no data for sensor", "device out of range", "task error", "search success"}) {
            filter.addAction(a);
        }
        broadcasts = AppHost.receive(filter);
        // The start screen turns the scan on.
        service.sendDeviceKeys();
        // Waits up to 3000 ms, which is 60 steps of 50 ms, for the LE scanner's shadow to report
        // an active scan.
        runUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty(), 3000);
    }

    /** Runs the main looper in 50 ms steps (the clock advances), letting the app's task thread run. */
    static void runUntil(BooleanSupplier done, long maxMillis) {
        // done is checked before every step, so a condition that already holds costs no time. On
        // timeout the loop simply ends.
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 50) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(3);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Advertises until the app has taken a new packet of each stand-in (its scan pauses now and
     * then, as on a phone).
     */
    void advertise(SensorStandIn... standIns) {
        // Only readings stamped after this moment count. Each step, any sensor with no data or an
        // older reading advertises again, for up to 20000 ms.
        java.util.Date since = new java.util.Date();
        runUntil(() -> {
            boolean all = true;
            for (SensorStandIn s : standIns) {
                Sensor x = service.sensors.get(s.address);
                if (x == null || x.data == null || x.data.timestamp.before(since)) {
                    s.advertise();
                    all = false;
                }
            }
            return all;
        }, 20000);
    }

    static void settle() {
        // Four 50 ms steps with a condition that never holds, so queued work gets about 200 ms of
        // looper time.
        runUntil(() -> false, 200);
    }

    int count(String action, String address) {
        int n = 0;
        for (Intent i : broadcasts) {
            // Counts broadcasts with this action whose address extra equals address. Calling
            // equals on address also covers intents that have no such extra.
            n += i.getAction().equals(action) && address.equals(i.getStringExtra("address")) ? 1 : 0;
        }
        return n;
    }

    int count(String action) {
        int n = 0;
        for (Intent i : broadcasts) {
            n += i.getAction().equals(action) ? 1 : 0;
        }
        return n;
    }

    static int icon(View row, int id) {
        // Icons are compared by the R.drawable id their background was created from, not by
        // pixels.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static View row(ListView list, int i) {
        // populateItems makes the shadow create the list's child views, which getChildAt needs.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    /**
     * Pairs each stand-in through RegisterActivity's register button (probes: the high-temp list);
     * returns the last screen.
     */
    static RegisterActivity pair(SensorStandIn... standIns) {
        RegisterActivity last = null;
        for (SensorStandIn s : standIns) {
            // Type 4 sensors are opened with is high temp set to true, all others with false.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("is high temp", s.type == 4);
            ActivityController<RegisterActivity> c = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
            // Advertises on every 50 ms step until the service lists the address as a candidate.
            runUntil(() -> {
                s.advertise();
                return c.get().service.candidates.containsKey(s.address);
            }, 20000);
            ListView list = c.get().listView;
            // Presses the register button only in the row whose name shows this address; other
            // candidates' rows are left alone.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View r = row(list, i);
                if (((TextView) r.findViewById(R.id.list_unreg_sensor_name)).getText().toString().equals(s.address)) {
                    r.findViewById(R.id.list_regsensor_btn).performClick();
                }
            }
            last = c.get();
            // Each sensor gets a fresh RegisterActivity, which is torn down afterwards. The last,
            // already destroyed instance is still returned so callers can check isFinishing.
            c.pause().stop().destroy();
        }
        return last;
    }

    @Test
    public void pairFromListThroughRegisterActivity() {
        SensorStandIn s = SensorStandIn.create(A1, 3);
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        ((android.view.ViewGroup) list.getActionBar().getCustomView()).getChildAt(1).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        // RegisterActivity asks for permissions with request code 7. The test then grants
        // LocationPermissions.locationPermissions before advertising.
        assertEquals(7, shadowOf(reg).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(LocationPermissions.locationPermissions);

        runUntil(() -> {
            s.advertise();
            return count("discovered") > 0;
        }, 20000);
        // Exactly one discovered broadcast and one candidate row, even though the loop may have
        // advertised several times.
        assertEquals(1, count("discovered"));
        assertEquals(1, reg.listView.getAdapter().getCount());
        View r = row(reg.listView, 0);
        assertEquals(A1, ((TextView) r.findViewById(R.id.list_unreg_sensor_name)).getText().toString());
        r.findViewById(R.id.list_regsensor_btn).performClick();
        settle();

        // Registering finishes the screen and saves a paired sensor. Its alias ends with a space
        // and its sensorId, it is linked to a temperature preset, and it gets 4 plots and 6
        // alerts, which the notifier holds as well.
        assertTrue(reg.isFinishing());
        Sensor saved = Sensor.findByAddress(A1);
        assertTrue(saved.paired);
        assertTrue(saved.alias.endsWith(" " + saved.sensorId));
        assertTrue(saved.presetId > 0);
        assertTrue(Preset.loadById(saved.presetId).isTemp);
        assertEquals(4, PlotHistory.loadForAddress(A1).size());
        assertEquals(6, NotificationAlert.loadForAddress(A1).size());
        assertEquals(6, service.notifier.rulesByAddress.get(A1).size());
        assertTrue(service.sensors.containsKey(A1));
        // The address moves from candidates to sensors. The last broadcast is paired, which
        // carries the address under macAddress, not address.
        assertFalse(service.candidates.containsKey(A1));
        assertEquals(A1, broadcasts.get(broadcasts.size() - 1).getStringExtra("macAddress"));
        assertEquals("paired", broadcasts.get(broadcasts.size() - 1).getAction());
        // The list screen shows the new sensor.
        assertEquals(1, list.adapter.getCount());
        // The noon reminder: its row and its alarm.
        Reminder reminder = Reminder.findAllByAddress(A1).get(0);
        assertTrue(reminder.scheduled);
        // Exactly one alarm is scheduled, at the reminder's fireTime.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(reminder.fireTime.getTime(), alarms.getScheduledAlarms().get(0).triggerAtTime);

        // Paired again after unpairing: the old alerts are kept, switched off.
        NotificationAlert on = NotificationAlert.loadForAddress(A1).get(0);
        on.setOn(true);
        on.save();
        assertTrue(service.unpairSensor(A1));
        pair(s);
        assertEquals(6, NotificationAlert.loadForAddress(A1).size());
        for (NotificationAlert a : NotificationAlert.loadForAddress(A1)) {
            assertFalse(a.isOn);
        }

        // At most 3 probes: the 4th is refused with the "full" dialog.
        SensorStandIn[] probes = new SensorStandIn[4];
        for (int i = 0; i < 4; i++) {
            probes[i] = SensorStandIn.create("AA:BB:CC:DD:EE:1" + i, 4);
        }
        assertTrue(pair(probes[0], probes[1], probes[2]).isFinishing());
        assertTrue(Reminder.findAllByAddress(probes[0].address).isEmpty());
        RegisterActivity full = pair(probes[3]);
        assertFalse(full.isFinishing());
        // The refused screen stays open showing high_temp_full, the pending list stays at three,
        // and the fourth sensor is stored but not paired.
        assertEquals(full.getString(R.string.high_temp_full), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, service.getSortedPendingSensors().size());
        assertFalse(Sensor.findByAddress(probes[3].address).paired);
    }

    @Test
    public void homeListShowsReadingsGreysOutAndOpensDetail() {
        SensorStandIn s3 = SensorStandIn.create(A1, 3);
        SensorStandIn s1 = SensorStandIn.create(A2, 1);
        // s3 gets 30.5 C, 78 % humidity and alarm flags 80. s1 gets -4.5 C and RSSI -127, which
        // its row shows as signal1, against signal4 for s3.
        s3.temperature = 30.5f;
        s3.humidity = 78;
        s3.alarmFlags = 80;
        s1.temperature = -4.5f;
        s1.rssi = -127;
        pair(s3, s1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        advertise(s3, s1);
        assertEquals(2, main.listView.getAdapter().getCount());
        View indoor = null, single = null;
        // The tests make no assumption about row order: each row is matched to its sensor through
        // main.devices.
        for (int i = 0; i < 2; i++) {
            if (main.devices.get(i).address.equals(A1)) {
                indoor = row(main.listView, i);
            } else {
                single = row(main.listView, i);
            }
        }
        TextView temp = indoor.findViewById(R.id.slot_temp_val);
        assertEquals("30.5", temp.getText().toString());
        assertEquals("78", ((TextView) indoor.findViewById(R.id.slot_humid_val)).getText().toString());
        assertEquals("-4.5", ((TextView) single.findViewById(R.id.slot_temp_val)).getText().toString());
        assertEquals(0xFF52221C, temp.getCurrentTextColor());
        // Signal by the smoothed RSSI, battery bar by the flags level; the icons by HeatStress:
        // 30.5 C at 78 % is heat CAUTION, mould RISKY, WBGT EXHAUSTION_RISKY, comfort VERY_HOT.
        assertEquals(R.drawable.status_signal4, icon(indoor, R.id.slot_btn_signal));
        assertEquals(R.drawable.status_signal1, icon(single, R.id.slot_btn_signal));
        assertEquals(View.VISIBLE, indoor.findViewById(R.id.has_battery).getVisibility());
        // s3's battery bar is 15 dp wide, while the type 1 row hides the bar.
        assertEquals((int) TemperatureDisplay.dpToPixels(15), indoor.findViewById(R.id.has_battery).getLayoutParams().width);
        assertEquals(View.GONE, single.findViewById(R.id.has_battery).getVisibility());
        assertEquals(R.drawable.heat_2, icon(indoor, R.id.detail_btn1));
        assertEquals(R.drawable.mole_3, icon(indoor, R.id.detail_btn2));
        assertEquals(R.drawable.wbgt_4, icon(indoor, R.id.detail_btn3));
        assertEquals(R.drawable.comfort_5, icon(indoor, R.id.detail_btn4));

        // The unit changed in the settings: back on the home screen the rows show it.
        controller.pause();
        TemperatureDisplay.instance.setUnit(TemperatureDisplay.TempUnit.Fahrenheit);
        controller.resume();
        int at = main.devices.get(0).address.equals(A1) ? 0 : 1;
        indoor = row(main.listView, at);
        assertEquals("86.9", ((TextView) indoor.findViewById(R.id.slot_temp_val)).getText().toString());
        assertEquals("\u00B0F", ((TextView) indoor.findViewById(R.id.slot_temp_unit)).getText().toString());
        assertEquals("\u00B0F", ((TextView) row(main.listView, 1 - at).findViewById(R.id.slot_temp_unit)).getText().toString());

        // The stand-ins stop advertising: after 10 s the rows grey out keeping the value, after 20 s "--".
        s3.advertising = false;
        s1.advertising = false;
        // 11 s of looper time crosses the first timeout: one no-data broadcast per sensor, with
        // the temperature greyed but still 86.9.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(2, count("no data for sensor"));
        temp = row(main.listView, main.devices.get(0).address.equals(A1) ? 0 : 1).findViewById(R.id.slot_temp_val);
        assertEquals(0xFFA69E99, temp.getCurrentTextColor());
        assertEquals("86.9", temp.getText().toString());
        // a new row for the outdated sensor shows its own humidity and icons
        View fresh = main.listView.getAdapter().getView(main.devices.get(0).address.equals(A1) ? 0 : 1, null, main.listView);
        assertEquals("78", ((TextView) fresh.findViewById(R.id.slot_humid_val)).getText().toString());
        assertEquals(R.drawable.wbgt_4, icon(fresh, R.id.detail_btn3));
        // Another 10 s, 21 s in all, gives one out-of-range broadcast per sensor, and the rebuilt
        // row shows -- as its temperature.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(2, count("device out of range"));
        temp = row(main.listView, main.devices.get(0).address.equals(A1) ? 0 : 1).findViewById(R.id.slot_temp_val);
        assertEquals("--", temp.getText().toString());

        // Clicking row 1 opens DetailActivity with that row's device address as its extra.
        row(main.listView, 1).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(main.devices.get(1).address, detail.getStringExtra("address"));
    }

    @Test
    public void lightButtonTurnsTheLedOnOrEndsInTaskError() {
        SensorStandIn s = SensorStandIn.create(A1, 3);
        pair(s);
        // The sensor now advertises once a second on its own, with no advertise() loop needed.
        s.advertiseEvery(1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        // A find that another screen started succeeds while this one has no dialog: nothing breaks.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("search success").putExtra("address", A1));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        broadcasts.clear();
        // Waits for either outcome, then checks one success, the first byte of the last write the
        // sensor received, and led_on_message in the dialog.
        row(main.listView, 0).findViewById(R.id.light_command).performClick();
        runUntil(() -> count("search success") > 0 || count("task error") > 0, 20000);
        assertEquals(1, count("search success"));
        assertEquals((byte) 0xd5, s.received.get(s.received.size() - 1)[0]);
        assertEquals(main.getString(R.string.led_on_message), shadowOf(main.connectDialog).getMessage().toString());

        // A silent device neither acknowledges nor answers: "task error", Retry and Cancel.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        int before = s.received.size();
        // With silent set, the press must end in exactly one task error, the timed-out message,
        // and both buttons visible. before is then taken again so the retry's writes are counted
        // from here.
        s.silent = true;
        row(main.listView, 0).findViewById(R.id.light_command).performClick();
        runUntil(() -> count("task error") > 0, 20000);
        assertEquals(1, count("task error"));
        AlertDialog dialog = main.connectDialog;
        assertEquals(main.getString(R.string.message_timed_out), shadowOf(dialog).getMessage().toString());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        before = s.received.size();

        // Retry, with the device answering again: a new dialog, the search runs again.
        s.silent = false;
        // Retry replaces connectDialog with a new dialog, and exactly one more write reaches the
        // sensor before the second search success.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertNotSame(dialog, main.connectDialog);
        runUntil(() -> count("search success") > 1, 20000);
        assertEquals(2, count("search success"));
        assertEquals(before + 1, s.received.size());
        assertEquals(main.getString(R.string.led_on_message), shadowOf(main.connectDialog).getMessage().toString());

        // Cancel while it connects: the dialog closes and the search is dropped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // With advertising off, the search is still waiting when Cancel is pressed, and A1's task
        // queue must be empty afterwards.
        s.advertising = false;
        row(main.listView, 0).findViewById(R.id.light_command).performClick();
        settle();
        main.connectDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(main.connectDialog.isShowing());
        assertTrue(service.taskQueues.get(A1).isEmpty());
        // Advertising resumes for 3000 ms of steps. No further write and no third success show
        // that the cancelled search did not run later.
        s.advertising = true;
        s.advertiseEvery(1000);
        runUntil(() -> false, 3000);
        assertEquals(before + 1, s.received.size());
        assertEquals(2, count("search success"));
    }

    @Test
    public void alertFiresOncePastTheLimitAndAgainAfterComingBack() {
        SensorStandIn s = SensorStandIn.create(A1, 1);
        pair(s);
        NotificationAlert high = null;
        // Takes the rule with alertWhenOver set. If several match, the last one wins; if none
        // does, setOn throws NullPointerException.
        for (NotificationAlert a : service.notifier.rulesByAddress.get(A1)) {
            if (a.alertWhenOver) {
                high = a;
            }
        }
        high.setOn(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cumulative expected counts: nothing at 25, a first alert at 31, nothing more at 32 and
        // 30, and a second alert at 31 only after 29 came in.
        float[] readings = {25, 31, 32, 30, 29, 31};
        int[] fired = {0, 1, 1, 1, 1, 2};
        // the alert follows the current temperature; the sensor's min stays at 20
        for (int i = 0; i < readings.length; i++) {
            // temperature and maxTemp both follow the reading. advertise() waits for each packet
            // to be taken before the count is checked.
            s.temperature = s.maxTemp = readings[i];
            advertise(s);
            assertEquals("reading " + readings[i], fired[i], count("notif fired"));
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both alerts left a notification on the channel alerts() counts. Confirming the
        // high-temperature dialog removes one of them.
        assertEquals(2, alerts(nm));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.message_high_temp), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, alerts(nm));
    }

    static int alerts(NotificationManager nm) {
        int n = 0;
        for (Notification notification : shadowOf(nm).getAllNotifications()) {
            // Counts only notifications on channel id 2250013; any other notification the app
            // posts is ignored.
            n += "2250013".equals(notification.getChannelId()) ? 1 : 0;
        }
        return n;
    }

    /** Advertisement decoding by sensor type and mode, and the timers that a new packet re-arms. */
    @Test
    public void advertisementDecodingAndTimers() {
        SensorStandIn s7 = SensorStandIn.create(A1, 7);
        SensorStandIn s4 = SensorStandIn.create(A2, 4);
        // The type 7 sensor gets a second channel, hourly data and alarm flags 3. Its min and max
        // are set to the two infinities, and the decoded minTemp and maxTemp are expected as 224
        // and 225.
        s7.temperature = 21.25f;
        s7.minTemp = Float.POSITIVE_INFINITY;
        s7.maxTemp = Float.NEGATIVE_INFINITY;
        s7.humidity = 47;
        s7.temp2 = -12.5f;
        s7.hasHourly = true;
        s7.alarmFlags = 3;
        // The type 4 sensor is given only temp2. Its reading is expected in mode 2, with 180 in
        // altTemp and -999 in temperature and humidity.
        s4.temp2 = 180f;
        pair(s7, s4);
        advertise(s7, s4);
        SensorData d7 = service.sensors.get(A1).data;
        assertEquals(21.25f, d7.temperature, 0.001);
        assertEquals(224f, d7.minTemp, 0);
        assertEquals(225f, d7.maxTemp, 0);
        assertEquals(47f, d7.humidity, 0);
        // Type 7 merges its mode 2 packet (second channel) into the mode 1 reading.
        assertEquals(-12.5f, d7.altTemp, 0.001);
        assertEquals(7, d7.sensorCode);
        // The packet must leave alertFlag set, flags at 3 and the service's Sensor marked dirty.
        assertTrue(d7.alertFlag);
        assertEquals(3, d7.flags);
        assertTrue(service.sensors.get(A1).dirty);
        SensorData d4 = service.sensors.get(A2).data;
        assertEquals(2, d4.mode);
        assertEquals(180f, d4.altTemp, 0.001);
        assertEquals(-999f, d4.temperature, 0);
        assertEquals(-999f, d4.humidity, 0);

        // A packet every 4 s keeps the timers off; silence gives no-data at 10 s, out of range at 20 s.
        for (int i = 0; i < 3; i++) {
            // Three rounds of a 4 s idle and a fresh packet keep A1's gap under 10 s. A2 is never
            // advertised again, so after about 12 s plus the 9 s below it has passed both marks
            // and its data is cleared.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            advertise(s7);
        }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(0, count("no data for sensor", A1));
        assertEquals(1, count("no data for sensor", A2));
        assertEquals(1, count("device out of range", A2));
        assertNull(service.sensors.get(A2).data);
        // 2 s more puts A1 about 11 s past its last packet: one no-data broadcast, with
        // initialized at -1. The next packet sets initialized back to 1, and 21 s of silence then
        // clears the data as out of range.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, count("no data for sensor", A1));
        assertEquals(-1, service.sensors.get(A1).data.initialized);
        advertise(s7);
        assertEquals(1, service.sensors.get(A1).data.initialized);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(1, count("device out of range", A1));
        assertNull(service.sensors.get(A1).data);
    }
}
