/*
 * Sets up the application before any activity runs. It opens the database, gets a local broadcast
 * manager, registers lifecycle callbacks that use it, enables Stetho and creates two notification
 * channels. It then starts and binds the foreground service and reschedules download reminders for
 * paired sensors. The callbacks broadcast launch, foreground and background events and keep the
 * static inBackground flag. applyLanguage forces the saved language onto a context; it runs in
 * attachBaseContext and again on every configuration change.
 */
package hk.com.obmero.weather;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.stetho.Stetho;
import com.facebook.stetho.okhttp3.StethoInterceptor;

import app.database.DatabaseManager;
import app.database.Sensor;
import app.preset.Preset;
import app.reminder.Reminder;
import app.reminder.ReminderScheduler;
import ble.gatt.BaseBleService;

import okhttp3.OkHttpClient;

import hk.com.obmero.weather.activity.MainActivity;
import hk.com.obmero.weather.service.AFService;

import java.util.Date;
import java.util.Locale;

public class ObmeRoApplication extends Application {
    /**
     * Set in onCreate and null until then.
     */
    public static Context appContext;
    /**
     * Written only by the lifecycle callbacks below; it turns true once the last started activity
     * stops.
     */
    public static boolean inBackground;
    public LocalBroadcastManager eventBus;
    /**
     * Counting starts and stops across all activities shows when the app as a whole enters the
     * foreground (0 to 1) or the background (1 to 0).
     */
    public Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        public int createdCount = 0;
        public boolean launchPending = true;
        public int startedCount = 0;

        public void onActivityCreated(Activity activity, Bundle bundle) {
            this.createdCount++;
            // Fires only for the first activity created in this process, so later activities do
            // not repeat the launch event.
            if (this.launchPending && this.createdCount == 1) {
                ObmeRoApplication.this.eventBus.sendBroadcast(new Intent("app did launch"));
            }
        }

        public void onActivityStarted(Activity activity) {
            this.startedCount++;
            if (this.startedCount == 1) {
                ObmeRoApplication.inBackground = false;
                ObmeRoApplication.this.eventBus.sendBroadcast(new Intent("app did enter foreground"));
            }
        }

        public void onActivityResumed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
            this.startedCount--;
            if (this.startedCount == 0) {
                ObmeRoApplication.inBackground = true;
                ObmeRoApplication.this.eventBus.sendBroadcast(new Intent("app did enter background"));
            }
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        public void onActivityDestroyed(Activity activity) {
        }
    };
    /**
     * The callbacks are empty; binding through this connection with BIND_AUTO_CREATE keeps the
     * service created while bound.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        }

        public void onServiceDisconnected(ComponentName componentName) {
        }
    };

    public final void startWeatherService() {
        // The notification settings go into BaseBleService's static fields before the service
        // starts, and the channel id matches the service channel made in onCreate.
        BaseBleService.notificationText = getString(R.string.app_name);
        BaseBleService.contentIntent = new Intent(this, MainActivity.class);
        BaseBleService.smallIcon = R.drawable.logo;
        BaseBleService.channelId = "2250014";
        Intent intent = new Intent(this, AFService.class);
        // From API 26, a background app must use startForegroundService, and the started service
        // then has to call startForeground within the platform's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void onCreate() {
        super.onCreate();
        appContext = this;
        DatabaseManager.init(this);
        // eventBus must exist before the callbacks are registered, since they send through it.
        this.eventBus = LocalBroadcastManager.getInstance(this);
        registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
        Stetho.initializeWithDefaults(this);
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.addNetworkInterceptor(new StethoInterceptor());
        clientBuilder.build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channels are created before startWeatherService so the foreground notification
            // has its channel on API 26 and up. Creating a channel again with an existing id on
            // later launches does not change its sound or vibration.
            NotificationChannel serviceChannel = new NotificationChannel("2250014", "Foreground Service", NotificationManager.IMPORTANCE_HIGH);
            serviceChannel.enableVibration(false);
            serviceChannel.setSound(null, null);
            serviceChannel.setShowBadge(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(serviceChannel);
            // The alert channel's sound is an app resource addressed by numeric id in an
            // android.resource URI.
            Uri sound = Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/2131427330");
            NotificationChannel notificationChannel = new NotificationChannel("2250013", "App Alert", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableLights(true);
            notificationChannel.setDescription("THERMSmart Alert");
            notificationChannel.setSound(sound, new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            notificationManager.createNotificationChannel(notificationChannel);
        }
        startWeatherService();
        // Rebuilds reminders at process start. For sensors that want download reminders, each
        // scheduled reminder gets an alarm if its time is still ahead, or fires once at once if
        // that time is now or past.
        Date now = new Date();
        ReminderScheduler scheduler = ReminderScheduler.getInstance(this);
        for (Sensor sensor : Sensor.findAllPaired()) {
            if (sensor.shouldRemindDownload()) {
                for (Reminder reminder : Reminder.findAllByAddress(sensor.getAddress())) {
                    if (reminder.scheduled) {
                        if (reminder.fireTime.after(now)) {
                            scheduler.schedule(reminder);
                        } else {
                            scheduler.sendNow(reminder);
                        }
                    }
                }
            }
        }
        Preset.fixUsdaPresets(this);
    }

    public static Context applyLanguage(Context context) {
        // Mode 0 is MODE_PRIVATE; with no saved choice, the language falls back to "en".
        String language = context.getSharedPreferences("language_setting", 0).getString("language", "en");
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        Locale locale = new Locale(language);
        // This also changes the JVM-wide default locale, which affects locale-dependent formatting
        // anywhere in the process.
        Locale.setDefault(locale);
        // From API 24, the locale goes into a new configuration context that the caller must use;
        // before that, the shared resources are updated in place and the same context is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }

    public void attachBaseContext(Context context) {
        // Wrapping the base context before super makes the application's resources use the saved
        // language from the start.
        super.attachBaseContext(applyLanguage(context));
    }

    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A configuration change may carry a different locale, so the saved language is applied
        // again. From API 24 it comes back in a new context, whose configuration the app's own
        // resources then take.
        Context localized = applyLanguage(this);
        getResources().updateConfiguration(localized.getResources().getConfiguration(), getResources().getDisplayMetrics());
    }
}
