/*
 * Models a named temperature preset with optional high and low limits and two countdown timers,
 * persisted in the Preset table. fromCursor rebuilds an object from a row, and the loaders use it
 * for single-id, per-type and custom-only queries; save inserts when presetId is 0 and updates
 * otherwise. copyFrom turns an existing preset into a saved user-custom copy and records the
 * copy's id on the source. createPresets seeds rows from resource-id maps such as those in
 * PresetDefaults, and fixUsdaPresets rewrites stored high values of USDA rows. The type column
 * holds the PresetType ordinal, so constant order must stay fixed.
 */
package app.preset;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.database.DatabaseManager;

import hk.com.obmero.weather.R;

import java.util.ArrayList;
import java.util.Map;

public class Preset {

    public String name;
    /**
     * Configured timer length; only its remainingSeconds is persisted, as definedTime.
     */
    public TimerState definedTimer = TimerState.ofSeconds(0);
    /**
     * Countdown in use; saved as workingTime, so the stored value may be partway through a run.
     */
    public TimerState workingTimer = TimerState.ofSeconds(0);
    public boolean isTemp = false;
    public boolean editable = true;
    public enum PresetType {
        USDATemperature,
        TempuraOilTemperature,
        UserCustomPresets
    };
    /**
     * Indexed by the stored ordinal, so for example type 2 maps to UserCustomPresets, which
     * loadTemperaturePresets relies on.
     */
    public static final PresetType[] TYPES = PresetType.values();
    public static final int TYPE_COUNT = TYPES.length;
    public PresetType type;
    public static final Float DEFAULT_HIGH = 70.0f;
    public static final Float DEFAULT_LOW = 0f;
    public double highValue = DEFAULT_HIGH;
    public double lowValue = DEFAULT_LOW;
    public boolean isHighOn = false;
    public boolean isLowOn = false;
    public long presetId;
    public long referencedId; // id of the custom copy made from this preset

    public static Preset fromCursor(Cursor cursor) {
        Preset preset = new Preset();
        preset.presetId = cursor.getLong(cursor.getColumnIndex("pid"));
        preset.name = cursor.getString(cursor.getColumnIndex("name"));
        preset.highValue = cursor.getDouble(cursor.getColumnIndex("highValue"));
        preset.lowValue = cursor.getDouble(cursor.getColumnIndex("lowValue"));
        preset.isHighOn = cursor.getInt(cursor.getColumnIndex("isHighOn")) > 0;
        preset.isLowOn = cursor.getInt(cursor.getColumnIndex("isLowOn")) > 0;
        preset.isTemp = cursor.getInt(cursor.getColumnIndex("isTemp")) > 0;
        preset.referencedId = cursor.getInt(cursor.getColumnIndex("referencedId"));
        preset.editable = cursor.getInt(cursor.getColumnIndex("editable")) > 0;
        preset.definedTimer = TimerState.ofSeconds(cursor.getInt(cursor.getColumnIndex("definedTime")));
        preset.workingTimer = TimerState.ofSeconds(cursor.getInt(cursor.getColumnIndex("workingTime")));
        // ofSeconds set both fields of the working timer to the stored workingTime, so this call
        // always replaces its remaining time with the defined length; e.g. stored workingTime 30
        // and definedTime 120 give remaining 120.
        preset.workingTimer.setInitialSeconds(preset.definedTimer.remainingSeconds);
        preset.type = TYPES[cursor.getInt(cursor.getColumnIndex("type"))];
        return preset;
    }

