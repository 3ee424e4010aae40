/*
 * Draws stored sensor readings as a two-axis time chart for one sensor address. onCreate
 * configures the chart object and attaches a listener that switches the time-axis date format as
 * the visible range changes. It then loads the daily and hourly records for the address passed in
 * the intent. onServiceReady rebuilds every series from the address's PlotHistory entries: each
 * entry picks hourly or daily records and one field per record. Axis index 0 or 1 then gets five
 * rounded labels and a padded range, and the time window is set from the newest record before
 * chartView.a() is called.
 */
package hk.com.obmero.weather.activity;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import app.database.PlotHistory;
import app.database.Sensor;
import app.database.SensorRecord;
import app.ui.handler.BaseServiceActivity;

import hk.com.obmero.weather.R;

import i.a.a_2;
import i.a.e.g_2;
import i.a.f.d_2;
import i.a.h.e_2;
import i.a.h.f_2;

import java.util.ArrayList;

public class GraphActivity extends BaseServiceActivity {

    /**
     * Filled in onCreate by SensorRecord.findDaily and findHourly. onServiceReady reads whichever
     * list a PlotHistory entry's plotType selects, with 100 picking hourlyRecords.
     */
    public ArrayList<SensorRecord> dailyRecords = new ArrayList<SensorRecord>();
    public ArrayList<SensorRecord> hourlyRecords = new ArrayList<SensorRecord>();

    public Sensor sensor;
    public g_2 formatter;
    public i.a.f.c_2 series;
    public i.a.g.c_2 chart;
    public a_2 chartView;

    public String address;

