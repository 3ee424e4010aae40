/*
 * Lets the user pick a date range for one sensor, previews its chart and shares that range's
 * records as a PDF of the chart or as text files. onCreate reads the sensor address and export
 * type from the intent, sets both dates to today and installs the chart fragment. onServiceReady
 * widens the range to the first and last stored records and redraws. Each date pick updates its
 * field and button label and calls updateGraph, which swaps a new ChartBuilder into the shared
 * fragment. sendClicked checks storage permission before exportData, whose delayed task writes the
 * files and hands them to shareFiles for a send chooser.
 */
package hk.com.obmero.weather.activity;

import util.codec.ByteCodec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import permissions.dispatcher.PermissionUtils;

import com.lowagie.text.DocumentException;

import app.ui.handler.BaseServiceActivity;
import app.ui.handler.StoragePermissions;
import app.graph.ChartBuilder;
import app.graph.DatePickerFragment;
import app.graph.WeatherGraphFragment;
import app.export.ExportTextBuilder;
import app.export.GraphPdfExporter;
import app.database.Sensor;
import app.database.SensorRecord;
import app.database.TemperatureDisplay;

import hk.com.obmero.weather.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ExportActivity extends BaseServiceActivity {
    public Button fromDateButton;
    /**
     * Label text in the pattern of the ddMMyyyy string resource, reset each time fromDate is set.
     */
    public String fromDateText;
    /**
     * Start of the range by calendar day; exportData and updateGraph pass it through
     * ByteCodec.startOfDay, so only its date part is used.
     */
    public Calendar fromDate;

    public Button toDateButton;
    public String toDateText;
    public Calendar toDate;
    public Sensor station;
    public String address;
    /**
     * Compared with "PDF" in exportData; any other value takes the text-file path.
     */
    public String exportType;

    /**
     * Fragment whose containers, chart inputs and current ChartBuilder are read and replaced by
     * updateGraph and by the PDF export.
     */
    public WeatherGraphFragment chartFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        // Sensor address from the launching intent; it keys every record lookup, the chart
        // fragment and the sensor lookups.
        address = getIntent().getStringExtra("address");
        // The stored sensor serves an export started before the service is ready.
        station = Sensor.findByAddress(address);
        exportType = getIntent().getStringExtra("EXPORT_TYPE");
        fromDateButton = (Button) this.findViewById(R.id.export_date_from_btn);
        toDateButton = (Button) this.findViewById(R.id.export_date_to_btn);
        DateFormat format = new SimpleDateFormat(getString(R.string.ddMMyyyy));

        Calendar calendar = Calendar.getInstance();
        // Both range ends start at today and share this one Calendar object until onServiceReady
        // or a picker assigns a new one.
        fromDate = toDate = calendar;
        fromDateText = format.format(fromDate.getTime());
        toDateText = format.format(toDate.getTime());
        // Each date label ends with two spaces, here and at every later update.
        fromDateButton.setText(fromDateText + "  ");
        toDateButton.setText(toDateText + "  ");
        // The fragment fills fragment_frame with a fade; updateGraph later rebuilds its chart
        // without replacing the fragment itself.
        chartFragment = WeatherGraphFragment.newInstance(address);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fragment_frame, chartFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    @Override
    public void onServiceReady() {
        // The service's own sensor replaces the stored one read in onCreate.
        station = service.getSensor(address);
        final ArrayList<SensorRecord> sensorRecords = SensorRecord.findAllByAddress(address);
        // With no records the range stays at today and the chart is not redrawn here.
        if (sensorRecords.size() != 0) {
            Calendar from = Calendar.getInstance();
            // The first record's date becomes the start and the last record's date the end; with a
            // single record both come from the same date.
            from.setTime(sensorRecords.get(0).dateCreated);
            fromDate = from;
            Calendar to = Calendar.getInstance();
            to.setTime(sensorRecords.get(sensorRecords.size() - 1).dateCreated);
            toDate = to;

            DateFormat format = new SimpleDateFormat(getString(R.string.ddMMyyyy));
            fromDateText = format.format(fromDate.getTime());
            toDateText = format.format(toDate.getTime());

            fromDateButton.setText(fromDateText + "  ");
            toDateButton.setText(toDateText + "  ");

            // Rebuilds the chart for the range just taken from the records.
            updateGraph();
        }
    }

    /**
     * Rebuilds the chart for the current range and replaces the fragment's ChartBuilder. Chart
     * settings, series set, plots and records are read from the fragment at call time.
     */
    public void updateGraph() {
        final Calendar from, to;
        // Widens the chosen days to whole days, so the chart spans the first through the last
        // picked day.
        from = ByteCodec.startOfDay(fromDate);
        to = ByteCodec.endOfDay(toDate);
        WeatherGraphFragment fragment = this.chartFragment;
        // The previous builder's range, look, inset and view are taken back first, so the preview
        // and each PDF show the picked range and picks do not pile up views or inset.
        ChartBuilder chartBuilder = fragment.chartBuilder;
        // On the first call there is no builder yet, so only the new one is made.
        if (chartBuilder != null) {
            i.a.g.c_2 renderer = chartBuilder.chartConfig;
            renderer.g = false;
            renderer.v(chartBuilder.minValue, 0);
            renderer.u(chartBuilder.maxValue, 0);
            renderer.n = false;
            renderer.p = false;
            renderer.j0 = Color.WHITE;
            renderer.k = false;
            // Takes back the 30 that the builder added to element 2.
            renderer.x[2] -= 30;
            renderer.W = Color.argb(255, 0, 0, 0);
            chartBuilder.chartContainer.removeView(chartBuilder.chartView);
        }
        Date fromTime = from.getTime();
        Date toTime = to.getTime();
        // the chart starts one millisecond after the start of the first day
        Calendar start = Calendar.getInstance();
        start.setTime(fromTime);
        // For example, a start of 00:00:00.000 on the first day becomes 00:00:00.001 on that same
        // day.
        start.add(Calendar.MILLISECOND, 1);
        Date startTime = start.getTime();
        // The new builder replaces the old one on the fragment, where the PDF export later reads
        // it back.
        fragment.chartBuilder = new ChartBuilder(fragment.getActivity(), fragment.graphOuterContainer, fragment.graphContainer, startTime, toTime,
                fragment.chartModel, fragment.chartSeriesSet, fragment.indicators, fragment.dailyPoints,
                fragment.hourlyPoints);
    }

    @Override
    public void setupActionBar() {
        // Hides the bar while its custom view is swapped in, then shows it again at the end.
        super.getActionBar().hide();
        getActionBar().setDisplayShowHomeEnabled(false); // Disable the default and enable our custom view
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.custom_actionbar);
        ((ImageView) this.findViewById(R.id.actionbar_right_but)).setVisibility(View.GONE);
        ((ImageView) this.findViewById(R.id.actionbar_right_but2)).setVisibility(View.GONE);
        ((TextView) this.findViewById(R.id.actionbar_title)).setText(getResources().getString(R.string.export_actionbar_title));
        this.findViewById(R.id.actionbar_placeholder).setVisibility(View.VISIBLE);

        super.getActionBar().show();
    }

    public void showFromDate(View v) {
        // The picker opens on the current start. A choice updates the field, its label and the
        // chart. The end date is not compared here, so a start after the end is only caught by
        // exportData.
        DatePickerFragment newFragment = new DatePickerFragment(fromDate, new DatePickerFragment.OnDateChosenListener() {
            @Override
            public void onDateChosen(Calendar date) {
                fromDate = date;

                DateFormat format = new SimpleDateFormat(getString(R.string.ddMMyyyy));
                fromDateText = format.format(fromDate.getTime());

                // set through button on UI
                fromDateButton.setText(fromDateText + "  ");
                updateGraph();
            }
        });
        newFragment.show(getSupportFragmentManager(), "datePickerFrom");
    }

    public void showToDate(View v) {
        // Mirrors showFromDate for the end of the range, under its own fragment tag.
        DatePickerFragment newFragment = new DatePickerFragment(toDate, new DatePickerFragment.OnDateChosenListener() {
            @Override
            public void onDateChosen(Calendar date) {
                toDate = date;

                DateFormat format = new SimpleDateFormat(getString(R.string.ddMMyyyy));
                toDateText = format.format(toDate.getTime());

                // set through button on UI
                toDateButton.setText(toDateText + "  ");
                updateGraph();
            }
        });
        newFragment.show(getSupportFragmentManager(), "datePickerTo");
    }

    public void exportData() {
        // Compares whole days. With a start of 5 March and an end of 4 March, the end of 4 March
        // falls before the start of 5 March and the warning is shown; equal days pass.
        final Calendar from = ByteCodec.startOfDay(fromDate);
        final Calendar to = ByteCodec.endOfDay(toDate);
        if (to.before(from)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning_title)
                    .setMessage(R.string.wrong_range_message)
                    .setPositiveButton(R.string.alert_confirm, null)
                    .show();
            return;
        }

        // Daily and hourly records are fetched once here and captured by the delayed task, which
        // writes one file for each non-empty list.
        final ArrayList<SensorRecord> dailySensorRecords = SensorRecord.findDailyInRange(address, from.getTime(), to.getTime());
        final ArrayList<SensorRecord> hourlySensorRecords = SensorRecord.findHourlyInRange(address, from.getTime(), to.getTime());
        // The export stops only when both lists are empty; a single empty list just drops its own
        // file.
        if (dailySensorRecords.size() == 0 && hourlySensorRecords.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.warning_title)
                    .setMessage(R.string.no_data_message)
                    .setPositiveButton(R.string.alert_confirm, null)
                    .show();
            return;
        }

        // The dialog cannot be cancelled by the user; the delayed task dismisses it at its end, or
        // before returning after a write failure.
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Exporting");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // The work runs 100 ms later on this thread's looper, so the dialog has a chance to show
        // first; the export itself still runs on the main thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only the exact string PDF selects the chart export.
                if (exportType.equals("PDF")) {
                    WeatherGraphFragment fragment = chartFragment;
                    // The slider is taken out so the captured image holds only the chart, and it
                    // is put back once the bitmap is made.
                    fragment.graphOuterContainer.removeView(fragment.sliderView);
                    ChartBuilder chartBuilder = fragment.chartBuilder;
                    Bitmap bitmap;
                    // Without a chart view the bitmap stays null and is still passed to the PDF
                    // exporter.
                    if (chartBuilder.chartView == null) {
                        Log.e("GraphBitmapGenerator", "no data available");
                        bitmap = null;
                    } else {
                        chartBuilder.topContainer.setDrawingCacheEnabled(true);
                        chartBuilder.topContainer.buildDrawingCache(true);
                        chartBuilder.topContainer.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                        // The cache is copied into a new bitmap before the cache is turned off,
                        // since turning it off frees the cached image.
                        bitmap = Bitmap.createBitmap(chartBuilder.topContainer.getDrawingCache());
                        chartBuilder.topContainer.setDrawingCacheEnabled(false);
                    }
                    fragment.graphOuterContainer.addView(fragment.sliderView);
                    GraphPdfExporter pdfExporter = new GraphPdfExporter(ExportActivity.this);
                    try {
                        // The PDF goes to the path from getGraphReportFilePath, which the next
                        // line reads back to attach the file.
                        pdfExporter.exportGraph(bitmap, from.getTime(), to.getTime());
                        File pdfFile = new File(GraphPdfExporter.getGraphReportFilePath(ExportActivity.this));
                        List<File> attachments = new ArrayList<>();
                        attachments.add(pdfFile);
                        shareFiles(ExportActivity.this, attachments);
                    } catch (IOException e) {
                        Toast.makeText(ExportActivity.this, "IO Exception", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    } catch (DocumentException e) {
                        Toast.makeText(ExportActivity.this, "Error when writing to document", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } else {
                    ExportTextBuilder builder = new ExportTextBuilder(ExportActivity.this);
                    // The sensorType bits pick the extra columns: value 2 adds humidity and value
                    // 4 adds a second temperature.
                    int sensorType = station.sensorType;
                    if (dailySensorRecords.size() != 0) {
                        File output = new File(ExportTextBuilder.getExportFilePath(builder.context, true));
                        // The stream is closed on every path, failures included.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(output)) {
                            String exportText = builder.buildExportText(sensorType, true);
                            exportText += "\n";
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                            TemperatureDisplay tempDisplay = TemperatureDisplay.instance;
                            // Example with sensorType 6: each row holds the date, max and min
                            // temperature, max and min humidity, and max and min second
                            // temperature, seven comma-separated fields. With neither bit set
                            // there are three.
                            for (int i = 0; i < dailySensorRecords.size(); i++) {
                                SensorRecord data = dailySensorRecords.get(i);
                                String line = "";

                                line += simpleDateFormat.format(data.dateCreated) + ",";
                                line += String.format("%s,%s", tempDisplay.formatTempDecimal(data.maxTemp), tempDisplay.formatTempDecimal(data.minTemp));
                                if ((sensorType & 2) > 0) {
                                    line += String.format(",%s,%s", tempDisplay.formatTempInt(data.maxHumidity), tempDisplay.formatTempInt(data.minHumidity));
                                }
                                if ((sensorType & 4) > 0) {
                                    line += String.format(",%s,%s", tempDisplay.formatTempDecimal(data.maxTemp2), tempDisplay.formatTempDecimal(data.minTemp2));
                                }

                                // Rows are joined by newlines with none after the last, so three
                                // records give the header line plus three rows and no trailing
                                // newline.
                                if (i < dailySensorRecords.size() - 1) {
                                    line += "\n";
                                }
                                exportText += line;
                            }
                            // getBytes encodes with the platform's default charset.
                            fileOutputStream.write(exportText.getBytes());
                        } catch (IOException e) {
                            // A file that could not be written is not sent.
                            Toast.makeText(ExportActivity.this, "IO Exception", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            progressDialog.dismiss();
                            return;
                        }
                    }

                    if (hourlySensorRecords.size() != 0) {
                        // Hourly file: same layout as the daily one, but with one current value
                        // per column and minutes in the date, so sensorType 6 gives four fields
                        // per row.
                        File output = new File(ExportTextBuilder.getExportFilePath(builder.context, false));
                        // The stream is closed on every path, failures included.
                        try (FileOutputStream fileOutputStream = new FileOutputStream(output)) {
                            String exportText = builder.buildExportText(sensorType, false);
                            exportText += "\n";
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                            TemperatureDisplay tempDisplay = TemperatureDisplay.instance;
                            for (int i = 0; i < hourlySensorRecords.size(); i++) {
                                SensorRecord data = hourlySensorRecords.get(i);
                                String line = "";

                                line += simpleDateFormat.format(data.dateCreated) + ",";
                                line += String.format("%s", tempDisplay.formatTempDecimal(data.currentTemp));
                                if ((sensorType & 2) > 0) {
                                    line += String.format(",%s", tempDisplay.formatTempInt(data.currentHumidity));
                                }
                                if ((sensorType & 4) > 0) {
                                    line += String.format(",%s", tempDisplay.formatTempDecimal(data.currentTemp2));
                                }

                                if (i < hourlySensorRecords.size() - 1) {
                                    line += "\n";
                                }
                                exportText += line;
                            }
                            fileOutputStream.write(exportText.getBytes());
                        } catch (IOException e) {
                            // A file that could not be written is not sent.
                            Toast.makeText(ExportActivity.this, "IO Exception", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                            progressDialog.dismiss();
                            return;
                        }
                    }

                    // Attachments reuse the paths the files were written to, daily first and only
                    // for non-empty lists, so the list holds one or two files.
                    List<File> attachments = new ArrayList<>();
                    if (dailySensorRecords.size() > 0) {
                        attachments.add(new File(ExportTextBuilder.getExportFilePath(ExportActivity.this, true)));
                    }

                    if (hourlySensorRecords.size() > 0) {
                        attachments.add(new File(ExportTextBuilder.getExportFilePath(ExportActivity.this, false)));
                    }

                    shareFiles(ExportActivity.this, attachments);
                }

                // Reached after both branches, and after the PDF branch's caught errors.
                progressDialog.dismiss();
            }
        }, 100);
    }

    /**
     * Builds one send intent carrying every file, a subject and a body naming the sensor's alias,
     * and opens a chooser; activity.station must be set.
     */
    public static void shareFiles(ExportActivity activity, List<File> attachments) {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, String.format(activity.getString(R.string.email_default_content), activity.station.alias));

        ArrayList<Uri> fileUris = new ArrayList<>();
        for (File file : attachments) {
            Uri contentUri;
            // Up to Android 6.0 a file URI is sent. Later versions need a content URI from
            // FileProvider, because file URIs passed to other apps throw there.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                contentUri = Uri.fromFile(file);
            } else {
                // The authority is the package name plus .generic.file.provider and must match a
                // FileProvider declared for the app.
                contentUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".generic.file.provider", file);
            }
            fileUris.add(contentUri);
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        // Lets the receiving app read the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.email_default_subject));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.email_chooser_title)));
    }

    public void sendClicked(View view) {
        // Exports at once when the storage permissions are held. Otherwise it either explains
        // first or asks with request code 2, which onRequestPermissionsResult matches.
        if (PermissionUtils.hasSelfPermissions(this, StoragePermissions.storagePermissions)) {
            exportData();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(this, StoragePermissions.storagePermissions)) {
                final StoragePermissions.StoragePermissionCallback callback = new StoragePermissions.StoragePermissionCallback(this, null);
                new AlertDialog.Builder(this).setMessage(R.string.permission_storage_rationale)
                        .setPositiveButton(R.string.allow, (dialogInterface, i) -> callback.proceed())
                        .setNegativeButton(R.string.deny, (dialogInterface, i) -> callback.cancel()).show();
            } else {
                ActivityCompat.requestPermissions(this, StoragePermissions.storagePermissions, 2);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 2, the one sendClicked uses, is handled here; a grant runs the export the
        // click asked for.
        if (requestCode == 2) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                exportData();
            } else {
                // After a denial, no rationale being due means the system will not ask again, so
                // the never-ask dialog is shown; otherwise only a short toast appears.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(this, StoragePermissions.storagePermissions)) {
                    new AlertDialog.Builder(this).setMessage(R.string.permission_storage_neverask).setPositiveButton(R.string.alert_confirm, null).show();
                } else {
                    Toast.makeText(this, R.string.permission_denied_warning, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
