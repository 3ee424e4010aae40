/*
 * Maps alert settings for a device address to rows of the notification table. The load methods run
 * a query and turn each cursor row into an object through fromCursor, and save writes the fields
 * back, inserting when rowId is 0 and otherwise updating the row with that nid. Booleans are
 * stored as 0/1 integers and the type as its enum ordinal, so reordering or inserting enum
 * constants changes how existing rows decode. All database access goes through
 * DatabaseManager.instance, so its init must have run.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class NotificationAlert {
    public long rowId;
    public String address;
    public boolean alertWhenOver;
    /**
     * Whether this alert has already triggered; reset to false whenever setOn is called.
     */
    public boolean didFire = false;
    public float notifyValue;
    public boolean isOn;
    public NotificationType type;

    public enum NotificationType {
        NotificationTypeIndoor,
        NotificationTypeOutdoor,
        NotificationTypeHeat,
        NotificationTypeMold,
        NotificationTypeWBGT,
        NotificationTypeHighTemp;
    }

    public NotificationAlert(String address) {
        this.address = address;
    }
    /**
     * Cached values() so ordinals read from the database index into it directly; a stored ordinal
     * outside 0 to 5 throws ArrayIndexOutOfBoundsException.
     */
    public static NotificationType[] TYPES = NotificationType.values();

    public static NotificationAlert fromCursor(Cursor cursor) {
        final String address = cursor.getString(cursor.getColumnIndex("address"));
        NotificationAlert alert = new NotificationAlert(address);
        alert.rowId = cursor.getInt(cursor.getColumnIndex("nid"));
        alert.alertWhenOver = readFlag("alertWhenOver", cursor);
        alert.isOn = readFlag("isOn", cursor);
        alert.didFire = readFlag("didFire", cursor);
        alert.notifyValue = cursor.getFloat(cursor.getColumnIndex("notifyValue"));
        int typeOrd = cursor.getInt(cursor.getColumnIndex("type"));
        alert.type = TYPES[typeOrd];
        return alert;
    }

    public static boolean readFlag(String columnName, Cursor cursor) {
        // Any positive stored integer counts as true, so the 1 written by save reads back as true
        // and 0 reads back as false.
        return cursor.getInt(cursor.getColumnIndex(columnName)) > 0;
    }

    public static ArrayList<NotificationAlert> loadForAddress(String address) {
        SQLiteDatabase db = DatabaseManager.instance.getReadableDb();
        final String sql = "SELECT * FROM notification WHERE address = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(address)});
        ArrayList<NotificationAlert> notificationAlerts = new ArrayList<>();
        // Checking the count first avoids reading from an empty cursor, which yields an empty list
        // rather than null; the do-while stops when moveToNext returns false.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                notificationAlerts.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return notificationAlerts;
    }

    public static ArrayList<NotificationAlert> loadAll() {
        SQLiteDatabase db = DatabaseManager.instance.getReadableDb();
        ArrayList<NotificationAlert> notificationAlerts = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM notification", null);
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                notificationAlerts.add(NotificationAlert.fromCursor(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return notificationAlerts;
    }

    public void save() {
        SQLiteDatabase db = DatabaseManager.instance.getWritableDb();
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("alertWhenOver", alertWhenOver ? 1 : 0);
        values.put("isOn", isOn ? 1 :0);
        values.put("didFire", didFire ? 1 : 0);
        values.put("notifyValue", notifyValue);
        values.put("type", type.ordinal());
        // rowId 0 marks an unsaved alert; insert returns the new row id, or -1 if the insert
        // fails, and that value is kept as rowId.
        if (rowId == 0) {
            rowId = db.insert("notification", null, values);
        } else {
            db.update("notification", values, "nid = ?", new String[]{Long.toString(rowId)});
        }
    }

    public void setOn(boolean isOn) {
        this.isOn = isOn;
        // Switching on or off clears didFire; the change stays in memory until save is called.
        this.didFire = false;
    }

    public static String getCreateTableSql() {
        // Column names must match those used by fromCursor and save; nid autoincrements from 1, so
        // 0 stays free as the unsaved marker.
        return "CREATE TABLE notification(" +
                "nid integer primary key autoincrement, " +
                "notifyValue REAL, " +
                "didFire INTEGER, " +
                "alertWhenOver INTEGER, " +
                "isOn INTEGER, " +
                "type INTEGER, " +
                "address TEXT);";
    }
}