    /**
     * Relies on address, series, chart and chartView, which onCreate sets. series.a and chart.u
     * are emptied first, and the loop then inserts into both at the same seriesCount, so the n-th
     * series stays paired with the n-th renderer and each call starts from a fresh set.
     */
    @Override
    public void onServiceReady() {
        sensor = service.getSensor(address);

        // remove all series
        synchronized (series) {
            series.a.clear();
        }
        chart.u.clear();

        // With both record lists empty nothing is rebuilt, and chartView.a() runs on the
        // just-cleared series.
        if (dailyRecords.size() != 0 || hourlyRecords.size() != 0) {
            double minTime = Double.MAX_VALUE;
            double maxTime = Double.MIN_VALUE;
            // Index 0 collects the extremes of series built from dataType 10, and index 1 collects
            // those of every other dataType; these feed the labels and padding of the matching
            // axis index.
            double[] maxValues = { -Double.MAX_VALUE, -Double.MAX_VALUE }; // temp, humid
            double[] minValues = { Double.MAX_VALUE, Double.MAX_VALUE }; // temp, humid
            // Ends as the plotType of the last history entry whose plotType is not 100, or stays
            // 100 if there is none. It chooses the width of the time window below.
            int latestPlot = 100;
            int seriesCount = 0;

            for (PlotHistory plotHistory : PlotHistory.loadForAddress(address)) {
                latestPlot = plotHistory.plotType != 100 ? plotHistory.plotType : latestPlot;

                // new serie
                int type = plotHistory.dataType != 10 ? 1 : 0;
                // dataType 10 goes to index 0 with a d_2 named "temp"; every other dataType,
                // including 30, goes to index 1 with "humid".
                d_2 newSerie = plotHistory.dataType == 10 ? new d_2("temp", 0)
                                                          : new d_2("humid", 1);

                // draw stream records
                int counter = 0;
                float maxValue = -Float.MAX_VALUE;
                float minValue = Float.MAX_VALUE;

                // plotType 100 reads hourlyRecords; any other plotType reads dailyRecords.
                boolean hourly = plotHistory.plotType == 100;

                while (counter < (hourly ? hourlyRecords.size() : dailyRecords.size())) {
                    SensorRecord record = hourly
                        ? hourlyRecords.get(counter) : dailyRecords.get(counter);
                    minTime = Math.min(minTime, record.dateCreated.getTime());
                    maxTime = Math.max(maxTime, record.dateCreated.getTime());

                    // falls back to the current temperature when no other value matches
                    float value = record.currentTemp;

                    // The field is picked by dataType and then plotType, where 200 selects the max
                    // field and 300 the min field. dataType 10 has no case 100, so it keeps
                    // currentTemp, and any unmatched pair also keeps it. Example: dataType 20 with
                    // plotType 300 plots minHumidity.
                    switch (plotHistory.dataType) {
                        case 10:
                            switch (plotHistory.plotType) {
                                case 200:
                                    value = record.maxTemp;
                                    break;
                                case 300:
                                    value = record.minTemp;
                                    break;
                            }
                            break;
                        case 20:
                            switch (plotHistory.plotType) {
                                case 100:
                                    value = record.currentHumidity;
                                    break;
                                case 200:
                                    value = record.maxHumidity;
                                    break;
                                case 300:
                                    value = record.minHumidity;
                                    break;
                            }
                            break;
                        case 30:
                            switch (plotHistory.plotType) {
                                case 100:
                                    value = record.currentTemp2;
                                    break;
                                case 200:
                                    value = record.maxTemp2;
                                    break;
                                case 300:
                                    value = record.minTemp2;
                                    break;
                            }
                            break;
                    }

                    // These per-series extremes are merged into maxValues and minValues by axis
                    // index once the loop ends.
                    if (value > maxValue) {
                        maxValue = value;
                    }

                    if (value < minValue) {
                        minValue = value;
                    }

                    newSerie.a(record.dateCreated.getTime(), value);

                    counter++;
                }

                if (maxValue > maxValues[type]) {
                    maxValues[type] = maxValue;
                }

                if (minValue < minValues[type]) {
                    minValues[type] = minValue;
                }

                // The new series is inserted under the same series lock as the clearing at the
                // top, at seriesCount, the same position its renderer gets just below.
                synchronized(series) {
                    series.a.add(seriesCount, newSerie);
                }

                // new render
                i.a.g.b_2 newRenderer = new i.a.g.d_2();
                newRenderer.a = plotHistory.color;

                chart.u.add(seriesCount, newRenderer);
                seriesCount += 1;
            }

            // Builds labels and bounds for both axis indexes from the merged extremes.
            for (int i = 0; i < 2; i++) {
                double maxValue = maxValues[i];
                double minValue = minValues[i];

                Log.e("AFUtils", "input min : " + minValue);
                Log.e("AFUtils", "input max : " + maxValue);
                ArrayList<Double> labels = new ArrayList<Double>();
                double delta = maxValue - minValue;

                // Five evenly spaced labels run from min to max, each rounded to a whole number by
                // Math.round. Example: min 20 and max 30 give 20, 22.5→23, 25, 27.5→28, 30.
                for (int j = 0; j < 5; j++) {
                    double newValue = minValue + j * 1.0 / 4.0 * delta;
                    newValue = Math.round(newValue);
                    labels.add(newValue);
                }

                for (double label : labels) {
                    // Labels are whole numbers at this point, so the text always ends in .00; for
                    // example, 23 becomes "23.00".
                    String text = String.format("%.02f", label);
                    synchronized (chart) {
                        chart.R.get(i).put(label, text);
                    }
                }

                // Adds 10% of the span above and below. Example: 20..30 gives a padding of 1, so
                // 31 goes to chart.w and 19 to chart.x for that axis index.
                double yPadding = delta * 0.10f;
                chart.w(maxValue + yPadding, i);
                chart.x(minValue - yPadding, i);
            }

            long xMax, xMin;

            xMax = (long) maxTime;

            // When latestPlot is 100, the window spans 7 days back from the newest record with one
            // hour of margin on each side; otherwise it spans 30 days with one day of margin.
            // Example: hourly data ending at time T gives T - 7 d - 1 h to T + 1 h.
            long daysOrWeeks = (latestPlot == 100 ? 7 * DateUtils.DAY_IN_MILLIS
                                                  : 30 * DateUtils.DAY_IN_MILLIS);

            long hoursOrDays = (latestPlot != 100 ? DateUtils.DAY_IN_MILLIS
                                                  : DateUtils.HOUR_IN_MILLIS);

            xMin = (long)maxTime - daysOrWeeks;
            xMin = xMin - hoursOrDays;
            xMax = xMax + hoursOrDays;

            chart.v(xMin, 0);
            chart.u(xMax, 0);

            // daysOrWeeks is reused as a margin of 2 days for hourly or 5 days otherwise. It is
            // applied around the full record span from minTime to maxTime for chart.X, whose last
            // two entries are fixed at 0 and 100.
            daysOrWeeks = (latestPlot != 100 ? 5 * DateUtils.DAY_IN_MILLIS
                                             : 2 * DateUtils.DAY_IN_MILLIS);
            chart.X = new double[] { minTime - daysOrWeeks, maxTime + daysOrWeeks,
                                     0, 100 };
        }
        chartView.a();
    }

