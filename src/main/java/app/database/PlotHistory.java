/*
 * Stores per-address plot settings, meaning colour, plot type, data type and a second address, in
 * the plotHistory table. loadForAddress reads every matching row into new objects, and save
 * inserts when pid is 0 and keeps the generated id, or updates that row otherwise. Access goes
 * through DatabaseManager.instance.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class PlotHistory {
    public long pid;
    public int color;
    public int plotType;
    public int dataType;
    public String histAddress;
    public String address;

    public PlotHistory(String address) {
        this.address = address;
    }

    /**
     * Used by loadForAddress, which fills address from the row itself.
     */
    public PlotHistory() {}

    public static ArrayList<PlotHistory> loadForAddress(String address) {
        SQLiteDatabase db = DatabaseManager.instance.getReadableDb();
        Cursor cursor = db.rawQuery("SELECT * FROM plotHistory WHERE address = ?", new String[]{String.valueOf(address)});
        ArrayList<PlotHistory> plotHistories = new ArrayList<>();
        // A zero-count cursor yields an empty list rather than null.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                PlotHistory histories = new PlotHistory();
                histories.pid = cursor.getInt(cursor.getColumnIndex("pid"));
                histories.color = cursor.getInt(cursor.getColumnIndex("color"));
                histories.plotType = cursor.getInt(cursor.getColumnIndex("plotType"));
                histories.dataType = cursor.getInt(cursor.getColumnIndex("dataType"));
                histories.address = cursor.getString(cursor.getColumnIndex("address"));
                histories.histAddress = cursor.getString(cursor.getColumnIndex("histAddress"));
                plotHistories.add(histories);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return plotHistories;
    }

    public void save() {
        SQLiteDatabase db = DatabaseManager.instance.getWritableDb();
        ContentValues values = new ContentValues();
        values.put("color", color);
        values.put("plotType", this.plotType);
        values.put("dataType", dataType);
        values.put("histAddress", histAddress);
        values.put("address", address);
        // pid 0 means not yet stored; keeping the id returned by insert makes a second save update
        // this row instead of adding a duplicate.
        if (pid == 0) {
            pid = db.insert("plotHistory", null, values);
        } else {
            db.update("plotHistory", values, "pid = ?", new String[]{Long.toString(pid)});
        }
    }
}
