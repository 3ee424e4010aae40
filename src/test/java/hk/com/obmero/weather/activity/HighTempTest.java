/*
 * Robolectric tests of the high-temperature screens: the monitor list, the preset settings, the
 * preset list and registration. Each test stores a paired type-4 probe with a user-custom preset,
 * starts AFService through AppHost, and opens screens with the probe's address as the "address"
 * extra. Timers, broadcasts and Bluetooth work advance through the main looper and the app's
 * threads. The helpers therefore either idle the looper for a fixed time or poll a condition, and
 * they idle again after every dialog button so its handler runs. Assertions compare screen fields
 * with the stored Preset, Sensor and NotificationAlert records and with the service's in-memory
 * copies.
 */
package hk.com.obmero.weather.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.database.NotificationAlert;
import app.database.Sensor;
import app.preset.Preset;
import app.preset.TimerState;
import hk.com.obmero.weather.AppHost;
import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;
import sensor.SensorStandIn;
import widget.alert.picker.AlertPicker;
import widget.timer.picker.TimerPicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HighTempTest {
    /**
     * Address that open puts in the "address" extra; storeProbe takes any address.
     */
    static final String PROBE = "AA:BB:CC:DD:EE:04";
    /**
     * Set by pairProbe; tests read the sensor, its preset, the pending addresses and the notifier
     * rules through it.
     */
    AFService service;

    /** A type-4 probe paired earlier with its preset (stored as RegisterActivity stores them). */
    void pairProbe(int seconds) {
        // The records are stored before the service starts, and the tests then look up this probe
        // through that service.
        storeProbe(PROBE, seconds);
        service = AppHost.startService();
    }

    /**
     * Finds the Sensor record by address, names it Probe and marks it paired, then saves it. Next
     * it saves a new temperature preset whose defined timer is the given number of seconds.
     * Finally it links that preset by presetId, sets type 4 and saves the sensor again, because
     * presetId only exists after the preset's save.
     */
    static void storeProbe(String address, int seconds) {
        Sensor s = Sensor.findByAddress(address);
        s.alias = "Probe";
        s.paired = true;
        s.save();
        Preset p = new Preset();
        p.name = "Roast";
        p.isTemp = true;
        p.type = Preset.PresetType.UserCustomPresets;
        p.definedTimer = TimerState.ofSeconds(seconds);
        p.save();
        s.presetId = p.presetId;
        s.setSensorType(4);
        s.save();
    }

    static <T extends android.app.Activity> T open(Class<T> cls) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        intent.putExtra("address", PROBE);
        // setup takes the activity through creation to a resumed, visible state; the idle then
        // runs what it posted.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due in that window, so
        // looper-timed countdowns elapse without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper in 50 ms steps, giving the app's threads time to run. */
    static void runUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        // Stops when done is true or after maxMillis of looper time, which is at most 60 steps for
        // 3000 ms. The 10 ms real sleep per step gives background threads time to run. Running out
        // of time does not fail here; the caller's next assertion does.
        for (long t = 0; t < maxMillis && !done.getAsBoolean(); t += 50) {
            idle(50);
            Thread.sleep(10);
        }
    }

    static View byText(View view, String text) {
        // Depth-first search that returns the first TextView, including buttons since they extend
        // it, whose text equals the string exactly. It returns null when nothing matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String cellText(HighTempMainActivity a, int id) {
        return ((TextView) cellButton(a, id)).getText().toString();
    }

    static View cellButton(HighTempMainActivity a, int id) {
        // Looks in the first row of the monitor's list, so the probe's cell must be row 0 and
        // already laid out.
        return a.listView.getChildAt(0).findViewById(id);
    }

    static NotificationAlert rule(Iterable<NotificationAlert> alerts, boolean over) {
        for (NotificationAlert a : alerts) {
            // Returns the first HighTemp alert whose alertWhenOver equals over, and fails the test
            // when there is none.
            if (a.type == NotificationAlert.NotificationType.NotificationTypeHighTemp && a.alertWhenOver == over) return a;
        }
        throw new AssertionError("no HighTemp rule, over " + over);
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button; the dialog's handler runs on the next idle. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pickNumber(View label, int value) {
        label.performClick();
        AlertPicker picker = (AlertPicker) ShadowDialog.getLatestDialog();
        // The number picker holds offsets from start. For example, value 95 with start 0 sets 95,
        // and with start 20 it sets 75.
        picker.numberPicker.setValue(value - picker.numberPicker.start);
        press(picker, AlertDialog.BUTTON_POSITIVE);
    }

    static void confirm(PresetSettingsActivity settings) {
        // The confirm control sits in the action bar's custom view and is found by its string, not
        // by id.
        byText(settings.getActionBar().getCustomView(), settings.getString(R.string.alert_confirm)).performClick();
    }

    @Test
    public void timerRunToItsEndSendsFinishedAndTheCellShowsIt() {
        // A 3-second timer keeps the run short: after 1.5 s of looper time it is counting down,
        // and the next 3 s take it past its end.
        pairProbe(3);
        final List<String> finished = new ArrayList<>();
        // Records the macAddress extra of every local "finished" broadcast so the test can count
        // them.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent.getStringExtra("macAddress"));
            }
        }, new IntentFilter("finished"));
        HighTempMainActivity main = open(HighTempMainActivity.class);
        assertEquals("00:00:03", cellText(main, R.id.hightemp_cell_time));

        cellButton(main, R.id.play_pause_btn).performClick();
        idle(1500);
        String running = cellText(main, R.id.hightemp_cell_time);
        assertTrue(running, !running.equals("00:00:03") && running.startsWith("00:00:0"));
        assertTrue(cellButton(main, R.id.play_pause_btn).isSelected());
        idle(3000);

        // Exactly one finished broadcast, for this probe. The cell then shows the full 3 s again
        // in the exact finished color, and play is no longer selected.
        assertEquals(1, finished.size());
        assertEquals(PROBE, finished.get(0));
        assertEquals("00:00:03", cellText(main, R.id.hightemp_cell_time));
        assertEquals(0xffa69e99, ((TextView) cellButton(main, R.id.hightemp_cell_time)).getCurrentTextColor());
        assertFalse(cellButton(main, R.id.play_pause_btn).isSelected());
    }

    @Test
    public void liveStreamOfALinkedProbeUpdatesItsCell() throws Exception {
        // The probe is installed and created before pairProbe starts the service.
        SensorStandIn.install();
        final SensorStandIn probe = SensorStandIn.create(PROBE, 4);
        pairProbe(600);
        final HighTempMainActivity main = open(HighTempMainActivity.class);
        probe.temp2 = 120f;
        // Advertises only after shadowOf reports an active BLE scan on the default adapter.
        runUntil(() -> BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() != null
                && !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty(), 3000);
        probe.advertise();
        // 120f must read back as the whole-number text "120".
        runUntil(() -> cellText(main, R.id.hightemp_cell_value).equals("120"), 3000);
        assertEquals("120", cellText(main, R.id.hightemp_cell_value));

        // Play starts the link; isConnected is then polled for up to 5 s of looper time.
        cellButton(main, R.id.play_pause_btn).performClick();
        // linked; no more advertisements: from now on only the D6 stream carries readings
        runUntil(probe::isConnected, 5000);
        probe.temp2 = 151.2f;
        // 151.2 must appear as "151", so the cell drops the fraction. The wait allows up to 15 s
        // of looper time.
        runUntil(() -> cellText(main, R.id.hightemp_cell_value).equals("151"), 15000);

        // The probe stays among the service's pending addresses, and the last command it received
        // starts with byte 0xd6.
        assertTrue(service.pendingAddresses.contains(PROBE));
        assertEquals((byte) 0xd6, probe.received.get(probe.received.size() - 1)[0]);
        assertEquals("151", cellText(main, R.id.hightemp_cell_value));
    }

    @Test
    public void editedPresetSavedIsWhatTheAlertsHold() {
        pairProbe(600);
        PresetSettingsActivity settings = open(PresetSettingsActivity.class);
        // Renames the preset, sets high 95 and low 60, and clicks each switch once; the assertions
        // expect both switches to be on afterwards.
        settings.presetNameEdit.setText("Brisket");
        pickNumber(settings.highAlertValue, 95);
        settings.highSwitch.performClick();
        pickNumber(settings.lowAlertValue, 60);
        settings.lowSwitch.performClick();
        confirm(settings);

        assertTrue(settings.isFinishing());
        Sensor sensor = service.getSensor(PROBE);
        Preset stored = Preset.loadById(sensor.presetId);
        assertEquals("Brisket", stored.name);
        assertEquals(95.0, stored.highValue, 0.001);
        assertEquals(60.0, stored.lowValue, 0.001);
        // The same checks run on the stored alerts and on the notifier's in-memory rules, so both
        // copies must match the saved preset.
        for (Iterable<NotificationAlert> alerts : new Iterable[]{NotificationAlert.loadForAddress(PROBE),
                service.notifier.rulesByAddress.get(PROBE)}) {
            assertTrue(rule(alerts, true).isOn);
            assertEquals(95f, rule(alerts, true).notifyValue, 0.001f);
            assertTrue(rule(alerts, false).isOn);
            assertEquals(60f, rule(alerts, false).notifyValue, 0.001f);
        }
        assertTrue(sensor.hasHighTempAlert);
    }

    @Test
    public void presetPickedFromTheListIsCopiedIntoTheSettings() {
        pairProbe(600);
        PresetSettingsActivity settings = open(PresetSettingsActivity.class);
        // The presets label starts PresetListActivity for a result with request code 303, and the
        // test replays that request by hand.
        byText(settings.getWindow().getDecorView(), settings.getString(R.string.label_presets)).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(303, request.requestCode);

        PresetListActivity list = Robolectric.buildActivity(PresetListActivity.class, request.intent).setup().get();
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.presetList);
        // With group 1 expanded, child 2 is its first preset, because the two group headers above
        // it are children 0 and 1.
        view.expandGroup(1);
        ShadowLooper.idleMainLooper();
        Preset picked = list.tempuraPresets.get(0);
        view.performItemClick(view.getChildAt(2), 2, 0);
        assertTrue(list.isFinishing());
        // Hands the list's result code and intent back to the settings screen as its result.
        shadowOf(settings).receiveResult(request.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        // The settings edit the very preset object the service holds for the sensor. The picked
        // values are copied into it, and it becomes a temperature preset that is editable and
        // marked as changed.
        Preset own = service.getSensor(PROBE).preset;
        assertTrue(settings.preset == own);
        assertEquals(picked.name, own.name);
        assertEquals(picked.name, settings.presetNameEdit.getText().toString());
        assertEquals(picked.highValue, own.highValue, 0.0001);
        assertEquals(picked.isHighOn, own.isHighOn);
        assertEquals(picked.definedTimer.remainingSeconds, settings.timer.remainingSeconds);
        assertTrue(own.isTemp && own.editable && settings.changed);
    }

    @Test
    public void pauseKeepsTheRemainingTimeAndStopRewinds() {
        // 3725 s is 1 h 2 min 5 s, shown as "01:02:05". 360000 s is 100 h, which shows that hours
        // are not limited to two digits.
        assertEquals("01:02:05", TimerState.ofSeconds(3725).formatTime());
        assertEquals("100:00:00", TimerState.ofSeconds(360000).formatTime());
        pairProbe(10);
        HighTempMainActivity main = open(HighTempMainActivity.class);
        // The working timer is the one that runs; stop rewinds it to the 10 s preset here.
        TimerState timer = service.getSensor(PROBE).preset.workingTimer;

        cellButton(main, R.id.play_pause_btn).performClick();
        idle(3000);
        cellButton(main, R.id.play_pause_btn).performClick();
        // The value kept at pause must survive another 3 s of idle and match the cell text.
        int paused = timer.remainingSeconds;
        assertFalse(timer.isRunning());
        assertTrue(paused < 10);
        idle(3000);
        assertEquals(paused, timer.remainingSeconds);
        assertEquals(timer.formatTime(), cellText(main, R.id.hightemp_cell_time));

        cellButton(main, R.id.play_pause_btn).performClick();
        idle(2000);
        assertTrue(timer.isRunning() && timer.remainingSeconds < paused);
        // Stop halts the timer and restores the full 10 seconds on the timer and in the cell.
        cellButton(main, R.id.stop_btn).performClick();
        assertFalse(timer.isRunning());
        assertEquals(10, timer.remainingSeconds);
        assertEquals("00:00:10", cellText(main, R.id.hightemp_cell_time));
    }

    @Test
    public void presetValidation() {
        pairProbe(600);
        // its timer runs on the monitor
        cellButton(open(HighTempMainActivity.class), R.id.play_pause_btn).performClick();
        PresetSettingsActivity settings = open(PresetSettingsActivity.class);
        // an all-zero timer is refused
        settings.timerView.performClick();
        AlertDialog timerDialog = latest();
        TimerPicker picker = (TimerPicker) shadowOf(timerDialog).getView();
        // Indices 0, 2 and 4 of the picker are zeroed. Index 2 holds minutes, since setting it to
        // 5 below yields 300 s.
        picker.setValue(0, 0);
        picker.setValue(2, 0);
        picker.setValue(4, 0);
        press(timerDialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.timer_all_zero_alert), shadowOf(latest()).getMessage().toString());
        // The refusal keeps the 600 s timer and leaves no pending change.
        assertEquals(600, settings.timer.remainingSeconds);
        assertFalse(settings.changed);

        // low not below high, both on, the running timer's time edited too: refused, nothing saved
        pickNumber(settings.lowAlertValue, 80);
        // With low 80 and both switches on, confirm is refused with low_high_value_not_matched.
        // The timer edit to 300 s shows in the settings, but nothing reaches the stored preset,
        // whose low value stays 0.
        settings.lowSwitch.performClick();
        settings.highSwitch.performClick();
        settings.timerView.performClick();
        ((TimerPicker) shadowOf(latest()).getView()).setValue(2, 5);
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(300, settings.timer.remainingSeconds);
        confirm(settings);
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.low_high_value_not_matched), ShadowToast.getTextOfLatestToast());
        assertEquals(0.0, Preset.loadById(settings.sensor.presetId).lowValue, 0.001);

        // an empty preset name is refused
        pickNumber(settings.lowAlertValue, 20);
        // A single space counts as empty. Low is lowered to 20 first, and the refusal shown is
        // preset_name_empty.
        settings.presetNameEdit.setText(" ");
        confirm(settings);
        assertFalse(settings.isFinishing());
        assertEquals(settings.getString(R.string.preset_name_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closedScreensLeaveNoReceivers() {
        pairProbe(600);
        // The monitor is built without the address extra and the register screen with "is high
        // temp"; both are then taken through destroy.
        ActivityController<HighTempMainActivity> monitor = Robolectric.buildActivity(HighTempMainActivity.class).setup();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("is high temp", true);
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        monitor.pause().stop().destroy();
        register.pause().stop().destroy();
        // the monitor closed before the service is bound
        Robolectric.buildActivity(HighTempMainActivity.class).create().destroy();
        // sendBroadcast returns false when no receiver matches, so no "updated" or "high temp
        // discovered" receiver is left after the three screens close.
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(broadcasts.sendBroadcast(new Intent("updated")));
        assertFalse(broadcasts.sendBroadcast(new Intent("high temp discovered")));
    }

    @Test
    public void saveAsMakesACustomPresetAndOverwriteUpdatesIt() {
        pairProbe(600);
        PresetSettingsActivity settings = open(PresetSettingsActivity.class);
        // Counts the stored temperature presets so that additions are checked against it.
        int custom = Preset.loadTemperaturePresets().size();
        View saveAs = byText(settings.getWindow().getDecorView(), settings.getString(R.string.label_save_as));
        // nothing referenced yet: save as asks for a name at once
        saveAs.performClick();
        // The new preset named "Smoked" is saved as an editable preset, and the settings' preset
        // now references it.
        nameIt("Smoked");
        assertEquals(custom + 1, Preset.loadTemperaturePresets().size());
        Preset smoked = Preset.loadById(settings.preset.referencedId);
        assertTrue(smoked.name.equals("Smoked") && smoked.editable);

        // now it offers overwrite / save as: overwrite updates that preset and adds none
        pickNumber(settings.highAlertValue, 88);
        // Once a preset is referenced, save as shows a menu. Overwrite writes high 88 into Smoked
        // without adding a preset, while save as adds "Hot" and moves the reference to it.
        saveAs.performClick();
        pickMenuItem(settings.getString(R.string.label_overwrite));
        assertEquals(custom + 1, Preset.loadTemperaturePresets().size());
        assertEquals(88.0, Preset.loadById(smoked.presetId).highValue, 0.001);
        saveAs.performClick();
        pickMenuItem(settings.getString(R.string.label_save_as));
        nameIt("Hot");
        assertEquals(custom + 2, Preset.loadTemperaturePresets().size());
        assertEquals("Hot", Preset.loadById(settings.preset.referencedId).name);
    }

    static void nameIt(String name) {
        ((EditText) shadowOf(latest()).getView()).setText(name);
        press(latest(), AlertDialog.BUTTON_POSITIVE);
    }

    /** Clicks the item of the context menu the window shows. */
    static void pickMenuItem(String title) {
        ShadowLooper.idleMainLooper();
        ListView items = latest().getListView();
        // Compares each adapter item's toString with the title and clicks the first match by
        // position with a null view; the loop ends only on a match.
        for (int i = 0; ; i++) {
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(null, i, 0);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
    }

    @Test
    public void leavingWithChangesAsksFirst() {
        pairProbe(600);
        PresetSettingsActivity settings = open(PresetSettingsActivity.class);
        // One switch change makes back ask with changes_not_saved. Negative keeps the screen;
        // positive closes it and drops the change, so isHighOn stays false.
        settings.highSwitch.performClick();
        settings.onBackPressed();
        assertEquals(settings.getString(R.string.changes_not_saved), shadowOf(latest()).getMessage().toString());
        press(latest(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());
        assertFalse(service.getSensor(PROBE).preset.isHighOn);

        // Opened again with no change, back closes the screen at once without a dialog.
        settings = open(PresetSettingsActivity.class);
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void presetListShowsItsGroupsAndDeletesACustomOneAfterConfirming() {
        pairProbe(600);
        // These two join the custom preset already stored, for three in the custom group.
        for (String name : new String[]{"Mine", "Yours"}) {
            Preset p = new Preset();
            p.name = name;
            p.type = Preset.PresetType.UserCustomPresets;
            p.save();
        }
        PresetListActivity list = open(PresetListActivity.class);
        ExpandableListView view = (ExpandableListView) list.findViewById(R.id.presetList);
        int[] titles = {R.string.usda_title, R.string.tempura_title, R.string.user_custom_title};
        for (int i = 0; i < 3; i++) {
            // With every group collapsed, children 0 to 2 of the list view are the three group
            // headers, in usda, tempura, custom order.
            assertEquals(list.getString(titles[i]), ((TextView) view.getChildAt(i).findViewById(R.id.presetGroupName)).getText().toString());
        }
        assertFalse(list.usdaPresets.isEmpty() || list.tempuraPresets.isEmpty());
        assertEquals(3, list.customPresets.size());

        // the seeded custom preset (first row of the group) offers no delete
        view.expandGroup(2);
        ShadowLooper.idleMainLooper();
        // The latest dialog is kept so the test can show that a long click on child 3, the seeded
        // preset, opens none.
        AlertDialog before = latest();
        view.getChildAt(3).performLongClick();
        ShadowLooper.idleMainLooper();
        assertTrue(before == latest());

        // "Mine": delete, cancel, then delete and confirm
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            // Expanding the last group makes child 4 "Mine". The first pass cancels the delete and
            // the second confirms it, each time through preset_delete_confirm.
            view.getChildAt(4).performLongClick();
            pickMenuItem(list.getString(R.string.label_delete));
            assertEquals(list.getString(R.string.preset_delete_confirm), shadowOf(latest()).getMessage().toString());
            press(latest(), button);
        }
        // "Mine" is gone from the list, leaving "Yours" at index 1, and two temperature presets
        // remain stored.
        assertEquals(2, list.customPresets.size());
        assertEquals("Yours", list.customPresets.get(1).name);
        assertEquals(2, Preset.loadTemperaturePresets().size());
    }
}
