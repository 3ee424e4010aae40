package hk.com.obmero.weather;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import hk.com.obmero.weather.activity.FrontActivity;
import hk.com.obmero.weather.activity.HistoryActivity;
import hk.com.obmero.weather.activity.RegisterActivity;
import hk.com.obmero.weather.service.AFService;

import sensor.SensorStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): starts the app in Robolectric as Android would, the manifest's
 * Application, then the launcher activity or the screen named by -Dscreen (with -Daddress as its
 * "address" extra), idles the main looper, writes a PNG of the window to target/screen.png and
 * prints the texts on screen. -Dsensors=type@address,... adds advertising sensor stand-ins; the
 * location permissions are granted, as a user would. -Drecords=N gives each stand-in N daily and
 * hourly records of up to N days, which -Dpair=true downloads; -Dmode=list|calendar|graph presses
 * that button of HistoryActivity. Not a test: surefire runs it only when named
 * with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        SensorStandIn.install();
        // -Dsensors=3@AA:BB:CC:DD:EE:01,4@AA:BB:CC:DD:EE:02: stand-in sensors (type@address) that
        // advertise every second.
        List<SensorStandIn> standIns = new ArrayList<>();
        for (String spec : System.getProperty("sensors", "").split(",")) {
            if (spec.contains("@")) {
                String[] parts = spec.split("@");
                standIns.add(SensorStandIn.create(parts[1], Integer.parseInt(parts[0])));
                standIns.get(standIns.size() - 1).advertiseEvery(1000);
                addRecords(standIns.get(standIns.size() - 1), Integer.getInteger("records", 0));
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        AFService service = AppHost.startService();
        // The launcher screen starts first (it starts the sensor scan); a named screen opens on top.
        Robolectric.buildActivity(FrontActivity.class).setup();
        if (Boolean.getBoolean("pair")) {
            pairStandIns(service, standIns);
        }
        String screen = System.getProperty("screen", "FrontActivity");
        Class<?> cls = Class.forName("hk.com.obmero.weather.activity." + screen);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        String address = System.getProperty("address");
        if (address != null) {
            intent.putExtra("address", address);
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup().get();
        if (System.getProperty("mode") != null) {
            // -Dmode=list|calendar|graph: HistoryActivity's button of that view.
            activity.findViewById(activity.getResources().getIdentifier("btn_" + System.getProperty("mode"), "id", activity.getPackageName())).performClick();
        }
        idle(Long.parseLong(System.getProperty("idleMillis", "3000")));
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Drawn at the activity's density (BaseServiceActivity sets its own), as Android draws it.
        canvas.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
        root.draw(canvas);
        File png = new File(System.getProperty("png", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + cls.getSimpleName() + ", picture: " + png.getAbsolutePath());
        printTexts(root);
    }

    /** The app's BLE work runs on its own thread: the main looper is idled in small steps. */
    static void idle(long millis) throws InterruptedException {
        for (long idled = 0; idled < millis; idled += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /**
     * -Dpair=true: each stand-in is registered as a user does it, with its row's button on
     * RegisterActivity, then its clock is read (AFService.readTime) and "read time finished"
     * printed.
     */
    static void pairStandIns(AFService service, List<SensorStandIn> standIns) throws InterruptedException {
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("read time finished: " + intent.getStringExtra("macAddress") + " "
                        + intent.getSerializableExtra("time") + ", matches the phone: " + intent.getBooleanExtra("isTimeMatch", false));
            }
        }, new IntentFilter("read time finished"));
        for (SensorStandIn standIn : standIns) {
            Intent intent = new Intent(service, RegisterActivity.class).putExtra("is high temp", standIn.type == 4);
            RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
            for (int i = 0; i < 100 && !service.candidates.containsKey(standIn.address); i++) {
                standIn.advertise();
                idle(100);
            }
            ListView list = register.findViewById(R.id.register_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                if (standIn.address.equals(((TextView) row.findViewById(R.id.list_unreg_sensor_name)).getText().toString())) {
                    row.findViewById(R.id.list_regsensor_btn).performClick();
                }
            }
            idle(500);
            service.readTime(standIn.address);
            idle(3000);
            if (!standIn.daily.isEmpty()) {
                // The app learns from the advertisements that the sensor logs hourly.
                for (int i = 0; i < 100 && !service.getSensor(standIn.address).dirty; i++) {
                    standIn.advertise();
                    idle(100);
                }
                downloadRecords(standIn.address);
            }
        }
    }

    /**
     * -Drecords=N: N daily records, newest first, and with hourly logging N days of hourly ones (at
     * most 7), their values varying by day and hour about the stand-in's readings.
     */
    static void addRecords(SensorStandIn standIn, int days) {
        standIn.hasHourly = days > 0;
        for (int i = 0; i < days; i++) {
            standIn.daily.add(new SensorStandIn.Daily(standIn.maxTemp - i % 5, standIn.minTemp - i % 3,
                    standIn.maxHumidity - i % 4 * 5, standIn.minHumidity - i % 3 * 5, standIn.maxTemp2 - i % 5, standIn.minTemp2 - i % 3));
        }
        for (int i = 0; i < Math.min(days, 7) * 24; i++) {
            float hour = Math.abs(i % 24 - 12) / 2f;
            standIn.hourly.add(new SensorStandIn.Hourly(standIn.temperature - hour, standIn.humidity + (int) hour, standIn.temp2 - hour));
        }
    }

    /**
     * Downloads a paired stand-in's records as a user does: HistoryActivity's download button,
     * confirming a clock question if asked, then "yes" in the finish dialog, which stores them.
     */
    static void downloadRecords(String address) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("address", address);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ((ViewGroup) history.titleView.getParent()).getChildAt(1).performClick();
        for (int i = 0; i < 600 && !history.finishDialog.isShowing(); i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog != history.progressDialog && dialog.isShowing()) {
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            idle(50);
        }
        System.out.println("download finished: " + address + " " + history.service.activeDownloads.size() + " records");
        history.finishDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(500);
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
