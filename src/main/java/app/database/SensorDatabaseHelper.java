/*
 * Creates the app's SQLite schema through Android's SQLiteOpenHelper, which calls onCreate once,
 * when the database file is first made. It creates six tables: sensor, plotHistory, record,
 * notification, reminder and Preset. Every table except Preset has an address text column.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
* Provide the interface to SQLite DB for persistent data storage.
* @see DatabaseManager
*/

public class SensorDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The preferences file in TemperatureDisplay uses the same "ObmeRo" name.
	 */
	public SensorDatabaseHelper(Context context) {
		// Opens the database named ObmeRo at schema version 1 with the default cursor factory.
		// Raising that number is what makes the helper call onUpgrade.
		super(context, "ObmeRo", null, 1);
	}

	/**
	 * Empty, so a version increase leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Switch-like columns are INTEGER because SQLite has no boolean type.
			String createSensorTableSql = "CREATE TABLE sensor(sid integer primary key " +
							"autoincrement, heatIndexAlertOn INTEGER, " +
							"moleAlertOn INTEGER, WBGTAlertOn INTEGER, " +
							"alias TEXT, lastViewedIndex INTEGER, lastUpdate INTEGER," +
							" sensorType INTEGER, paired INTEGER, presetId INTEGER," +
							" shouldRemindDownload INTEGER, address TEXT);";
			db.execSQL(createSensorTableSql);
			String createPlotHistTableSql = "CREATE TABLE plotHistory(pid integer primary key " +
							"autoincrement, color INTEGER, plotType INTEGER, dataType INTEGER," +
							" histAddress TEXT, address TEXT);";
			db.execSQL(createPlotHistTableSql);
			String createRecordTableSql = "CREATE TABLE record(rid integer primary key " +
							"autoincrement, dateCreated INTEGER, " +
							"maxTemp REAL," +
							" minTemp REAL, curTemp REAL," +
							" maxHumid REAL, minHumid REAL," +
							" curHumid REAL, maxTemp2 REAL," +
							" minTemp2 REAL, curTemp2 REAL, hourRecord INTEGER," +
							" address TEXT);";
			// onCreate runs inside the helper's transaction, so if any statement throws, no table
			// is kept and the version is not recorded.
			db.execSQL(createRecordTableSql);

			String createNotifyRelatedTable = "CREATE TABLE notification(nid integer primary key " +
							"autoincrement, notifyValue REAL, " +
							"didFire INTEGER, alertWhenOver INTEGER," +
							" isOn INTEGER, type INTEGER," +
							" address TEXT);";
			db.execSQL(createNotifyRelatedTable);
			String createReminderRelatedTable = "CREATE TABLE reminder(rid integer primary key " +
							"autoincrement, messageId INTEGER, fireTime INTEGER, " +
							"scheduled INTEGER, address TEXT);";
			db.execSQL(createReminderRelatedTable);

			String createPresetTableSql = "CREATE TABLE Preset(pid integer primary key " +
							"autoincrement, workingTime INTEGER," +
							" definedTime INTEGER, type INTEGER," +
							" highValue REAL, lowValue REAL, isHighOn INTEGER" +
							", isLowOn INTEGER, isTemp INTEGER," +
							" isTimerOn INTEGER, editable INTEGER," +
							" referencedId INTEGER, name TEXT);";
			db.execSQL(createPresetTableSql);
		}
		
}
