/*
 * Robolectric tests cover the settings screen and TemperatureDisplay. setUp builds a new
 * TemperatureDisplay instance and clears the shared ReminderScheduler, so state left by earlier
 * tests in the same process is not reused. tearDown restores the default Locale and sets the unit
 * back to Celsius. The first test walks the screen: version label, unit switch, language switch
 * with its restart dialog, privacy-policy link, and reset all. The second test checks conversion,
 * ranges and the codes shown for special readings.
 */
package hk.com.obmero.weather.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Locale;

import app.database.DatabaseManager;
import app.database.Sensor;
import app.database.SensorRecord;
import app.database.TemperatureDisplay;
import app.reminder.ReminderScheduler;
import hk.com.obmero.weather.AppHost;
import hk.com.obmero.weather.R;
import hk.com.obmero.weather.StartTest;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    Application app;
    Locale locale;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The default locale is saved because switching the language changes it; tearDown puts it
        // back.
        locale = Locale.getDefault();
        // Statics survive between tests: read this test's preferences.
        TemperatureDisplay.instance = new TemperatureDisplay();
        ReminderScheduler.sharedInstance = null;
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        // Puts the shared instance back to Celsius after tests that switch it to Fahrenheit.
        TemperatureDisplay.instance.unit = TemperatureDisplay.TempUnit.Celsius;
    }

    @Test
    public void settingsAreSavedAndApplied() {
        Sensor sensor = new Sensor(ADDRESS);
        sensor.sensorType = 3;
        sensor.paired = true;
        sensor.save();
        // A raw row is written straight into the record table so that reset all has data to delete
        // for this address.
        ContentValues record = new ContentValues();
        record.put("address", ADDRESS);
        record.put("dateCreated", System.currentTimeMillis());
        DatabaseManager.instance.getWritableDb().insert("record", null, record);
        // The package's version name is set so the version label has a known value to show.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5.1";
        AppHost.startService();
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        assertEquals("2.5.1", ((TextView) activity.findViewById(R.id.app_ver_tv)).getText().toString());

        activity.fahrenheitButton.performClick();
        assertFalse(activity.celsiusButton.isChecked());
        // After the switch, 25 °C shows as 77.0°F, and a new TemperatureDisplay reads Fahrenheit
        // back, so the choice was saved.
        assertEquals("77.0°F", TemperatureDisplay.instance.formatTempWithUnit(25f));
        assertEquals(TemperatureDisplay.TempUnit.Fahrenheit, new TemperatureDisplay().unit);

        activity.langJapButton.performClick();
        assertFalse(activity.langEngButton.isChecked());
        // Choosing Japanese stores "ja" under "language" in the "language_setting" preferences.
        assertEquals("ja", app.getSharedPreferences("language_setting", 0).getString("language", null));
        // The restart dialog is up; its OK ends the process, so it is not pressed here.
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        // A newly built settings screen applies the saved language: its locale is ja, its strings
        // come from the Japanese resources, and the Japanese option is checked.
        SettingActivity next = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("ja", next.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("設定", next.getString(R.string.actionbar_setting));
        assertTrue(next.langJapButton.isChecked());

        ((View) StartTest.withText(root, app.getString(R.string.label_privacy_policy)).getParent()).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.privacy_policy_url), view.getDataString());

        StartTest.withText(root, app.getString(R.string.reset_all_title)).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming reset all deletes the record rows for the address.
        assertEquals(0, SensorRecord.findAllByAddress(ADDRESS).size());
    }

    @Test
    public void unitConversionFormatsAndRanges() {
        TemperatureDisplay display = TemperatureDisplay.instance;
        assertEquals(TemperatureDisplay.TempUnit.Celsius, display.unit);
        // The range is -50 to 300 in Celsius and -58 to 572 in Fahrenheit, since -50 × 9/5 + 32 =
        // -58 and 300 × 9/5 + 32 = 572.
        assertArrayEquals(new int[]{-50, 300}, display.tempRange());
        assertEquals("25.5°C", display.formatTempWithUnit(25.5f));

        display.setUnit(TemperatureDisplay.TempUnit.Fahrenheit);
        assertArrayEquals(new int[]{-58, 572}, display.tempRange());
        assertEquals(77f, display.fromCelsius(25f), 1e-4);
        assertEquals(25f, display.toCelsius(77f), 1e-4);
        // formatTemp prints whole numbers and formatTempDecimal one decimal; -40 is the same in
        // both scales.
        assertEquals("77", display.formatTemp(25));
        assertEquals("-40.0", display.formatTempDecimal(-40f));
        // Special readings are shown as codes, never converted.
        assertEquals(Arrays.asList("--", "HH", "LL", "ERR"), Arrays.asList(display.formatTemp(-999),
                display.formatTemp(224), display.formatTemp(225), display.formatTemp(254)));
        assertEquals("HH°F", display.formatTempWithUnit(224f));
        // Humidity is cut, not rounded: 55.7 shows as "55%".
        assertEquals("55%", display.formatHumidity(55.7f));
        assertEquals("ERR%", display.formatHumidity(254f));
        // The unit is saved and read back by the next start.
        assertEquals(TemperatureDisplay.TempUnit.Fahrenheit, new TemperatureDisplay().unit);
        display.setUnit(TemperatureDisplay.TempUnit.Celsius);
        assertEquals(TemperatureDisplay.TempUnit.Celsius, new TemperatureDisplay().unit);
    }
}
