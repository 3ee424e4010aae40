/*
 * Turns sensor data updates into Android notifications. The constructor loads every
 * NotificationAlert once into rulesByAddress and registers sensorDataReceiver for the local
 * "sensor data changed" broadcast. On each broadcast the receiver looks the sensor up in the
 * service and hands the matching reading for each of its enabled alerts to checkThreshold or
 * checkThresholdLevel. Those methods compare the reading with the alert's threshold, keep one-shot
 * state in didFire, and call notifyAlarm, which adds an alarm sound URI and goes through
 * showNotification. showNotification and notifyConnection both send a local broadcast and post a
 * system notification under the shared, incrementing notificationId.
 */
package app.database;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.google.common.collect.ArrayListMultimap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import hk.com.obmero.weather.R;
import hk.com.obmero.weather.activity.FrontActivity;
import hk.com.obmero.weather.service.AFService;

import java.util.List;
import java.util.Random;

public class SensorNotifier {
    public AFService service;
    /**
     * Starts at a random value from 0 to 65535 and is increased after each posted notification, so
     * each notification gets a fresh id and doesn't replace the previous one.
     */
    public int notificationId = -1;
    public LocalBroadcastManager localBroadcastManager;

    public SensorNotifier(AFService serv) {
        this.service = serv;
        notificationId = new Random().nextInt(65536);

        localBroadcastManager = LocalBroadcastManager.getInstance(serv);
        IntentFilter filter = new IntentFilter("sensor data changed");
        // Field initializers run before this constructor body, so sensorDataReceiver and
        // rulesByAddress are already set here even though they are declared below.
        localBroadcastManager.registerReceiver(sensorDataReceiver, filter);
        // Alerts are loaded only here. Alerts saved later are not seen by the receiver unless they
        // are added to rulesByAddress.
        List<NotificationAlert> alerts = NotificationAlert.loadAll();
        for (NotificationAlert alert: alerts) {
            rulesByAddress.put(alert.address, alert);
        }
    }

    /**
     * One address maps to several alerts. The receiver changes didFire on these in-memory objects,
     * and nothing here saves that change.
     */
    public ArrayListMultimap<String, NotificationAlert> rulesByAddress
            = ArrayListMultimap.create();

