/*
 * Builds the header line of a day-record or hour-record export and gives the file path that export
 * goes to. buildExportText joins column titles taken from string resources and fills in the
 * current temperature unit symbol. getExportFilePath is static and uses only the context it is
 * given, not the instance's.
 */
package app.export;

import android.content.Context;

import app.database.TemperatureDisplay;

import hk.com.obmero.weather.R;

import java.io.File;

public class ExportTextBuilder
{
    public Context context;

    public ExportTextBuilder(Context context)
    {
        this.context = context;
    }

    public static String getExportFilePath(Context context, boolean dayRecord)
    {
        File fileDir = context.getExternalFilesDir(null);
        if (fileDir == null)
        {
            // if external file dir is not available, use internal
            fileDir = context.getFilesDir();
        }
        String fileName = context.getString(dayRecord ? R.string.export_day_record_file_name : R.string.export_hour_record_file_name);
        // The file name comes from resources, so the day and hour exports land in the same
        // directory under different names.
        return fileDir.getAbsolutePath() + "/" + fileName;
    }

    /**
     * Build an export text
     *
     * @param bitMask bit mask of the columns to put in export text  2 : humidity
     *                                                               4 : temperature 2
     *                temperature 1 is always included
     * @param dayRecord demand day or hour records
     * @return export text
     */
    public final String buildExportText(int bitMask, boolean dayRecord)
    {
        // The unit is read once from the shared TemperatureDisplay, so every column title in one
        // header shows the same symbol.
        String unit = TemperatureDisplay.instance.unitSymbol();
        // Titles are joined with no separator, so any delimiters or line ends must already be in
        // the resource strings.
        String exportText = "";

        if (dayRecord)
        {
            exportText += context.getString(R.string.export_day_record_date_title);
            // Each day title template gets its argument twice, while each hour template gets it
            // once.
            exportText += String.format(context.getString(R.string.export_day_record_temp1_title), unit, unit);

            // A column is added when its bit is set, and bit 0 is never checked. For example, a
            // mask of 6 adds both humidity and temperature 2, and a mask of 1 adds neither.
            if (0 < (bitMask & 0x2))
                exportText += String.format(context.getString(R.string.export_day_record_humidity_title), "%", "%");

            if (0 < (bitMask & 0x4))
                exportText += String.format(context.getString(R.string.export_day_record_temp2_title), unit, unit);
        }
        else
        {
            exportText += context.getString(R.string.export_hour_record_date_title);
            exportText += String.format(context.getString(R.string.export_hour_record_temp1_title), unit);

            if (0 < (bitMask & 0x2))
                exportText += String.format(context.getString(R.string.export_hour_record_humidity_title), "%");

            if (0 < (bitMask & 0x4))
                exportText += String.format(context.getString(R.string.export_hour_record_temp2_title), unit);
        }

        return exportText;
    }
}
