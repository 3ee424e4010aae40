/*
 * Schedules, cancels or fires at once the reminder broadcasts sent to ReminderReceiver, and keeps
 * each Reminder's scheduled flag in the database in step with them. A lazily created shared
 * instance holds the application context and the AlarmManager. The reminder id is used as the
 * PendingIntent request code, so schedule and cancel for one reminder refer to the same alarm, and
 * FLAG_UPDATE_CURRENT replaces the extras of an alarm that already exists.
 */
package app.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.reminder.ReminderReceiver;

public class ReminderScheduler
{
    public static ReminderScheduler sharedInstance = null;
    public Context context;
    public AlarmManager alarmManager;

    public ReminderScheduler(Context context)
    {
        // Keeping the application context lets the shared instance outlive any single caller's
        // context.
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public static ReminderScheduler getInstance(Context context)
    {
        if (sharedInstance == null)
        {
            // Only the first caller's context is used, and contexts passed later are ignored.
            sharedInstance = new ReminderScheduler(context);
        }
        return sharedInstance;
    }

    public void cancel(Reminder reminder)
    {
        Intent i = new Intent(context, ReminderReceiver.class);
        // Matching ignores extras, so this intent without extras still finds the alarm set by
        // schedule for the same reminder id.
        PendingIntent pi = PendingIntent.getBroadcast(context,(int) reminder.reminderId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pi);

        reminder.scheduled = false;
        reminder.save();
    }

    public void sendNow(Reminder reminder)
    {
        Intent i = new Intent(context, ReminderReceiver.class);
        i.putExtra("id", reminder.reminderId);
        // The receiver gets a string resource id rather than the stored message id, and 0 for ids
        // with no mapping.
        i.putExtra("messageId", getMessageResId(reminder.messageId));
        i.putExtra("sensorAddress", reminder.address);
        // Unlike schedule and cancel, this leaves the scheduled flag alone and does not save.
        context.sendBroadcast(i);
    }

    public void schedule(Reminder reminder)
    {
        Intent i = new Intent(context, ReminderReceiver.class);
        i.putExtra("id", reminder.reminderId);
        i.putExtra("messageId", getMessageResId(reminder.messageId));
        i.putExtra("sensorAddress", reminder.address);
        PendingIntent pi = PendingIntent.getBroadcast(context,(int) reminder.reminderId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP takes a wall-clock time and wakes the device, so fireTime must be set before
        // this is called.
        alarmManager.set(AlarmManager.RTC_WAKEUP, reminder.fireTime.getTime(), pi);

        reminder.scheduled = true;
        reminder.save();
    }

    // maps a reminder message id to the text resource shown for it
    public int getMessageResId(int messageId)
    {
        // For example, 27 maps to record_lost_message, 24 maps to no_record_message, and any other
        // value gives 0.
        switch (messageId)
        {
            case 4:
            case 6:
            case 27:
            case 29:
                return R.string.record_lost_message;
            case 24:
                return R.string.no_record_message;
        }
        return 0;
    }
}
