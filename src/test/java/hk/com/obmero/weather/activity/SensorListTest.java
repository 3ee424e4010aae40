package hk.com.obmero.weather.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.database.Sensor;
import app.dialog.RegistrationDialog;
import app.dialog.TimePickerDialog;
import hk.com.obmero.weather.AppHost;
import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;
import sensor.SensorStandIn;
import util.codec.ByteCodec;

import static hk.com.obmero.weather.activity.PairingAndHomeTest.row;
import static hk.com.obmero.weather.activity.PairingAndHomeTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: the sensor list's commands, each against a paired stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SensorListTest {
    static final String A = "AA:BB:CC:DD:EE:01";
    /**
     * Filled by AppHost.receive as broadcasts arrive; tests clear it before a second phase so an
     * action from the first phase cannot satisfy got.
     */
    List<Intent> broadcasts;
    AFService service;
    SensorStandIn s;
    /**
     * The controller is kept so leavingTheScreenCancelsItsTasks can pause, stop and destroy the
     * screen.
     */
    ActivityController<ListActivity> controller;
    ListActivity list;

    @Before
    public void setUp() {
        SensorStandIn.install();
        service = AppHost.startService();
        IntentFilter filter = AFService.buildTimeSyncFilter();
        // "unpaired" is not part of the time-sync filter, so it is added for
        // unregisterAfterConfirm.
        filter.addAction("unpaired");
        broadcasts = AppHost.receive(filter);
        service.sendDeviceKeys();
        s = SensorStandIn.create(A, 3);
        PairingAndHomeTest.pair(s);
        s.advertiseEvery(1000);
        controller = Robolectric.buildActivity(ListActivity.class).setup();
        list = controller.get();
    }

    void click(int id) {
        row(list.listView, 0).findViewById(id).performClick();
    }

    boolean got(String action) {
        // got returns true if any broadcast collected since the last clear has the action,
        // whatever its order or extras.
        for (Intent i : broadcasts) {
            if (i.getAction().equals(action)) {
                return true;
            }
        }
        return false;
    }

    static RegistrationDialog dialog() {
        // The cast throws ClassCastException if the newest dialog is some other type, for example
        // an AlertDialog.
        return (RegistrationDialog) ShadowDialog.getLatestDialog();
    }

    static String text(RegistrationDialog d) {
        return ((TextView) d.getContentView()).getText().toString();
    }

    static void press(RegistrationDialog d, String label) {
        // Labels must match exactly; if none does, an AssertionError names the label so a missing
        // button fails the test clearly.
        for (RegistrationDialog.OutlinedButton b : d.getButtonRow().getAllButtons()) {
            if (b.getText().toString().equals(label)) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds, running any delayed work due in
        // that span, such as reply timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void renameRefusesAnEmptyName() {
        click(R.id.list_regis_edit_btn);
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(edit).getView();
        // Two spaces count as empty: the newest dialog is the warning, and the stored alias is
        // still not blank.
        field.setText("  ");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PairingAndHomeTest.settle();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.empty_sensor_name_message), shadowOf(warning).getMessage().toString());
        assertFalse(Sensor.findByAddress(A).alias.trim().isEmpty());

        click(R.id.list_regis_edit_btn);
        edit = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(edit).getView()).setText("Kitchen");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PairingAndHomeTest.settle();
        assertEquals("Kitchen", Sensor.findByAddress(A).alias);
        assertEquals("Kitchen", ((TextView) row(list.listView, 0).findViewById(R.id.view_list_sensor_title)).getText().toString());
    }

    @Test
    public void unregisterAfterConfirm() {
        click(R.id.list_regis_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PairingAndHomeTest.settle();
        assertFalse(Sensor.findByAddress(A).paired);
        // Confirming removes the sensor from the service's map as well as unpairing it, broadcasts
        // "unpaired" and empties the list.
        assertFalse(service.sensors.containsKey(A));
        assertTrue(got("unpaired"));
        assertEquals(0, list.adapter.getCount());
    }

    @Test
    public void readClockMarksAMismatch() {
        Calendar clock = Calendar.getInstance();
        // A clock 40 minutes behind falls well outside the window checked in clockRules, so the
        // read must mark a mismatch.
        clock.add(Calendar.MINUTE, -40);
        s.setClock(clock);
        click(R.id.btn_request_time);
        // All three end actions stop the wait, so a failure ends it early and shows up in the
        // assertion below, not as a 40000 wait.
        runUntil(() -> got("read time finished") || got("task error") || got("timeout"), 40000);
        assertTrue(got("read time finished"));
        Sensor.Schedule state = list.sensorStates.get(A);
        // Compared in whole minutes with a delta of 1, so a minute rolling over between setting
        // and reading still passes.
        assertEquals(clock.getTimeInMillis() / 60000, state.startDate.getTime() / 60000, 1);
        assertFalse(state.notifyEnabled);
        View r = row(list.listView, 0);
        assertEquals(View.VISIBLE, r.findViewById(R.id.icon_sync_not_match).getVisibility());
        // The row shows the sensor's time with the HHmmddMMyyyy pattern, and the mismatch icon is
        // visible.
        assertEquals(new java.text.SimpleDateFormat(list.getString(R.string.HHmmddMMyyyy)).format(state.startDate),
                ((TextView) r.findViewById(R.id.list_time)).getText().toString());
    }

    @Test
    public void syncClockThenReadsItBack() {
        Calendar old = Calendar.getInstance();
        // A 2020 clock is far off, so the sync has to really write the time for the readback to
        // match.
        old.set(2020, Calendar.JANUARY, 2, 3, 4, 5);
        s.setClock(old);
        click(R.id.btn_sync);
        // The sync asks for confirmation in a RegistrationDialog; pressing its yes label starts
        // the write.
        press(dialog(), list.getString(R.string.alert_yes));
        runUntil(() -> got("read time finished") || got("task error") || got("timeout"), 40000);
        assertTrue(got("time sync success"));
        assertTrue(got("read time finished"));
        assertEquals((byte) 0xd1, s.received.get(0)[0]);
        assertEquals(0x00, s.received.get(0)[1]);
        assertEquals(System.currentTimeMillis() / 60000, s.clock().getTimeInMillis() / 60000, 1);
        assertTrue(list.sensorStates.get(A).notifyEnabled);
        assertEquals(View.GONE, row(list.listView, 0).findViewById(R.id.icon_sync_not_match).getVisibility());
    }

    @Test
    public void readAndSetTheAutoResetTime() {
        s.resetHour = 7;
        s.resetMinute = 45;
        click(R.id.btn_request_reset_time);
        runUntil(() -> got("read reset time success") || got("task error") || got("timeout"), 40000);
        assertTrue(got("read reset time success"));
        PairingAndHomeTest.settle();
        // Hour 7 and minute 45 are shown zero-padded as "07:45".
        assertEquals("07:45", ((TextView) row(list.listView, 0).findViewById(R.id.resetTimeDisplay)).getText().toString());

        // The first phase already broadcast "read reset time success", so it is cleared before the
        // set, whose wait ends on the readback that follows it.
        broadcasts.clear();
        click(R.id.resetBtn);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker opens at the hour just read from the sensor.
        assertEquals(7, (int) picker.timePicker.getCurrentHour());
        picker.timePicker.setCurrentHour(6);
        picker.timePicker.setCurrentMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(() -> got("read reset time success") || got("task error") || got("timeout"), 60000);
        assertTrue(got("set reset time success"));
        assertEquals(6, s.resetHour);
        assertEquals(30, s.resetMinute);
        Date end = list.sensorStates.get(A).endDate;
        assertEquals(6, end.getHours());
        assertEquals(30, end.getMinutes());
    }

    @Test
    public void downloadReminderSwitchIsSaved() {
        // The reminder starts on, and one click saves it off at once with no sensor round trip.
        assertTrue(Sensor.findByAddress(A).shouldRemindDownload);
        click(R.id.downloadReminder);
        assertFalse(Sensor.findByAddress(A).shouldRemindDownload);
    }

    /** A silent sensor: "task error" (reply timeout); one out of range: "timeout"; both offer Cancel and Retry. */
    @Test
    public void errorAndTimeoutShowRetryAndCancel() {
        s.silent = true;
        click(R.id.btn_request_time);
        runUntil(() -> got("task error") || got("timeout"), 40000);
        assertTrue(got("task error"));
        RegistrationDialog d = dialog();
        assertEquals(list.getString(R.string.message_timed_out), text(d));
        // Exactly two buttons are offered, Cancel and Retry; Cancel closes the dialog.
        assertEquals(2, d.getButtonRow().getAllButtons().size());
        press(d, list.getString(R.string.cancel_string));
        assertFalse(d.isShowing());

        s.silent = false;
        // Replies are back on but advertising stops; after six idle seconds the next command
        // cannot reach the sensor and ends in "timeout" instead of "task error".
        s.advertising = false;
        idle(6);
        broadcasts.clear();
        click(R.id.btn_request_reset_time);
        runUntil(() -> got("timeout") || got("task error"), 40000);
        assertTrue(got("timeout"));
        d = dialog();
        assertEquals("Connection Timeout\nTry Again", text(d));
        press(d, "Retry");
    }

    @Test
    public void leavingTheScreenCancelsItsTasks() {
        s.silent = true;
        click(R.id.btn_request_time);
        runUntil(() -> !s.received.isEmpty(), 40000);
        assertEquals(1, s.received.size());
        // Destroying the screen empties this sensor's task queue and clears the current task; ten
        // idle seconds then produce no late "task error".
        controller.pause().stop().destroy();
        assertTrue(service.taskQueues.get(A).isEmpty());
        assertNull(service.currentTask);
        idle(10);
        assertFalse(got("task error"));
    }

    /** BCD bytes both ways, the clock bytes, and the 15-minute match of readTime. */
    @Test
    public void clockRules() {
        for (int n = 0; n < 100; n++) {
            // Every value from 0 to 99 survives an encode and decode; 59 encodes to 0x59, one
            // decimal digit per nibble.
            assertEquals(n, ByteCodec.decodeNumber(ByteCodec.encodeNumber(n)));
        }
        assertEquals(0x59, ByteCodec.encodeNumber(59));
        // The six bytes are year, month, day, hour, minute and second, each packed the same way;
        // 0x23 gives 2023 and 0x12 gives December.
        Calendar c = ByteCodec.decodeTime(new byte[]{0x23, 0x12, 0x31, 0x23, 0x59, 0x58});
        assertEquals(2023, c.get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
        assertEquals(31, c.get(Calendar.DATE));
        assertEquals(23, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, c.get(Calendar.MINUTE));
        assertEquals(58, c.get(Calendar.SECOND));

        // A clock 14 minutes ahead must still match and one 16 minutes behind must not, which
        // brackets the 15-minute window.
        for (int minutes : new int[]{14, -16}) {
            Calendar clock = Calendar.getInstance();
            clock.add(Calendar.MINUTE, minutes);
            s.setClock(clock);
            broadcasts.clear();
            service.readTime(A);
            runUntil(() -> got("read time finished") || got("task error"), 40000);
            // The last broadcast is taken as the one this read produced, since the list was
            // cleared just before it.
            Intent done = broadcasts.get(broadcasts.size() - 1);
            assertEquals("read time finished", done.getAction());
            assertEquals(minutes == 14, done.getBooleanExtra("isTimeMatch", false));
            // One idle second lets the first read finish before the second starts.
            idle(1);
        }
    }
}