    /**
     * Order matters here: chart must exist before g_2 and a_2 are built from it, and the listener
     * reads chart and formatter whenever it fires. The intent extra "address" and the record lists
     * are loaded last, for onServiceReady to use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph);
        ViewGroup graphContainer = (ViewGroup)findViewById(R.id.graphContainer);
        chart = new i.a.g.c_2(2);
        chart.f = true;
        chart.e = 0;
        chart.k0[0] = Color.BLACK;
        chart.k0[1] = Color.BLACK;
        chart.i0[1] = Paint.Align.RIGHT;
        chart.l = Color.BLACK;
        chart.j0 = Color.BLACK;
        chart.m = 36f;
        chart.q = true;
        chart.r = true;
        chart.n = false;
        chart.e0[0] = Paint.Align.LEFT;
        chart.e0[1] = Paint.Align.RIGHT;
        chart.s = true;
        chart.t = true;
        chart.G = "Date";
        chart.i_4 = Color.BLACK;
        chart.h = Color.BLACK;
        chart.O = 0;
        chart.x[0] += 40;
        chart.W = Color.argb(0, 1, 1, 1);
        chart.S = true;
        chart.T = false;
        chart.U = true;
        chart.V = false;
        // These two titles match the axis indexes used in onServiceReady: 0 for dataType 10 and 1
        // for every other dataType.
        chart.H[0] = "Temperature";
        chart.H[1] = "Humidity";
        chart.z = false;

        series = new i.a.f.c_2();

        formatter = new g_2(series, chart);
        chartView = new a_2(this, formatter);

        // picks the date format of the time axis from the visible range
        i.a.h.g_2 observer = new i.a.h.g_2() {

            // The range is chart.f() minus chart.g(). It is compared from the widest threshold
            // down, and the first match wins. Example: a 7-day range is above 2.5 days but below
            // 90 days, so it gets "dd / MM", while a 2-day range gets "HH:mm".
            @Override
            public void a(f_2 states) {
                long range = (long)(chart.f() - chart.g());
                String timeFormat;

                if (range > 5 * 365 * DateUtils.DAY_IN_MILLIS) {
                    // minYears > 5
                    timeFormat = "yyyy";
                }
                else if (range > 1.5 * 365 * DateUtils.DAY_IN_MILLIS) {
                    // minMonths > 18
                    timeFormat = "MMM / yyyy";
                }
                else if (range > 90 * DateUtils.DAY_IN_MILLIS) {
                    timeFormat = "MMM";
                }
                else if (range > 2.5 * DateUtils.DAY_IN_MILLIS) {
                    // Shorter ranges show clock time.
                    timeFormat = "dd / MM";
                }
                else
                    timeFormat = "HH:mm";

                // The chosen pattern is written to formatter.j each time the listener fires.
                formatter.j = timeFormat;
            }
            @Override
            public void b() {}
        };

        e_2 zoomObserver = chartView.j;

        // The listener is attached to chartView.j and chartView.k only when chartView.j is
        // non-null; chartView.n gets it in every case.
        if (zoomObserver != null) {
            zoomObserver.c(observer);
            chartView.k.c(observer);
        }
        chartView.n.a(observer);

        graphContainer.addView(chartView);

        // A missing extra leaves address null, and that null is passed on to both record queries
        // and later to service.getSensor.
        address = getIntent().getStringExtra("address");
        dailyRecords = SensorRecord.findDaily(address);
        hourlyRecords = SensorRecord.findHourly(address);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.graph, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed with no further action; every other item goes to the
        // superclass.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
