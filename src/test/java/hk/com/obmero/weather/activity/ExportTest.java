/*
 * Robolectric tests of ExportActivity. Each test pairs a sensor, accepts the records of
 * HistoryViewsTest.download() into the history screen, and follows its CSV or PDF button into the
 * export screen. The static helpers then grant storage permissions, pick dates in the
 * DatePickerFragment dialogs and press the send control. Results are checked on disk (CSV lines,
 * PDF page text and image resources) and in the chooser intent the activity starts. Tests call
 * openExport first, grant before send when files are expected, and pick before send when a range
 * matters.
 */
package hk.com.obmero.weather.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import app.database.TemperatureDisplay;
import app.export.ExportTextBuilder;
import app.export.GraphPdfExporter;
import app.graph.DatePickerFragment;
import hk.com.obmero.weather.AppHost;
import hk.com.obmero.weather.R;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static hk.com.obmero.weather.activity.HistoryViewsTest.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /** FileProvider keeps each authority's roots in a static map, which outlives a test's files dir. */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // getDeclaredField throws NoSuchFieldException when FileProvider has no field of this
        // name, and that would fail every test at setup.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Passed to grantPermissions and to onRequestPermissionsResult in the same order as the two
     * PERMISSION_GRANTED entries of the results array.
     */
    static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** A paired sensor with the records of HistoryViewsTest.download() accepted, then the export screen from its button. */
    static ExportActivity openExport(int type, boolean graphMode) {
        HistoryViewsTest.pair(type);
        AppHost.startService();
        HistoryActivity history = HistoryViewsTest.openHistory();
        HistoryViewsTest.accept(history, HistoryViewsTest.download());
        // In graph mode the graph view is selected before the PDF button is pressed; otherwise the
        // CSV button is pressed. Either way, the intent the history screen started is replayed
        // into a fresh ExportActivity.
        if (graphMode) {
            history.graphButton.performClick();
            history.pdfButton.performClick();
        } else {
            history.csvButton.performClick();
        }
        Intent intent = shadowOf(history).getNextStartedActivity();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper, so callers get a screen with no
        // pending tasks.
        ShadowLooper.idleMainLooper();
        return export;
    }

    static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    static void send(ExportActivity export) {
        // The send control is found by position, as the third child of the content root, not by
        // id. Reordering the root's children would make this click press a different control.
        ViewGroup root = (ViewGroup) ((ViewGroup) export.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(2).performClick();
        // The 200 ms idle lets delayed main-thread tasks started by the click run before the
        // caller asserts.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    /**
     * Opens the picker through its button, finds the DatePickerFragment by tag and sets year,
     * month and day from the date. Calendar's 0-based month is what updateDate takes. Idling after
     * each click lets the dialog appear and its callback run.
     */
    static void pick(ExportActivity export, View button, String tag, Date date) {
        button.performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog dialog = (DatePickerDialog) ((DatePickerFragment) export.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String latestMessage() {
        // Assumes the most recent dialog is an AlertDialog and returns its message text.
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void textExportWritesDayAndHourFilesAndSharesThem() throws Exception {
        ExportActivity export = openExport(3, false);
        File dayFile = new File(ExportTextBuilder.getExportFilePath(export, true));
        File hourFile = new File(ExportTextBuilder.getExportFilePath(export, false));

        // without the storage permission the app asks for it (code 2) and writes nothing
        send(export);
        assertEquals(2, shadowOf(export).getLastRequestedPermission().requestCode);
        assertFalse(dayFile.exists());
        grant();
        // Replays the answer to request code 2 with both permissions granted; the activity then
        // writes and shares both files.
        export.onRequestPermissionsResult(2, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        // Expected cells are formatted through TemperatureDisplay.instance rather than written as
        // literals, so they follow its current formatting.
        TemperatureDisplay td = TemperatureDisplay.instance;
        List<String> days = lines(dayFile);
        assertEquals("Date,Max temp (°C),Min temp (°C),Max humidity (%),Min humidity (%)", days.get(0));
        // A header and two day rows. Row 1 is the date of day(2, 0), with max 25, min 15 and both
        // humidity values 50.
        assertEquals(3, days.size());
        assertEquals(new SimpleDateFormat("yyyy/MM/dd").format(day(2, 0)) + "," + td.formatTempDecimal(25) + "," + td.formatTempDecimal(15)
                + "," + td.formatTempInt(50) + "," + td.formatTempInt(50), days.get(1));
        List<String> hours = lines(hourFile);
        assertEquals("Date time,Temp (°C),Humidity (%)", hours.get(0));
        // A header and four hour rows. The last row is day(1, 11), with 32 degrees and 50 %
        // humidity.
        assertEquals(5, hours.size());
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(day(1, 11)) + "," + td.formatTempDecimal(32) + "," + td.formatTempInt(50), hours.get(4));

        // The share goes through a chooser that wraps an ACTION_SEND_MULTIPLE intent. Its
        // EXTRA_STREAM holds both files as content URIs of the app's FileProvider authority, with
        // the day file first.
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("hk.com.obmero.weather.generic.file.provider", uri.getAuthority());
        }
        assertTrue(uris.get(0).getPath().endsWith("day_records.csv"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pdfExportWritesReportWithTitleAndGraph() throws Exception {
        ExportActivity export = openExport(3, true);
        grant();
        send(export);

        File pdf = new File(GraphPdfExporter.getGraphReportFilePath(export));
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        assertEquals(1, reader.getNumberOfPages());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        // Passing the extracted text as the assertion message shows it if the start-date line is
        // missing.
        assertTrue(text, text.contains("From : " + new SimpleDateFormat("yyyy/MM/dd").format(day(2, 0))));
        PdfDictionary xObjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // The first XObject entry is resolved through getPdfObject and must be an image: the
        // rendered graph.
        PdfDictionary image = (PdfDictionary) PdfReader.getPdfObject(xObjects.get(xObjects.getKeys().iterator().next()));
        assertEquals(PdfName.IMAGE, image.get(PdfName.SUBTYPE));

        Intent share = shadowOf(export).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("graph_report.pdf"));
        // the preview keeps the export's range after the capture
        assertEquals(day(2, 0).getTime() + 1, export.chartFragment.chartModel.g(), 0);

        // picks add no chart views or inset; each Send draws the picked range
        ViewGroup charts = export.chartFragment.graphContainer;
        // The container's child count and x[2] are taken before picking and compared after two
        // picks.
        int views = charts.getChildCount();
        int inset = export.chartFragment.chartModel.x[2];
        // Two picks in a row, a later start and then an earlier one, check that repeated picks
        // leave both snapshots unchanged.
        pick(export, export.fromDateButton, "datePickerFrom", day(3, 0));
        pick(export, export.fromDateButton, "datePickerFrom", day(1, 0));
        assertEquals(views, charts.getChildCount());
        assertEquals(inset, export.chartFragment.chartModel.x[2]);
        // Sending twice checks that g() matches day(1, 0)'s time plus one after each capture, not
        // only after the first.
        for (int i = 0; i < 2; i++) {
            send(export);
            assertEquals(day(1, 0).getTime() + 1, export.chartFragment.chartModel.g(), 0);
        }
    }

    @Test
    public void rangeChecksAndAxisFormat() {
        ExportActivity export = openExport(3, false);
        grant();

        // Setting only the end date to day(5, 0), with the default start, is refused with
        // wrong_range_message before any file is written.
        pick(export, export.toDateButton, "datePickerTo", day(5, 0));
        send(export);
        assertEquals(export.getString(R.string.wrong_range_message), latestMessage());

        // A start of day(20, 0) and an end of day(10, 0) pass the range check. Because none of the
        // downloaded records fall inside, no_data_message is shown and no share intent is started.
        pick(export, export.fromDateButton, "datePickerFrom", day(20, 0));
        pick(export, export.toDateButton, "datePickerTo", day(10, 0));
        send(export);
        assertEquals(export.getString(R.string.no_data_message), latestMessage());
        assertNull(shadowOf(export).getNextStartedActivity());

        // the preview's time labels follow the picked range
        pick(export, export.fromDateButton, "datePickerFrom", day(120, 0));
        // A start of day(120, 0) gives the month-only label pattern; day(800, 0) adds the year.
        assertEquals("MMM", export.chartFragment.chartBuilder.chart.j);
        pick(export, export.fromDateButton, "datePickerFrom", day(800, 0));
        assertEquals("MMM / yyyy", export.chartFragment.chartBuilder.chart.j);
    }

    @Test
    public void textColumnsFollowTheSensorType() throws Exception {
        // Sensor type 7 adds a second temperature: two more day columns (seven cells per row) and
        // one more hour column.
        ExportActivity export = openExport(7, false);
        grant();
        send(export);

        List<String> days = lines(new File(ExportTextBuilder.getExportFilePath(export, true)));
        assertEquals("Date,Max temp (°C),Min temp (°C),Max humidity (%),Min humidity (%),Max temp 2 (°C),Min temp 2 (°C)", days.get(0));
        // The second data row must hold all seven cells, not just the header.
        assertEquals(7, days.get(2).split(",").length);
        List<String> hours = lines(new File(ExportTextBuilder.getExportFilePath(export, false)));
        assertEquals("Date time,Temp (°C),Humidity (%),Temp 2 (°C)", hours.get(0));
    }
}
