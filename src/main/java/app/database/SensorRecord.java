/*
 * Reads and deletes rows of the record table. Each row holds the min, max and current temperature
 * and humidity, plus a second set of temperatures, for one sensor address. Each row is either
 * daily (hourRecord 0) or hourly (hourRecord 1). dateCreated is stored as epoch milliseconds,
 * which is why the range queries compare it with Date.getTime(). Every finder runs a query, maps
 * each row through fromCursor and returns a list that is empty, not null, when nothing matches;
 * findDailyWithHourly places each day's hourly rows after its daily row.
 */
package app.database;

import android.database.Cursor;

import util.codec.ByteCodec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SensorRecord {
    public long recordId;
    /**
     * -999 marks a value not yet set; fromCursor overwrites every one of these from the row.
     */
    public float minHumidity = -999;
    public float maxHumidity = -999;
    public float currentHumidity = -999;
    public float minTemp = -999;
    public float minTemp2 = -999; // second temp
    public float maxTemp2 = -999;
    public float currentTemp2 = -999;
    public float maxTemp = -999;
    public float currentTemp = -999;
    /**
     * Separates daily (false) from hourly (true) rows in the finder queries.
     */
    public boolean hourRecord = false;
    public String address;
    /**
     * Defaults to the time of construction; fromCursor replaces it.
     */
    public Date dateCreated = new Date();

    public static SensorRecord fromCursor(Cursor cursor) {
        SensorRecord sensorRecord = new SensorRecord();
        // Columns are read by name, and the stored column names differ from the field names
        // (curTemp, maxHumid and so on).
        sensorRecord.recordId = cursor.getInt(cursor.getColumnIndex("rid"));

        sensorRecord.maxTemp = cursor.getFloat(cursor.getColumnIndex("maxTemp"));
        sensorRecord.minTemp = cursor.getFloat(cursor.getColumnIndex("minTemp"));
        sensorRecord.currentTemp = cursor.getFloat(cursor.getColumnIndex("curTemp"));
        sensorRecord.maxHumidity = cursor.getFloat(cursor.getColumnIndex("maxHumid"));
        sensorRecord.minHumidity = cursor.getFloat(cursor.getColumnIndex("minHumid"));
        sensorRecord.currentHumidity = cursor.getFloat(cursor.getColumnIndex("curHumid"));

        sensorRecord.currentTemp2 = cursor.getFloat(cursor.getColumnIndex("curTemp2"));
        sensorRecord.maxTemp2 = cursor.getFloat(cursor.getColumnIndex("maxTemp2"));
        sensorRecord.minTemp2 = cursor.getFloat(cursor.getColumnIndex("minTemp2"));

        sensorRecord.dateCreated = TemperatureDisplay.fromMillis(cursor.getLong(cursor.getColumnIndex("dateCreated")));
        sensorRecord.address = cursor.getString(cursor.getColumnIndex("address"));
        sensorRecord.hourRecord = cursor.getInt(cursor.getColumnIndex("hourRecord")) > 0;
        return sensorRecord;
    }

    public static ArrayList<SensorRecord> findAllByAddress(String address) {
        // Orders by date and, for equal timestamps, puts the daily row before the hourly one.
        Cursor cursor = DatabaseManager.instance.getReadableDb().rawQuery("SELECT * FROM record WHERE address = ? ORDER BY dateCreated ASC, hourRecord ASC", new String[]{address});
        ArrayList<SensorRecord> records = new ArrayList<SensorRecord>();

        // Every finder follows this pattern: getCount guards the do-while, because moveToFirst on
        // an empty cursor leaves no row to read.
        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                records.add(fromCursor(cursor));
            } while(cursor.moveToNext());

        }

        cursor.close();
        return records;
    }

    public static ArrayList<SensorRecord> findDailyInRange(String address, Date dateFrom, Date dateTo) {
        // Both bounds are inclusive. Only daily rows are returned, oldest first.
        Cursor cursor = DatabaseManager.instance.getReadableDb().rawQuery("SELECT * FROM record WHERE address = ? AND hourRecord = 0 " + "AND dateCreated >= " + dateFrom.getTime() + " AND dateCreated <= " + dateTo.getTime() + " ORDER BY dateCreated", new String[]{address});
        ArrayList<SensorRecord> records = new ArrayList<SensorRecord>();

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                records.add(fromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();

        return records;
    }

    public static ArrayList<SensorRecord> findDaily(String address) {
        Cursor cursor = DatabaseManager.instance.getReadableDb().rawQuery("SELECT * FROM record WHERE address = ? AND hourRecord = 0 " + " ORDER BY dateCreated", new String[]{address});
        ArrayList<SensorRecord> records = new ArrayList<SensorRecord>();

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                records.add(fromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();

        return records;
    }

    public static ArrayList<SensorRecord> findHourlyInRange(String address, Date dateFrom, Date dateTo) {
        // Uses the same inclusive range as findDailyInRange, but returns hourly rows.
        Cursor cursor = DatabaseManager.instance.getReadableDb().rawQuery("SELECT * FROM record WHERE address = ? AND hourRecord = 1 " + "AND dateCreated >= " + dateFrom.getTime() + " AND dateCreated <=" + dateTo.getTime() + " ORDER BY dateCreated", new String[]{address});
        ArrayList<SensorRecord> records = new ArrayList<SensorRecord>();

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                records.add(fromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();

        return records;
    }

    public static ArrayList<SensorRecord> findHourly(String address) {
        Cursor cursor = DatabaseManager.instance.getReadableDb().rawQuery("SELECT * FROM record WHERE address = ? AND hourRecord = 1 " + " ORDER BY dateCreated", new String[]{address});
        ArrayList<SensorRecord> records = new ArrayList<SensorRecord>();

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                records.add(fromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();

        return records;
    }

    /**
     * Returns daily and hourly rows together for the calendar day that contains dateTime. The
     * bounds come from ByteCodec's start and end of that day, on a Calendar in the default time
     * zone.
     */
    public static ArrayList<SensorRecord> findOnDay(String address, Date dateTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(dateTime);
        Date endDate = ByteCodec.endOfDay(calendar).getTime();
        Date startDate = ByteCodec.startOfDay(calendar).getTime();

        Cursor cursor = DatabaseManager.instance.getReadableDb().rawQuery("SELECT * FROM record WHERE address = ? " + "AND dateCreated >= " + startDate.getTime() + " AND dateCreated <= " + endDate.getTime() + " ORDER BY dateCreated", new String[]{address});
        ArrayList<SensorRecord> records = new ArrayList<SensorRecord>();

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                records.add(fromCursor(cursor));
            } while(cursor.moveToNext());
        }

        cursor.close();

        return records;
    }

    /**
     * Returns the newest day first, with each daily row followed by that day's hourly rows, newest
     * first. Example: two days with three hourly rows each give [day 2, its 3 hourly, day 1, its 3
     * hourly]. Runs one extra query per daily row.
     */
    public static ArrayList<SensorRecord> findDailyWithHourly(String address) {
        Cursor cursor = DatabaseManager.instance.getReadableDb().rawQuery("SELECT * FROM record WHERE address = ? AND hourRecord = 0 " + " ORDER BY dateCreated DESC", new String[]{address});
        ArrayList<SensorRecord> records = new ArrayList<SensorRecord>();

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                records.add(fromCursor(cursor));
            } while(cursor.moveToNext());
        }
        cursor.close();

        ArrayList<SensorRecord> result = new ArrayList<SensorRecord>();
        for (SensorRecord r : records) {
            Date dateTime = r.dateCreated;
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dateTime);
            Date endDate = ByteCodec.endOfDay(calendar).getTime();
            Date startDate = ByteCodec.startOfDay(calendar).getTime();

            // Hourly rows are matched only by address and by the day of the daily row's
            // dateCreated. An hourly row on a day with no daily row is never returned.
            Cursor cur = DatabaseManager.instance.getReadableDb().rawQuery("SELECT * FROM record WHERE address = ? AND hourRecord = 1 " + "AND dateCreated >= " + startDate.getTime() + " AND dateCreated <= " + endDate.getTime() + " ORDER BY dateCreated DESC", new String[]{address});
            ArrayList<SensorRecord> recs = new ArrayList<SensorRecord>();

            if(cur.getCount() != 0) {
                cur.moveToFirst();
                do {
                    recs.add(fromCursor(cur));
                } while(cur.moveToNext());

            }
            cur.close();

            // The daily row is added even when its day has no hourly rows.
            result.add(r);
            result.addAll(recs);
        }

        return result;
    }


    /**
     * Deletes this row by recordId; the object keeps its field values afterwards.
     */
    public void delete() {
        DatabaseManager.instance.getWritableDb().delete("record",
                "rid = ?",
                new String[]{
                        Long.toString(this.recordId)
                });
    }


}