    public static Preset loadById(long presetId) {
        Preset preset = null;
        SQLiteDatabase db = DatabaseManager.instance.getReadableDb();
        Cursor cursor = db.rawQuery("SELECT * FROM Preset WHERE pid = \"" + presetId + "\"", null);
        // Returns null when no row has this id.
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            preset = Preset.fromCursor(cursor);
        }
        cursor.close();
        return preset;
    }

    public static ArrayList<Preset> loadByType(PresetType presetType) {
        SQLiteDatabase db = DatabaseManager.instance.getReadableDb();
        Cursor cursor = db.rawQuery("SELECT * FROM Preset WHERE type = " + presetType.ordinal(), null);
        ArrayList<Preset> presets = new ArrayList<>();
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                presets.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return presets;
    }

    public static ArrayList<Preset> loadTemperaturePresets() {
        SQLiteDatabase db = DatabaseManager.instance.getReadableDb();
        // The literal 2 is the UserCustomPresets ordinal; rows flagged isTemp are left out.
        Cursor cursor = db.rawQuery("SELECT * FROM Preset WHERE type = 2 AND isTemp <> 1", null);
        ArrayList<Preset> presets = new ArrayList<>();
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            do {
                presets.add(fromCursor(cursor));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return presets;
    }

    public void copyFrom(Preset base) {
        this.isHighOn = base.isHighOn;
        this.isLowOn = base.isLowOn;
        this.lowValue = base.lowValue;
        this.highValue = base.highValue;
        this.name = base.name;
        // A fresh TimerState rather than base's own, so countdowns on the copy leave the source's
        // timer untouched.
        this.definedTimer = TimerState.ofSeconds(base.definedTimer.remainingSeconds);
        // The working timer object is kept; setInitialSeconds also moves its remaining time to the
        // new length if it is idle and still at its old initial value.
        this.workingTimer.setInitialSeconds(base.definedTimer.remainingSeconds);
        this.editable = true;
        this.isTemp = false;
        this.type = PresetType.UserCustomPresets;
        // Saving first gives the copy its presetId, which must exist before it is written into
        // base.referencedId; on a still-unsaved copy this inserts a new row.
        this.save();
        base.referencedId = this.presetId;
        base.save();
    }

    public void save() {
        SQLiteDatabase db = DatabaseManager.instance.getWritableDb();
        ContentValues values = new ContentValues();
        values.put("highValue", highValue);
        values.put("lowValue", lowValue);
        values.put("definedTime", definedTimer.remainingSeconds);
        values.put("workingTime", workingTimer.remainingSeconds);
        values.put("type", type.ordinal());
        values.put("name", name);
        values.put("referencedId", referencedId);
        values.put("isTemp", isTemp ? 1:0);
        values.put("isHighOn", isHighOn ? 1:0);
        values.put("isLowOn", isLowOn ? 1:0);
        values.put("editable", editable ? 1:0);
        // presetId 0 marks an unsaved preset; insert returns the new row id, which later saves use
        // to update.
        if (presetId == 0) {
            presetId = db.insert("Preset", null, values);
        } else {
            db.update("Preset", values, "pid = ?", new String[] {Long.toString(presetId)});
        }
    }

    public static String getCreateTableSql() {
        return "CREATE TABLE Preset(" +
                "pid integer primary key autoincrement, " +
                "workingTime INTEGER, " +
                "definedTime INTEGER, " +
                "type INTEGER, " +
                "highValue REAL, " +
                "lowValue REAL, " +
                "isHighOn INTEGER, " +
                "isLowOn INTEGER, " +
                "isTemp INTEGER, " +
                "isTimerOn INTEGER, " +
                "editable INTEGER, " +
                "referencedId INTEGER, " +
                "name TEXT);";
    }

    public static void createPresets(Context context, Map<Integer, Double> presets, PresetType presetType) {
        for (Map.Entry<Integer, Double> entry : presets.entrySet()) {
            Preset preset = new Preset();
            // Map keys are string resource ids resolved to text at seeding time, so the stored
            // name is that text, not the id.
            preset.name = context.getResources().getString(entry.getKey());
            preset.highValue = entry.getValue();
            // Seeded USDA and tempura presets start with the high limit on and custom ones with it
            // off; every seeded preset is non-editable and keeps the default low limit, switched
            // off.
            preset.isHighOn = presetType != PresetType.UserCustomPresets;
            preset.editable = false;
            preset.type = presetType;
            preset.save();
        }
    }

    /**
     * Corrects outdated high values of the stored USDA presets,
     * stopping at the first one that already has the right value.
     */
    public static void fixUsdaPresets(Context context) {
        ArrayList<Preset> presets = Preset.loadByType(PresetType.USDATemperature);
        if (presets.size() == 0) {
            return;
        }
        final double high7AndEarlier = 62.7778;
        final double high6AndLater = 71.1111;
        String name6 = context.getResources().getString(R.string.usda_preset_name_6);
        String name5 = context.getResources().getString(R.string.usda_preset_name_5);
        for (Preset preset : presets) {
            // Names are compared with the current resource strings, so a row whose stored name
            // differs matches neither branch and is skipped.
            if (preset.name.equals(name6)) {
                // A name_6 row above 64 gets the lower value, e.g. 71.1111 becomes 62.7778 and is
                // saved, while a stored 62.7778 ends the whole method here.
                if (preset.highValue > 64) {
                    preset.highValue = high7AndEarlier;
                    preset.save();
                } else {
                    return; // assume the rest is correct
                }
            } else if (preset.name.equals(name5)) {
                // A name_5 row below 70 is raised, e.g. 62.7778 becomes 71.1111; a value of 70 or
                // more ends the method.
                if (preset.highValue < 70) {
                    preset.highValue = high6AndLater;
                    preset.save();
                } else {
                    return;
                }
            }
        }
    }
}
