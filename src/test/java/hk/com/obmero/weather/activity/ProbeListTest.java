package hk.com.obmero.weather.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.database.Sensor;
import ble.gatt.AndroidBleManager;
import hk.com.obmero.weather.AppHost;
import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;
import sensor.SensorStandIn;

import static hk.com.obmero.weather.activity.HighTempTest.byText;
import static hk.com.obmero.weather.activity.HighTempTest.idle;
import static hk.com.obmero.weather.activity.HighTempTest.latest;
import static hk.com.obmero.weather.activity.HighTempTest.press;
import static hk.com.obmero.weather.activity.HighTempTest.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbeListTest {
    /**
     * P1 reuses HighTempTest's probe address; P2 to P4 are distinct addresses, so the probes
     * stored in one test never share a database row.
     */
    static final String P1 = HighTempTest.PROBE, P2 = "AA:BB:CC:DD:EE:05", P3 = "AA:BB:CC:DD:EE:06", P4 = "AA:BB:CC:DD:EE:07";
    /**
     * Both fields are set by openList and read later by the tests: service for its pending set and
     * manager, main to start the monitor's timer or to resume it.
     */
    AFService service;
    ActivityController<HighTempMainActivity> main;

    /** Stored probes paired, the monitor open (its scan on), then its list button: the probe list. */
    HighTempDevicesActivity openList(String... stored) {
        // Probes are stored before the service and monitor are created, so they already exist as
        // paired when those start.
        for (String address : stored) {
            HighTempTest.storeProbe(address, 600);
        }
        service = AppHost.startService();
        // setup() runs the create, start and resume steps; the idle that follows drains work they
        // posted, such as the monitor's scan start.
        main = Robolectric.buildActivity(HighTempMainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        HighTempMainActivity monitor = main.get();
        byText(monitor.getWindow().getDecorView(), monitor.getString(R.string.actionbar_sensors)).performClick();
        // Robolectric records the started intent but does not launch it, so the test checks its
        // target class and builds the list from it by hand.
        Intent next = shadowOf(monitor).getNextStartedActivity();
        assertEquals(HighTempDevicesActivity.class.getName(), next.getComponent().getClassName());
        // The monitor is paused rather than destroyed, so
        // findLightsTheProbeFromTheListAndTheMonitor can resume this same controller later.
        main.pause();
        HighTempDevicesActivity list = Robolectric.buildActivity(HighTempDevicesActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return list;
    }

    static View row(HighTempDevicesActivity list, int id) {
        // Only child 0 is read, the first laid-out row; tests with two probes work out which
        // address that is instead of assuming an order.
        return list.deviceList.getChildAt(0).findViewById(id);
    }

    static String text(HighTempDevicesActivity list, int id) {
        return ((TextView) row(list, id)).getText().toString();
    }

    static void rename(HighTempDevicesActivity list, String name) {
        // The edit button opens an AlertDialog whose custom view is an EditText; the name is typed
        // there and submitted with the positive button.
        row(list, R.id.list_regis_edit_btn).performClick();
        ((EditText) shadowOf(latest()).getView()).setText(name);
        press(latest(), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void probeListRenamesAndUnregisters() {
        HighTempDevicesActivity list = openList(P1, P2);
        String first = text(list, R.id.list_reg_sensor_name);
        // If the first row shows P2, second is P1, and the reverse otherwise; second is later
        // expected to be the row left after unregistering.
        String second = first.equals(P1) ? P2 : P1;

        // a blank name is refused with a warning; a name is saved
        rename(list, "  ");
        // A whitespace-only name brings up the empty-name warning as the newest dialog, and the
        // stored alias stays at its default "Probe".
        assertEquals(list.getString(R.string.empty_sensor_name_message), shadowOf(latest()).getMessage().toString());
        assertEquals("Probe", Sensor.findByAddress(first).alias);
        rename(list, "Brisket");
        assertEquals("Brisket", Sensor.findByAddress(first).alias);
        assertEquals("Brisket", text(list, R.id.view_list_sensor_title));

        // unregister: "no" keeps it; "yes" unpairs it and its row goes
        row(list, R.id.list_regis_btn).performClick();
        // The confirmation message names the probe by its new alias, not its address.
        assertTrue(shadowOf(latest()).getMessage().toString().contains("Brisket"));
        press(latest(), AlertDialog.BUTTON_NEGATIVE);
        // Answering no leaves both rows.
        assertEquals(2, list.adapter.getCount());
        row(list, R.id.list_regis_btn).performClick();
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.adapter.getCount());
        // Unregistering keeps the Sensor row but sets paired to false, and the list then shows the
        // other probe in row 0.
        assertFalse(Sensor.findByAddress(first).paired);
        assertEquals(second, text(list, R.id.list_reg_sensor_name));
    }

    @Test
    public void removingALinkedProbeEndsItsLink() throws Exception {
        SensorStandIn.install();
        SensorStandIn probe = SensorStandIn.create(P1, 4);
        HighTempDevicesActivity list = openList(P1);
        // its timer started on the monitor: the probe is linked
        HighTempTest.cellButton(main.get(), R.id.play_pause_btn).performClick();
        probe.advertiseEvery(1000);
        runUntil(probe::isConnected, 10000);
        assertTrue(service.pendingAddresses.contains(P1));
        // a notification the probe lacks leaves the queue to the next command
        int received = probe.received.size();
        // The notification is requested on a characteristic the probe lacks; the write queued
        // right after must still arrive, proving the failed step does not stall the queue.
        service.manager.setNotification(P1, SensorStandIn.SERVICE.toString(), SensorStandIn.WRITE.toString(), true);
        service.manager.writeCharacteristic(P1, SensorStandIn.SERVICE.toString(), SensorStandIn.WRITE.toString(), new byte[]{(byte) 0xd5});
        runUntil(() -> probe.received.size() > received, 5000);
        assertEquals((byte) 0xd5, probe.received.get(probe.received.size() - 1)[0]);

        row(list, R.id.list_regis_btn).performClick();
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        // Confirming removal drops the address from the service's pending set.
        assertFalse(service.pendingAddresses.contains(P1));
        // the link ends, and the probe dropping it or coming back crashes nothing
        probe.disconnect();
        idle(5000);
        assertFalse(probe.isConnected());
    }

    @Test
    public void removingAProbeStillConnectingClosesItsClient() throws Exception {
        SensorStandIn.install();
        SensorStandIn probe = SensorStandIn.create(P1, 4);
        // it advertises, but never answers a connection
        shadowOf(probe.device()).setGattConnectionInterceptor(gatt -> { });
        HighTempDevicesActivity list = openList(P1);
        HighTempTest.cellButton(main.get(), R.id.play_pause_btn).performClick();
        probe.advertiseEvery(1000);
        runUntil(() -> AndroidBleManager.gattMap.containsKey(P1), 10000);
        BluetoothGatt gatt = AndroidBleManager.gattMap.get(P1);

        row(list, R.id.list_regis_btn).performClick();
        press(latest(), AlertDialog.BUTTON_POSITIVE);
        // Removal must close a client even though it never connected.
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void findLightsTheProbeFromTheListAndTheMonitor() throws Exception {
        SensorStandIn.install();
        SensorStandIn probe = SensorStandIn.create(P1, 4);
        HighTempDevicesActivity list = openList(P1);
        probe.advertiseEvery(1000);

        row(list, R.id.search_btn).performClick();
        String found = list.getString(R.string.led_on_message);
        // The find dialog's message changes to led_on_message once the command is done; the wait
        // polls for it for up to 20000.
        runUntil(() -> found.equals(String.valueOf(shadowOf(list.dialog).getMessage())), 20000);
        assertEquals(found, shadowOf(list.dialog).getMessage().toString());
        assertEquals((byte) 0xd5, probe.received.get(probe.received.size() - 1)[0]);
        idle(5000);
        // After five more seconds the dialog has closed on its own.
        assertFalse(list.dialog.isShowing());

        // back on the monitor: its light button does the same
        list.finish();
        // The list is finished and the paused monitor resumed, then idled so it redraws with the
        // probe it has now seen.
        main.resume();
        idle(2000);
        HighTempMainActivity monitor = main.get();
        View light = HighTempTest.cellButton(monitor, R.id.light_command);
        assertEquals(View.VISIBLE, light.getVisibility());
        // sent is the count before the click, so received.get(sent) is exactly the write this
        // click causes.
        int sent = probe.received.size();
        light.performClick();
        runUntil(() -> !monitor.dialog.isShowing(), 20000);
        assertEquals((byte) 0xd5, probe.received.get(sent)[0]);
        // The monitor shows the same LED message as the list once its own dialog closes.
        assertEquals(found, shadowOf(latest()).getMessage().toString());
    }

    @Test
    public void registerTakesAThirdProbeAndRefusesAFourth() throws Exception {
        SensorStandIn.install();
        SensorStandIn third = SensorStandIn.create(P3, 4);
        SensorStandIn fourth = SensorStandIn.create(P4, 4);
        HighTempDevicesActivity list = openList(P1, P2);

        byText(list.getActionBar().getCustomView(), list.getString(R.string.label_add)).performClick();
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        // The add button opens RegisterActivity in high-temperature mode; the same intent is
        // reused for both attempts below.
        assertTrue(next.getBooleanExtra("is high temp", false));
        for (SensorStandIn probe : new SensorStandIn[]{third, fourth}) {
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
            runUntil(() -> {
                // The probe advertises again on each poll until the register screen lists it; only
                // that probe advertises, so exactly one row is expected.
                probe.advertise();
                return register.adapter.getCount() > 0;
            }, 5000);
            assertEquals(1, register.adapter.getCount());
            register.listView.getChildAt(0).findViewById(R.id.list_regsensor_btn).performClick();
            ShadowLooper.idleMainLooper();
            // With P1 and P2 already paired, the third fills the list to three and closes the
            // register screen, while the fourth is refused with high_temp_full, stays unpaired and
            // the screen stays open.
            if (probe == third) {
                assertTrue(register.isFinishing());
                assertTrue(Sensor.findByAddress(P3).paired);
                assertEquals(3, list.adapter.getCount());
            } else {
                assertFalse(register.isFinishing());
                assertEquals(register.getString(R.string.high_temp_full), shadowOf(latest()).getMessage().toString());
                assertFalse(Sensor.findByAddress(P4).paired);
            }
        }
    }
}
