/*
 * Formats readings for display in the user's chosen unit and offers a few sizing and date helpers.
 * Values are taken as Celsius: fromCelsius and toCelsius convert to and from the chosen unit. The
 * format methods print the codes 224, 225, 254 and -999 as HH, LL, ERR and dashes. The unit lives
 * in the ObmeRo preferences under "temp unit". Because the static instance is built when the class
 * loads, DatabaseManager.instance.context must already be set by then.
 */
package app.database;

import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.Date;

public class TemperatureDisplay {
	public static TemperatureDisplay instance = new TemperatureDisplay();
	
	/**
	 * getCode is the value stored in preferences; any stored code other than Celsius's reads back
	 * as Fahrenheit.
	 */
	public enum TempUnit {
		Fahrenheit {
		@Override public String getSymbol()
		{
			return "\u00B0F";
		}
		@Override public int getCode()
		{
			return 0x1c3;
		}
	},
	Celsius {
		@Override public String getSymbol()
			{
				return "\u00B0C";
			}
			@Override public int getCode()
			{
				return 0x64;
			}
		};
		public abstract String getSymbol();
		public abstract int getCode();
	};


	/**
	 * Opaque ARGB colours, each with alpha byte 0xFF.
	 */
	public static final int[] colors = { 0xFFFF0000, 0xFFA52A2A, 0xFF00FF00, 0xFF0000FF,
			0xFFFF00FF, 0xFF888888 };

	public TempUnit unit = TempUnit.Celsius;

	public static int largeSizeDp = 15;
	public static int mediumSizeDp = 8;
	public static int smallSizeDp = 4;

	public static float dpToPixels(float dp) {
		float px = dp;

		// 160 dpi is Android's baseline density, so on a 320 dpi screen 15 dp becomes 30 px.
		px = (dp * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));

		return px;
	}

	/**
	 * -1 stands for a null Date, and fromMillis maps -1 back to null, so a date 1 ms before the
	 * epoch also returns null.
	 */
	public static long toMillis(Date d) {
		if (d == null)
			return -1;

		return d.getTime();
	}

	public static float sizeForLevel(int level) {
		float sz = 0;

		if (level > 70)
			sz = dpToPixels(15);
		else if (level > 40)
			sz = dpToPixels(8);
		else
			sz = dpToPixels(4);

		return sz;
	}

	public static Date fromMillis(long t) {
		if (t == -1)
			return null;

		Date d = new Date(t);

		return d;
	}

	public TemperatureDisplay() {
		SharedPreferences prefs = DatabaseManager.instance.context
				.getSharedPreferences("ObmeRo", 0);

		// Falls back to Celsius when nothing is stored.
		int code = prefs.getInt("temp unit", TempUnit.Celsius.getCode());

		if (code == TempUnit.Celsius.getCode())
			unit = TempUnit.Celsius;
		else
			unit = TempUnit.Fahrenheit;
	}

	public String unitSymbol() {
		return unit.getSymbol();
	}

	public static boolean isValidReading(float f) {
		if (f == 225 || f == 224 || f == -999)
			return false;

		return true;
	}

	/**
	 * Rounds after converting: 21.6°C in Fahrenheit is 70.88, which prints as 71.
	 */
	public String formatTemp(double t) {
		String s = "";

		if (t == -999)
			s = "--";
		else if (t == 224)
			s = "HH";
		else if (t == 225)
			s = "LL";
		else if (t == 254)
			s = "ERR";
		else
			s = String.format("%d", Math.round(fromCelsius((float) t)));

		return s;
	}
	
	/**
	 * Humidity is never converted and is truncated, so 45.9 prints as 45%.
	 */
	public String formatHumidity(float h)
	{
		String s = "";

		if (h == -999)
			s = "--%";
		else if (h == 224)
			s = "HH%";
		else if (h == 225)
			s = "LL%";
		else if (h == 254)
			s = "ERR%";
		else
			s = String.format("%d%%", (int)h);

		return s;
	}

	/**
	 * Unlike formatTemp, it neither converts nor rounds, so 21.6 prints as 21.
	 */
	public String formatTempInt(float t) {
		String s = "";

		if (t == -999)
			s = "--";
		else if (t == 224)
			s = "HH";
		else if (t == 225)
			s = "LL";
		else if (t == 254)
			s = "ERR";
		else
			s = String.format("%d", (int)t);

		return s;
	}

	public String formatTempDecimal(float t) {
		String s = "";

		if (t == -999)
			s = "--";
		else if (t == 224)
			s = "HH";
		else if (t == 225)
			s = "LL";
		else if (t == 254)
			s = "ERR";
		else
			s = String.format("%.01f", fromCelsius(t));

		return s;
	}

	public String emptyWithUnit() {
		String s = "";

		s = String.format("--%s", unitSymbol());

		return s;
	}

	/**
	 * The codes reuse formatTempDecimal's labels with the unit appended, so 224 prints as HH°C,
	 * for example.
	 */
	public String formatTempWithUnit(float t) {
		String s = "";

		if (t == -999)
			s = emptyWithUnit();
		else if (t == 224 || t == 225 || t == 254)
			s = String.format("%s%s", formatTempDecimal(t), unitSymbol());
		else
			s = String.format("%.01f%s", fromCelsius(t), unitSymbol());

		return s;
	}

	public float toCelsius(float t) {

		if (unit == TempUnit.Fahrenheit) {
			float c = (t - 32f) * 5 / 9f;

			t = c;
		}

		return t;
	}

	/**
	 * Shows -50 to 300°C in the current unit, truncated; in Fahrenheit that is -58 to 572.
	 */
	public int[] tempRange() {
		int[] range = new int[2];

		range[0] = (int) fromCelsius(-50);
		range[1] = (int) fromCelsius(300);

		return range;
	}

	public float fromCelsius(float c) {
		float t = c;

		if (unit == TempUnit.Fahrenheit) {
			float f = (c * 9 / 5f) + 32;

			t = f;
		}

		return t;
	}

	/**
	 * The field changes first, so the new unit takes effect even if the synchronous commit fails.
	 */
	public void setUnit(TempUnit u) {
		unit = u;

		SharedPreferences prefs = DatabaseManager.instance.context
				.getSharedPreferences("ObmeRo", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("temp unit", unit.getCode());
		editor.commit();
	}
}