    /**
     * Expects a "macAddress" extra naming a key in service.sensors. A sensor that is not there, or
     * that has no data, produces no alerts.
     */
    public BroadcastReceiver sensorDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("sensor data changed")) {
                String macAddress = intent.getStringExtra("macAddress");

                Sensor sensor = service.sensors.get(macAddress);
                if (sensor == null) {
                    Log.e("AFNotificationCenter", "cannot find sensor");
                    return;
                } else {
                    String address = sensor.getAddress();
                    SensorData data = sensor.data;
                    if (data == null) {
                        return;
                    }
                    // Guava's get returns an empty list for an address with no alerts, so the loop
                    // then does nothing.
                    List<NotificationAlert> alerts =
                            rulesByAddress.get(address);
                    for (NotificationAlert alert:alerts) {
                        // Disabled alerts are skipped entirely, so their didFire stays as it was.
                        if (alert.isOn) {
                            // cases follow the declaration order of NotificationType
                            switch (alert.type.ordinal()) {
                                case 0: {
                                    // For sensorType 7, temperature is checked as channel " 1",
                                    // and case 1 checks altTemp as channel " 2". Each channel keeps
                                    // its own didFire on its own alert.
                                    if (sensor.sensorType == 7) {
                                        checkThresholdLevel(sensor, alert, data.temperature, false);
                                    } else {
                                        checkThreshold(sensor, alert, data.temperature);
                                    }
                                } break;
                                case 1: {
                                    checkThresholdLevel(sensor, alert, data.altTemp, true);
                                } break;
                                case 2: {
                                    // Risk levels are compared by enum ordinal. With notifyValue 2
                                    // and alertWhenOver, ordinal 3 fires once, ordinal 1 re-arms,
                                    // and ordinal 2 does neither.
                                    checkThreshold(sensor, alert, data.riskLevel.ordinal());
                                } break;
                                case 3: {
                                    checkThreshold(sensor, alert, data.humidityRisk.ordinal());
                                } break;
                                case 4: {
                                    checkThreshold(sensor, alert, data.illnessRisk.ordinal());
                                } break;
                                case 5: {
                                    checkThreshold(sensor, alert, data.altTemp);
                                } break;
                            }
                        }
                    }
                }
            }
        }
    };


    /**
     * Broadcasts hConnected or hDisconnected with the message and the current id on every call,
     * but posts a system notification only when connect is false. uri is applied only below
     * Android O.
     */
    public void notifyConnection(String deviceName,
                          boolean connect,
                          Uri uri) {
        String msg = String.format(
                service.getString(connect ?
                R.string.hightemp_connected : R.string.hightemp_disconnected),
                deviceName);
        String actionName = connect ?  "hConnected" : "hDisconnected";

        Intent intent = new Intent(actionName);
        intent.putExtra("message", msg);
        intent.putExtra("id", notificationId);
        intent.putExtra("devicename", deviceName);

        localBroadcastManager.sendBroadcast(intent);

        final Context context = service.getApplicationContext();

        Notification.Builder builder;
        // From Android O the channel with id "2250013" supplies sound and vibration, so setVibrate
        // and setSound are called only on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "2250013");
        } else {
            builder = new Notification.Builder(context)
                    .setVibrate(new long[]{500, 1000})
                    .setSound(uri);
        }

        Intent i = new Intent(service.getApplicationContext(),
                FrontActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, which opens FrontActivity as a launcher entry.
        PendingIntent pendingIntent = PendingIntent.getActivity(service.
                        getApplicationContext(),
                0,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder
                .setSmallIcon(R.drawable.home_icon)
                .setContentTitle(deviceName)
                .setTicker(msg)
                .setContentIntent(pendingIntent)
                .setContentText(msg);

        NotificationManager nm
                = (NotificationManager)context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        if (!connect) {
            nm.notify(notificationId, builder.build());
            notificationId++;
        }
    }

    /**
     * Builds an android.resource URI for the raw alarm sound from the package name and the
     * resource id. The sound only takes effect below Android O.
     */
    public void notifyAlarm(String deviceName, String alarm) {
        Uri uri = Uri.parse(new StringBuilder().
                append(ContentResolver.SCHEME_ANDROID_RESOURCE).append("://").
                append(service.getApplicationContext().getPackageName()).
                append("/").append(R.raw.alarm_smoke_normal).toString());

        showNotification(deviceName, alarm, uri);
    }

    /**
     * Broadcasts "notif fired" locally with the message and the id about to be used, then posts
     * the notification under that id and advances the id.
     */
    public void showNotification(String deviceName,
                          String msg,
                          Uri uri) {
        String actionName = "notif fired";

        Intent intent = new Intent(actionName);
        intent.putExtra("message", msg);
        intent.putExtra("id", notificationId);
        intent.putExtra("devicename", deviceName);

        localBroadcastManager.sendBroadcast(intent);

        final Context context = service.getApplicationContext();

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "2250013");
        } else {
            builder = new Notification.Builder(context)
                        .setVibrate(new long[]{500, 1000})
                        .setSound(uri);
        }

        Intent i = new Intent(service.getApplicationContext(),
                FrontActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        PendingIntent pendingIntent = PendingIntent.getActivity(service.
                        getApplicationContext(),
                0,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder
                .setSmallIcon(R.drawable.home_icon)
                .setContentTitle(deviceName)
                .setTicker(msg)
                .setContentIntent(pendingIntent)
                .setContentText(msg);

        NotificationManager nm
                = (NotificationManager)context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, builder.build());
        notificationId++;
    }

    /**
     * The message is built before the decision, even when nothing fires. Once an alert fires,
     * didFire blocks repeats until the reading crosses back strictly past the threshold. Example
     * with notifyValue 30 and alertWhenOver: 31 fires, 32 does nothing, 30 does nothing, 29
     * re-arms, and 31 fires again.
     */
    public final void checkThreshold(Sensor sensor, NotificationAlert alert, float val) {
        String msg = buildMessage(alert, val, alert.alertWhenOver);
        if (alert.alertWhenOver) {
            // A reading of exactly 224 fires without the isValidReading check; 225 does the same
            // in the under branch.
            if (val == 224 && !alert.didFire) {
                notifyAlarm(sensor.alias, msg);
                alert.didFire = true;
            } else if (TemperatureDisplay.isValidReading(val) &&
                    val > alert.notifyValue &&
                    !alert.didFire) {
                notifyAlarm(sensor.alias, msg);
                alert.didFire = true;
            } else if (val < alert.notifyValue && alert.didFire) {
                alert.didFire = false;
            }
        }
        else {
            // Mirrors the over branch: fires on readings below notifyValue and re-arms only on
            // readings above it.
            if (val == 225 && !alert.didFire) {
                notifyAlarm(sensor.alias, msg);
                alert.didFire = true;
            } else if (TemperatureDisplay.isValidReading(val)
                    && val < alert.notifyValue && !alert.didFire) {
                notifyAlarm(sensor.alias, msg);
                alert.didFire = true;
            } else if (val > alert.notifyValue && alert.didFire) {
                alert.didFire = false;
            }
        }
    }

    /**
     * Follows the same rules as checkThreshold, but the notification title is the alias plus " 2"
     * when dup is true and " 1" otherwise, so two channels on one sensor can be told apart.
     */
    public final void checkThresholdLevel(Sensor sensor, NotificationAlert alert, float val, boolean dup) {
        String msg = buildMessage(alert, val, alert.alertWhenOver);
        String alias = dup ? (sensor.alias + " 2") : (sensor.alias + " 1");
        if (alert.alertWhenOver) {
            if (val == 224 && !alert.didFire) {
                notifyAlarm(alias, msg);
                alert.didFire = true;
            } else if (TemperatureDisplay.isValidReading(val) &&
                    val > alert.notifyValue &&
                    !alert.didFire) {
                notifyAlarm(alias, msg);
                alert.didFire = true;
            } else if (val < alert.notifyValue && alert.didFire) {
                alert.didFire = false;
            }
        }
        else {
            if (val == 225 && !alert.didFire) {
                notifyAlarm(alias, msg);
                alert.didFire = true;
            } else if (TemperatureDisplay.isValidReading(val) &&
                    val < alert.notifyValue && !alert.didFire) {
                notifyAlarm(alias, msg);
                alert.didFire = true;
            } else if (val > alert.notifyValue && alert.didFire) {
                alert.didFire = false;
            }
        }
    }

    /**
     * val is truncated toward zero, so 3.9 selects case 3. Temperature types return a fixed high
     * or low string chosen by alertWhenOver. Heat, WBGT and Mold pick a detail string by level,
     * with a default. Any other type yields an empty string.
     */
    public final String buildMessage(NotificationAlert alert, float val, boolean alertWhenOver) {
        StringBuilder msg = new StringBuilder();

        int valInt = (int)val;
        if (alert.type == NotificationAlert.NotificationType.NotificationTypeIndoor ||
                alert.type == NotificationAlert.NotificationType.NotificationTypeOutdoor ||
                alert.type == NotificationAlert.NotificationType.NotificationTypeHighTemp) {
            if (alertWhenOver)
                return service.getResources().getString(R.string.message_high_temp);
            else
                return service.getResources().getString(R.string.message_low_temp);
        } else if (alert.type == NotificationAlert.NotificationType.NotificationTypeHeat) {
            switch (valInt) {
                case 3: msg.append(service.getResources().getString(R.string.detail_content1_2));break;
                case 4: msg.append(service.getResources().getString(R.string.detail_content1_3));break;
                default: msg.append(service.getResources().getString(R.string.detail_content1_1));
            }
        } else if (alert.type == NotificationAlert.NotificationType.NotificationTypeWBGT) {
            // Levels 2, 3 and 4 share one string. Any level outside 1 to 6 falls to the default.
            switch (valInt) {
                case 1: msg.append(service.getResources().getString(R.string.detail_content3_2));break;
                case 2: case 3: case 4:
                msg.append(service.getResources().getString(R.string.detail_content3_3));break;
                case 5: msg.append(service.getResources().getString(R.string.detail_content3_4));break;
                case 6:
                msg.append(service.getResources().getString(R.string.detail_content3_5));break;
                default: msg.append(service.getResources().getString(R.string.detail_content3_1));
            }
        } else if (alert.type == NotificationAlert.NotificationType.NotificationTypeMold) {
            switch (valInt) {
                case 2: msg.append(service.getResources().getString(R.string.detail_content2_2));break;
                case 3: msg.append(service.getResources().getString(R.string.detail_content2_3));break;
                default: msg.append(service.getResources().getString(R.string.detail_content2_1));
            }
        }
        return msg.toString();
    }

}
