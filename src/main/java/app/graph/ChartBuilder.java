/*
 * Builds a chart view from a dataset and a configuration object and adds it to a container,
 * filling it in both directions. The constructor saves the configuration's f() and g() values as
 * maxValue and minValue. It then sets flags, colours and an x range from minTime to maxTime.
 * Finally it picks an x-axis date pattern from the span between f() and g() and asks the chart
 * view to redraw.
 */
package app.graph;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import app.database.PlotHistory;
import app.database.SensorRecord;

import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Date;

public class ChartBuilder {

    public double minValue;
    public double maxValue;
    public i.a.a_2 chartView;
    public i.a.g.c_2 chartConfig;
    public i.a.e.g_2 chart;

    public ViewGroup chartContainer;
    public ViewGroup topContainer;

    public ChartBuilder(Context context, ViewGroup topContainer,
                        ViewGroup container, Date minTime, Date maxTime,
                        i.a.g.c_2 config, i.a.f.c_2 dataset, ArrayList<PlotHistory> histories,
                        ArrayListMultimap<String, SensorRecord> dailyRecords,
                        ArrayListMultimap<String, SensorRecord> hourlyRecords) {

        this.topContainer = topContainer;
        this.chartContainer = container;
        this.chartConfig = config;
        this.chart = new i.a.e.g_2(dataset, config);
        this.chartView = new i.a.a_2(context, chart);
        // Read before the x range is set below, so these hold the configuration's values as passed
        // in.
        this.maxValue = config.f();
        this.minValue = config.g();
        config.g = true;
        // The range ends are given as epoch milliseconds taken from minTime and maxTime.
        config.v(minTime.getTime(), 0);
        config.u(maxTime.getTime(), 0);
        config.n = true;
        config.p = true;
        config.i_4 = Color.BLACK;
        config.h = Color.BLACK;
        config.k = true;

        config.j0 = Color.BLACK;
        config.l = Color.BLACK;

        // Adds 30 to the third inset entry.
        config.x[2] += 30;

        config.W = Color.argb(255, 255, 255, 255);


        container.addView(chartView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        //==========================================================================================
        //  X Axis formatting
        //==========================================================================================
        long timeDiff = (long)(config.f() - config.g());
        String dateFormat = "";
        // Pattern by span in milliseconds: over 5 years gives year only, over 1.5 years month and
        // year, over 90 days month, over 2.5 days day and month, otherwise hours and minutes. A
        // 10-day span of 864,000,000 ms passes 216,000,000 (2.5 days) but not 90 days, so it gets
        // "dd / MM".
        if (timeDiff > (long)1000 * 60 * 60 * 24 * 365 * 5) {
            dateFormat = "yyyy";
        } else if (timeDiff > (long)1000 * 60 * 60 * 24 * 365 * 1.5) {
            dateFormat = "MMM / yyyy";
        } else if (timeDiff > (long)1000 * 60 * 60 * 24 * 30 * 3) {
            dateFormat = "MMM";
        } else if (timeDiff > (long)1000 * 60 * 60 * 24 * 2.5) {
            dateFormat = "dd / MM";
        } else {
            dateFormat = "HH:mm";
        }
        chart.j = dateFormat;

        //==========================================================================================
        //  Force Redraw
        //==========================================================================================
        chartView.a();
    }
}
