package hk.com.obmero.weather.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.Sensor;
import app.reminder.Reminder;
import hk.com.obmero.weather.R;
import hk.com.obmero.weather.activity.FrontActivity;

/**
 * Receives the alarms and immediate sends of ReminderScheduler. Extras: "id" (the reminder's
 * row id), "messageId" (the string resource of its message, 0 for kinds without one) and
 * "sensorAddress". Posts the reminder notification, sends "reminder received" for the open
 * screen to show, and marks the reminder no longer scheduled.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra("id", 0);
        int messageId = intent.getIntExtra("messageId", 0);
        String address = intent.getStringExtra("sensorAddress");

        Sensor sensor = Sensor.findByAddress(address);
        String title = sensor.alias;
        String message = messageId != 0 ? context.getResources().getString(messageId) : "";

        Intent received = new Intent("reminder received");
        received.putExtra("title", title);
        received.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(received);

        // Channel "2250013" is the app's alert channel, created by ObmeRoApplication.
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, "2250013");
        } else {
            builder = new Notification.Builder(context)
                    .setVibrate(new long[]{500, 1000});
        }

        Intent i = new Intent(context.getApplicationContext(), FrontActivity.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(),
                0,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder
                .setSmallIcon(R.drawable.home_icon)
                .setContentTitle(title)
                .setTicker(message)
                .setContentIntent(pendingIntent)
                .setContentText(message);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification per reminder row, so a reminder that fires again replaces its own.
        nm.notify((int) id, builder.build());

        for (Reminder reminder : Reminder.findAllByAddress(address)) {
            if (reminder.reminderId == id) {
                reminder.scheduled = false;
                reminder.save();
            }
        }
    }
}
