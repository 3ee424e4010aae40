/*
 * Maps one row of the sensor table to an object and back, and seeds its default notification
 * alerts. findByAddress, findAllPaired and fromCursor build Sensor objects from rows. Each one
 * also loads its preset when presetId is positive and recounts its active alerts through
 * refreshAlertFlags. save writes only the persisted columns, inserting while sensorId is still 0
 * and updating by sid after that. setSensorType calls addDefaultRules once the sensor has a row
 * and no alerts yet; addDefaultRules picks alert types by sensorType and lets addRulesFor create
 * disabled NotificationAlert rows for each.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.preset.Preset;

import java.util.ArrayList;
import java.util.Date;

public class Sensor {
    /**
     * Key for findByAddress and for the NotificationAlert rows that refreshAlertFlags and
     * setSensorType load.
     */
    public String address;
    /**
     * Row id from the sid column. A value of 0 means no row yet, which makes save insert and makes
     * setSensorType skip default alerts.
     */
    public long sensorId;
    public String alias;
    public String productName;
    /**
     * Stays -1 until set or loaded. addDefaultRules treats -1 like any value other than 1, 3 and
     * 4, which adds the largest set of alerts.
     */
    public int sensorType = -1;
    public boolean heatIndexAlertOn;
    public boolean moleAlertOn;
    public boolean wbgtAlertOn;
    /**
     * hasAlerts and the three flags below are derived by refreshAlertFlags and are never saved.
     */
    public boolean hasAlerts;
    public boolean hasOutdoorAlert;
    public boolean hasHighTempAlert;
    public boolean hasOtherAlerts;

    /**
     * -1 means no preset; fromCursor loads a Preset only for values above 0.
     */
    public long presetId = -1;

    public ArrayList<PlotHistory> plots = new ArrayList<PlotHistory>();


    public boolean shouldRemindDownload = true;
    /**
     * Kept in memory only. SensorNotifier reads it to check alerts and skips a sensor whose data
     * is null.
     */
    public SensorData data;

    /**
     * save does not write dirty, locked, preset or shouldRemindDownload2. preset is filled by
     * fromCursor from presetId.
     */
    public boolean dirty = false;


    public int lastViewedIndex;
    public Preset preset = null;
    public Date lastUpdate;
    public boolean locked = false;
    public boolean shouldRemindDownload2 = false;

    public boolean paired;

    // In memory only: set when the last search for the sensor failed, cleared when one succeeds.
    public boolean muted = false;
    // In memory only: starting a probe's timer also links the probe while this is set.
    public boolean switchState = true;


    public String getAddress() {
        return address;
    }

    public static Sensor findByAddress(String address) {
        // A missing row yields a new unsaved Sensor with sensorId 0 instead of null, so the caller
        // can fill it in and call save to insert it.
        Cursor cursor = DatabaseManager.instance.getReadableDb().rawQuery("SELECT * FROM sensor WHERE address = ?", new String[]{address});
        Sensor result;
        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            result = fromCursor(cursor);
        } else {
            result = new Sensor(address);
        }

        cursor.close();
        return result;
    }

    public static Sensor fromCursor(Cursor cursor) {
        // Columns are read by name, so the column order of SELECT * does not matter. Integer
        // columns become booleans by testing for a value above 0.
        Sensor sensor = new Sensor(cursor.getString(cursor.getColumnIndex("address")));
        sensor.sensorId = cursor.getInt(cursor.getColumnIndex("sid"));
        sensor.sensorType = cursor.getInt(cursor.getColumnIndex("sensorType"));
        sensor.alias = cursor.getString(cursor.getColumnIndex("alias"));
        sensor.lastUpdate = TemperatureDisplay.fromMillis(cursor.getLong(cursor.getColumnIndex("lastUpdate")));
        sensor.lastViewedIndex = cursor.getInt(cursor.getColumnIndex("lastViewedIndex"));
        sensor.heatIndexAlertOn = cursor.getInt(cursor.getColumnIndex("heatIndexAlertOn")) > 0;
        sensor.moleAlertOn = cursor.getInt(cursor.getColumnIndex("moleAlertOn")) > 0;
        sensor.wbgtAlertOn = cursor.getInt(cursor.getColumnIndex("WBGTAlertOn")) > 0;
        sensor.shouldRemindDownload = cursor.getInt(cursor.getColumnIndex("shouldRemindDownload")) > 0;
        sensor.paired = cursor.getInt(cursor.getColumnIndex("paired")) > 0;
        sensor.presetId = cursor.getInt(cursor.getColumnIndex("presetId"));
        if (sensor.presetId > 0) {
            sensor.preset = Preset.loadById(sensor.presetId);
        }
        // Runs one more query per sensor, for its alerts, so the has flags match the stored alerts
        // at load time.
        sensor.refreshAlertFlags();
        return sensor;
    }

    public static ArrayList<Sensor> findAllPaired() {
        // Returns an empty list when no sensor is paired. Each row goes through fromCursor, so
        // each one adds its preset and alert queries.
        Cursor cursor = DatabaseManager.instance.getReadableDb().rawQuery("SELECT * FROM sensor WHERE paired = \"1\"", null);
        ArrayList<Sensor> sensors = new ArrayList<Sensor>();

        if(cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                sensors.add(fromCursor(cursor));
            } while(cursor.moveToNext());

        }
        cursor.close();

        return sensors;
    }

    /**
     * Resets all four flags before scanning so a stale true cannot survive, and counts only alerts
     * with isOn. Example: an enabled outdoor alert plus an enabled heat alert set hasAlerts,
     * hasOutdoorAlert and hasOtherAlerts, while hasHighTempAlert stays false.
     */
    public void refreshAlertFlags() {
        hasAlerts = false;
        hasOutdoorAlert = false;
        hasOtherAlerts = false;
        hasHighTempAlert = false;
        ArrayList<NotificationAlert> alerts = NotificationAlert.loadForAddress(address);
        for (NotificationAlert alert:alerts) {
            if (alert.isOn) {
                hasAlerts = true;
                if (alert.type == NotificationAlert.NotificationType.NotificationTypeOutdoor) {
                    hasOutdoorAlert = true;
                } else if (alert.type ==
                        NotificationAlert.NotificationType.NotificationTypeHighTemp) {
                    hasHighTempAlert = true;
                } else {
                    hasOtherAlerts = true;
                }
            }
        }
    }

    public void save() {
        SQLiteDatabase db = DatabaseManager.instance.getWritableDb();

        ContentValues values = new ContentValues();
        values.put("address", this.address);
        values.put("alias", this.alias);
        values.put("sensorType", this.sensorType);
        values.put("lastUpdate", TemperatureDisplay.toMillis(this.lastUpdate));
        values.put("heatIndexAlertOn", this.heatIndexAlertOn);
        values.put("moleAlertOn", this.moleAlertOn );
        values.put("WBGTAlertOn", this.wbgtAlertOn );
        values.put("lastViewedIndex", this.lastViewedIndex );
        values.put("shouldRemindDownload", this.shouldRemindDownload );
        values.put("paired", this.paired);
        values.put("presetId", this.presetId);

        // insert returns the new row id. It is stored so the next save updates that row instead of
        // adding another.
        if (sensorId == 0) {
            sensorId = db.insert("sensor", null, values);
        } else {
            db.update("sensor", values, "sid = ?", new String[]{
                    Long.toString(this.sensorId)
            });
        }
    }

    public Sensor(String address) {
        super();
        this.address = address;
    }

    /**
     * Each call saves new disabled alerts with didFire cleared, so calling it twice for the same
     * type duplicates its rows; types not matched below add nothing. Indoor and Outdoor each get a
     * pair, over 30 and under 10. Heat gets over 2 and Mold over 1. WBGT gets under 2 and over 4.
     * HighTemp gets under Preset.DEFAULT_LOW and over Preset.DEFAULT_HIGH.
     */
    public final void addRulesFor(NotificationAlert.NotificationType ntype) {
        if (ntype == NotificationAlert.NotificationType.NotificationTypeIndoor ||
                ntype == NotificationAlert.NotificationType.NotificationTypeOutdoor) {
            NotificationAlert alert = new NotificationAlert(address);
            alert.setOn(false);
            alert.didFire = false;
            alert.notifyValue = 30.0f;
            alert.alertWhenOver = true;
            alert.type = ntype;
            alert.save();

            NotificationAlert alert2 = new NotificationAlert(address);
            alert2.setOn(false);
            alert2.didFire = false;
            alert2.notifyValue = 10.0f;
            alert2.alertWhenOver = false;
            alert2.type = ntype;
            alert2.save();
        }

        if (ntype == NotificationAlert.NotificationType.NotificationTypeHeat) {
            NotificationAlert alert = new NotificationAlert(address);
            alert.setOn(false);
            alert.didFire = false;
            alert.notifyValue = 2;
            alert.alertWhenOver = true;
            alert.type = ntype;
            alert.save();
        }

        if (ntype == NotificationAlert.NotificationType.NotificationTypeMold) {
            NotificationAlert alert = new NotificationAlert(address);
            alert.setOn(false);
            alert.didFire = false;
            alert.notifyValue = 1;
            alert.alertWhenOver = true;
            alert.type = ntype;
            alert.save();
        }

        if (ntype == NotificationAlert.NotificationType.NotificationTypeWBGT) {
            NotificationAlert alert = new NotificationAlert(address);
            alert.setOn(false);
            alert.didFire = false;
            alert.notifyValue = 2;
            alert.alertWhenOver = false;
            alert.type = ntype;
            alert.save();

            NotificationAlert alert2 = new NotificationAlert(address);
            alert2.setOn(false);
            alert2.didFire = false;
            alert2.notifyValue = 4;
            alert2.alertWhenOver = true;
            alert2.type = ntype;
            alert2.save();
        }

        if (ntype == NotificationAlert.NotificationType.NotificationTypeHighTemp) {
            NotificationAlert alert = new NotificationAlert(address);
            alert.setOn(false);
            alert.didFire = false;
            alert.notifyValue = Preset.DEFAULT_LOW;
            alert.alertWhenOver = false;
            alert.type = ntype;
            alert.save();

            NotificationAlert alert2 = new NotificationAlert(address);
            alert2.setOn(false);
            alert2.didFire = false;
            alert2.notifyValue = Preset.DEFAULT_HIGH;
            alert2.alertWhenOver = true;
            alert2.type = ntype;
            alert2.save();
        }
    }

    /**
     * Alert counts per sensorType: 1 gives 2 alerts, 3 gives 6 (Heat 1, Indoor 2, Mold 1, WBGT 2)
     * and 4 gives 2. Any other value, including the default -1, gives those 6 plus 2 Outdoor
     * alerts, 8 in all.
     */
    public void addDefaultRules() {
        if (sensorType == 1) {
            addRulesFor(NotificationAlert.NotificationType.NotificationTypeIndoor);
        } else if (sensorType == 3) {
            addRulesFor(NotificationAlert.NotificationType.NotificationTypeHeat);
            addRulesFor(NotificationAlert.NotificationType.NotificationTypeIndoor);
            addRulesFor(NotificationAlert.NotificationType.NotificationTypeMold);
            addRulesFor(NotificationAlert.NotificationType.NotificationTypeWBGT);
        } else if (sensorType == 4) {
            addRulesFor(NotificationAlert.NotificationType.NotificationTypeHighTemp);
        } else {
            addRulesFor(NotificationAlert.NotificationType.NotificationTypeHeat);
            addRulesFor(NotificationAlert.NotificationType.NotificationTypeIndoor);
            addRulesFor(NotificationAlert.NotificationType.NotificationTypeMold);
            addRulesFor(NotificationAlert.NotificationType.NotificationTypeWBGT);
            addRulesFor(NotificationAlert.NotificationType.NotificationTypeOutdoor);
        }
    }

    /**
     * Changes sensorType in memory only, so save must still be called to store it. Defaults are
     * added only when the sensor already has a row and its address has no alerts, so repeat calls
     * don't duplicate them. The type is assigned first because addDefaultRules reads it.
     */
    public void setSensorType(int sensorType) {
        this.sensorType = sensorType;
        ArrayList<NotificationAlert> alerts = NotificationAlert.loadForAddress(address);
        if (this.sensorId != 0 && alerts.size() == 0) {
            // if we haven't gotten anything in the DB yet, add some defaults.
            //  otherwise, just let them be
            addDefaultRules();
        }

    }

    /**
     * Holds a date range and two flags, both false by default.
     */
    public static class Schedule {
        public Date startDate;
        public Date endDate;
        public boolean notifyEnabled = false;
        public boolean scheduled = false;
    }

    public boolean shouldRemindDownload() {
        return shouldRemindDownload;
    }


}
