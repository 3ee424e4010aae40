/*
 * Stores reminders for a device address in the SQLite "reminder" table and maps rows to objects
 * and back. fromCursor reads the current cursor row, and the two finders run queries and close
 * their cursors before returning. findOrCreate returns the stored row or saves a new one. save
 * inserts while reminderId is 0, then keeps the generated id so that later saves update the same
 * row by rid.
 */
package app.reminder;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseManager;
import app.database.TemperatureDisplay;

import java.util.ArrayList;
import java.util.Date;

public class Reminder
{
    /**
     * 0 means the reminder has not been inserted yet, and save relies on that value.
     */
    public long reminderId;
    public Date fireTime;
    public int messageId;
    /**
     * Stored as 1 or 0 in the "scheduled" column.
     */
    public boolean scheduled = false;
    public String address;

    public Reminder(String address)
    {
        this.address = address;
    }

    public static Reminder fromCursor(Cursor cursor)
    {
        String address = cursor.getString(cursor.getColumnIndex("address"));
        Reminder reminder = new Reminder(address);
        reminder.messageId = cursor.getInt(cursor.getColumnIndex("messageId"));
        long timeMillis = cursor.getLong(cursor.getColumnIndex("fireTime"));
        // fireTime is stored as milliseconds and turned into a Date through TemperatureDisplay,
        // which is the reverse of the conversion in save.
        reminder.fireTime = TemperatureDisplay.fromMillis(timeMillis);
        reminder.reminderId = cursor.getInt(cursor.getColumnIndex("rid"));
        // Any positive stored value reads as true.
        reminder.scheduled = 0 < cursor.getInt(cursor.getColumnIndex("scheduled"));
        return reminder;
    }

    public static ArrayList<Reminder> findAllByAddress(String address)
    {
        SQLiteDatabase db = DatabaseManager.instance.getReadableDb();
        String query = "SELECT * FROM reminder WHERE address = ?";
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(address) });
        ArrayList<Reminder> results = new ArrayList<>();
        // The loop runs only when rows exist, reads the current row first, and stops once
        // moveToNext reports that no row is left.
        if (0 < cursor.getCount())
        {
            cursor.moveToFirst();
            while (true)
            {
                Reminder reminder = Reminder.fromCursor(cursor);
                results.add(reminder);
                if (false == cursor.moveToNext())
                    break;
            }
        }
        cursor.close();
        return results;
    }

    public static Reminder findByAddressAndMessageId(String address, int msgId)
    {
        SQLiteDatabase db = DatabaseManager.instance.getReadableDb();
        // The int message id goes straight into the SQL text, while the address is bound as a
        // parameter.
        String query = "SELECT * FROM reminder WHERE address = ? AND messageId = " + msgId;
        Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(address) });
        Reminder reminder = null;
        if (0 < cursor.getCount())
        {
            cursor.moveToFirst();
            // When several rows match, only the first one is returned.
            reminder = Reminder.fromCursor(cursor);
        }
        cursor.close();
        return reminder;
    }

    public static Reminder findOrCreate(String address, int messageId)
    {
        Reminder reminder = Reminder.findByAddressAndMessageId(address, messageId);
        if (reminder == null)
        {
            reminder = new Reminder(address);
            reminder.messageId = messageId;
            // Saving right away gives the new reminder a rid, with scheduled still false.
            reminder.save();
        }
        return reminder;
    }

    public void save()
    {
        SQLiteDatabase db = DatabaseManager.instance.getWritableDb();
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("fireTime", TemperatureDisplay.toMillis(fireTime));
        values.put("messageId", messageId);
        values.put("scheduled", (scheduled ? 1 : 0));

        if (reminderId == 0)
        {
            // insert returns the new row id, which makes the next save take the update branch.
            reminderId = db.insert("reminder", null, values);
        }
        else
        {
            String selection = "rid = ?";
            String[] selectionArgs = { Long.toString(reminderId) };
            db.update("reminder", values, selection, selectionArgs);
        }
    }
}
