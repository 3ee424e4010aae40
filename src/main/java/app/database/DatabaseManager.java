/*
 * Keeps one process-wide SQLite helper in a static instance so record classes can open databases
 * without a Context; init must run first, since both getters dereference the helper it creates.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {

    public SensorDatabaseHelper helper;
    public Context context;

    public static DatabaseManager instance = new DatabaseManager();

    public static void init(Context context) {
        DatabaseManager.instance.context = context;
        DatabaseManager.instance.helper = new SensorDatabaseHelper(context);
    }

    public SQLiteDatabase getReadableDb() {
        return helper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return helper.getWritableDatabase();
    }
}
