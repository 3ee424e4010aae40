/*
 * Robolectric tests that rebuild the app's start over stored data and check what a user would see.
 * Each test saves sensors or reminders through the app's database models first, then starts
 * AFService through AppHost and drives FrontActivity, the service's local broadcasts, the saved
 * language, or ObmeRoApplication.onCreate itself. setUp and tearDown reset the shared state that
 * would otherwise leak between tests: the reminder scheduler's static instance and the JVM default
 * Locale.
 */
package hk.com.obmero.weather;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.database.NotificationAlert;
import app.database.Sensor;
import app.ui.handler.FrontLocationPermissions;
import app.reminder.Reminder;
import app.reminder.ReminderScheduler;
import ble.gatt.BaseBleManager;
import hk.com.obmero.weather.activity.FrontActivity;
import hk.com.obmero.weather.activity.MainActivity;
import hk.com.obmero.weather.activity.SettingActivity;
import hk.com.obmero.weather.service.AFService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * A1 is stored with download reminders on and A2 with them off, so the reminder test can tell
     * the two apart.
     */
    static final String A1 = "AA:BB:CC:DD:EE:01", A2 = "AA:BB:CC:DD:EE:02";
    Application app;
    Locale locale;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Saved here so tearDown can put it back after applyLanguage has changed it.
        locale = Locale.getDefault();
        // Static fields keep their values from one Robolectric test to the next, so the scheduler
        // is dropped before each test, as AppHost also does.
        ReminderScheduler.sharedInstance = null;
    }

    @After
    public void tearDown() {
        // applyLanguage sets the JVM-wide default.
        Locale.setDefault(locale);
    }

    /**
     * Stores a paired type-3 sensor whose alias is its own address; remind becomes
     * shouldRemindDownload.
     */
    static Sensor pairedSensor(String address, boolean remind) {
        Sensor sensor = new Sensor(address);
        sensor.alias = address;
        sensor.sensorType = 3;
        sensor.paired = true;
        sensor.shouldRemindDownload = remind;
        sensor.save();
        return sensor;
    }

    /**
     * Returns the first view whose text matches; with no match, get(0) throws and the test fails
     * there.
     */
    public static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    @Test
    public void startScreenOpensItsScreensAndAsksForBackgroundLocation() {
        pairedSensor(A1, true);
        NotificationAlert alert = new NotificationAlert(A1);
        alert.type = NotificationAlert.NotificationType.NotificationTypeIndoor;
        alert.setOn(true);
        alert.save();
        AppHost.startService();
        FrontActivity activity = Robolectric.buildActivity(FrontActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // FrontActivity asks for location with request code 3 once the service is up; answering
        // with both entries 0 (PERMISSION_GRANTED) must lead on to the background-location
        // explanation dialog.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(FrontLocationPermissions.locationPermissions);
        activity.onRequestPermissionsResult(3, FrontLocationPermissions.locationPermissions, new int[]{0, 0});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.background_location_permission_explanation), shadowOf(dialog).getMessage().toString());

        View root = activity.getWindow().getDecorView();
        // The home labels open their screens: Weather starts MainActivity and Settings starts
        // SettingActivity.
        withText(root, app.getString(R.string.label_weather)).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        withText(root, app.getString(R.string.actionbar_setting)).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceBroadcastsShowTheirDialogs() {
        AppHost.startService();
        FrontActivity activity = Robolectric.buildActivity(FrontActivity.class).setup().get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Each service broadcast is sent on the app's LocalBroadcastManager and handled on the
        // main looper, hence the idle before each check.
        broadcasts.sendBroadcast(new Intent("reminder received").putExtra("title", "Kitchen").putExtra("message", "Download"));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Kitchen", shadowOf(dialog).getTitle().toString());
        assertEquals("Download", shadowOf(dialog).getMessage().toString());

        // Notification 7 is posted first so the test can see that the dialog's positive button
        // cancels the notification whose id came in the "notif fired" extra.
        notifications.notify(7, new Notification.Builder(app, "2250013").setSmallIcon(R.drawable.logo).build());
        broadcasts.sendBroadcast(new Intent("notif fired").putExtra("id", 7).putExtra("message", "Too hot").putExtra("devicename", "Garden"));
        ShadowLooper.idleMainLooper();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Garden", shadowOf(dialog).getTitle().toString());
        assertEquals("Too hot", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(7));

        broadcasts.sendBroadcast(new Intent("Bluetooth error").putExtra("error reason", "not enabled"));
        ShadowLooper.idleMainLooper();
        // An "error reason" of "not enabled" makes the activity start
        // BluetoothAdapter.ACTION_REQUEST_ENABLE.
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutBluetoothLeOrOnceDestroyedTheServiceTakesNoDeviceEvents() {
        // With Bluetooth LE switched off and the manager instance cleared, getInstance must return
        // null rather than throw.
        AFService service = AppHost.startService();
        // without Bluetooth LE there is no manager, and asking for one does not throw
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BaseBleManager.clearInstance();
        assertNull(BaseBleManager.getInstance(app, service));
        service.onDestroy();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so this
        // shows that onDestroy unregistered the service's receivers.
        assertFalse(service.broadcaster.sendBroadcast(new Intent("read rssi")));
    }

    @Test
    public void savedLanguageIsAppliedToTheContext() {
        // With no saved preference the context stays English; once "ja" is stored under "language"
        // in "language_setting", the returned context resolves strings from the Japanese
        // resources.
        assertEquals("en", ObmeRoApplication.applyLanguage(app).getResources().getConfiguration().getLocales().get(0).getLanguage());
        app.getSharedPreferences("language_setting", 0).edit().putString("language", "ja").commit();
        Context context = ObmeRoApplication.applyLanguage(app);
        assertEquals("ja", context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("ウェザー", context.getString(R.string.label_weather));
    }

    @Test
    public void remindersAreRegisteredAgainAtStart() {
        pairedSensor(A1, true);
        pairedSensor(A2, false);
        long now = System.currentTimeMillis();
        Reminder future = reminder(A1, 4, now + 3600000L, true);
        reminder(A1, 24, now - 3600000L, true);
        reminder(A1, 6, now - 3600000L, false);
        reminder(A2, 4, now - 3600000L, true);
        // Registered before onCreate so that broadcasts sent during the start are collected.
        List<Intent> received = AppHost.receive(new IntentFilter("reminder received"));

        // The process starts again over the stored reminders.
        ((ObmeRoApplication) app).onCreate();
        ShadowLooper.idleMainLooper();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(future.fireTime.getTime(), alarms.get(0).triggerAtTime);
        assertEquals(1, received.size());
        assertEquals(app.getString(R.string.no_record_message), received.get(0).getStringExtra("message"));
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        assertFalse(Reminder.findByAddressAndMessageId(A1, 24).scheduled);
    }

    /**
     * findOrCreate keys on address and message id, so a second call with the same pair overwrites
     * that row instead of adding one.
     */
    static Reminder reminder(String address, int messageId, long time, boolean scheduled) {
        Reminder reminder = Reminder.findOrCreate(address, messageId);
        reminder.fireTime = new Date(time);
        reminder.scheduled = scheduled;
        reminder.save();
        return reminder;
    }
}
