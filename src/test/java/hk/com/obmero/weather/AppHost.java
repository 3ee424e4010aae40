package hk.com.obmero.weather;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.reminder.ReminderScheduler;
import ble.gatt.BaseBleManager;
import ble.gatt.BaseBleService;
import ble.gatt.TaskQueue;



import hk.com.obmero.weather.service.AFService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host glue for runs under Robolectric: does what Android does after ObmeRoApplication.onCreate
 * asked for AFService (startForegroundService, bindService): creates the service from that
 * intent and hands its binder to every bindService of the app. The app's static singletons are
 * dropped first, as in a new process (Robolectric keeps statics from one test to the next).
 */
public class AppHost {
    public static AFService startService() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        // A new process on a device with Bluetooth LE: the app's singletons start empty.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BaseBleManager.clearInstance();
        BaseBleManager.devices.clear();
        BaseBleManager.scanning = false;
        BaseBleManager.adapter = null;
        BaseBleManager.bluetoothManager = null;
        TaskQueue.instance = null;
        BaseBleService.foregroundStarted = false;
        ReminderScheduler.sharedInstance = null;
        try {
            Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
            lbm.setAccessible(true);
            lbm.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        Intent intent = shadowApp.getNextStartedService();
        if (intent == null) {
            intent = new Intent(app, AFService.class);
        }
        ServiceController<AFService> controller = Robolectric.buildService(AFService.class, intent).create();
        AFService service = controller.get();
        shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AFService.class), service.onBind(intent));
        ShadowLooper.idleMainLooper();
        return service;
    }

    /** Collects the app's local broadcasts that match the filter, from now on. */
    public static List<Intent> receive(IntentFilter filter) {
        final List<Intent> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
