package util.codec;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.database.SensorData;

import java.util.Calendar;

/**
 * Conversions between the sensor's bytes and app values, day boundaries and a permission check.
 */
public class ByteCodec {

    /**
     * A new Calendar at 00:00:00.000 of the same day; the argument is left as it is.
     */
    public static Calendar startOfDay(Calendar calendar) {
        return atTime(calendar, 0, 0, 0, 0);
    }

    /**
     * A new Calendar at 23:59:59.999 of the same day; the argument is left as it is.
     */
    public static Calendar endOfDay(Calendar calendar) {
        return atTime(calendar, 23, 59, 59, 999);
    }

    public static Calendar atTime(Calendar calendar, int hour, int minute, int second, int millisecond) {
        Calendar result = (Calendar) calendar.clone();
        result.set(Calendar.HOUR_OF_DAY, hour);
        result.set(Calendar.MINUTE, minute);
        result.set(Calendar.SECOND, second);
        result.set(Calendar.MILLISECOND, millisecond);
        return result;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Two decimal digits in one byte (BCD): 47 gives 0x47.
     */
    public static byte encodeNumber(int number) {
        return (byte) (((number / 10) << 4) | (number % 10));
    }

    /**
     * The inverse of encodeNumber: 0x47 gives 47.
     */
    public static int decodeNumber(byte b) {
        return ((b & 0xf0) >> 4) * 10 + (b & 0x0f);
    }

    /**
     * Two bytes as SensorData.decodeReading reads them: 224, 225 and 254 for HH, LL and ERR, and
     * -999 for an invalid reading.
     */
    public static float decodeTemperature(byte[] bytes) {
        return new SensorData().decodeReading(new Byte[]{bytes[0], bytes[1]});
    }

    /**
     * One byte as SensorData.decodeByte reads it.
     */
    public static float decodeHumidity(byte b) {
        return new SensorData().decodeByte(b);
    }

    /**
     * YY MM DD hh mm ss, each an encodeNumber byte, as SetTimeTask writes them.
     */
    public static Calendar decodeTime(byte[] bytes) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(
                decodeNumber(bytes[0]) + 2000,
                decodeNumber(bytes[1]) - 1,
                decodeNumber(bytes[2]),
                decodeNumber(bytes[3]),
                decodeNumber(bytes[4]),
                decodeNumber(bytes[5]));
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
