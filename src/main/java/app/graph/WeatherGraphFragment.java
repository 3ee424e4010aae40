/*
 * Draws stored sensor history as a chart, with a header row of per-plot readings and an optional
 * detail panel for one sensor. onCreate loads the plots for the fragment's address and the daily
 * and hourly records of each address those plots reference. onCreateView then builds the chart,
 * the header blocks and a slider from that state. Slider and chart callbacks turn a fractional
 * position into a time, look up the nearest hourly and daily record per sensor, and write the
 * values into holders kept from the build. Address or data changes reload the records and rebuild
 * everything.
 */
package app.graph;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import app.database.PlotHistory;
import app.database.Sensor;
import app.database.SensorRecord;
import app.database.TemperatureDisplay;
import app.dialog.SliderView;

import com.google.common.collect.ArrayListMultimap;

import hk.com.obmero.weather.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WeatherGraphFragment extends RefreshFragment {

    public i.a.a_2 chartView;
    public i.a.e.g_2 chartRenderer;
    public i.a.g.c_2 chartModel;
    public i.a.f.c_2 chartSeriesSet;

    /**
     * Sensor address the fragment was created with or last switched to; it picks which plots are
     * loaded, while records are keyed by each plot's histAddress.
     */
    public String address;
    public TextView leftTitle;
    public TextView rightTitle;
    public ViewGroup graphOuterContainer;
    public ViewGroup graphContainer;
    public ViewGroup indicatorContainer;
    public SliderView sliderView;
    /**
     * Plot definitions for address, replaced in onCreate and onAddressChanged; each one becomes a
     * chart series and a header block in buildGraph.
     */
    public ArrayList<PlotHistory> indicators = new ArrayList<>();

    public LinearLayout detailLayout;
    public TextView highlightedName;
    /**
     * Holds a sensor address, not a display name: updateValueLabels refreshes the detail panel
     * only when this equals the address it is processing, and null means none.
     */
    public String selectedName = null;
    public ChartBuilder chartBuilder;

    /**
     * Cleared when the detail panel is tapped closed.
     */
    public boolean detailVisible = false;
    /**
     * Fraction of the span from chartModel.g() to f() at which values are read; 0.5 starts in the
     * middle and the slider overwrites it.
     */
    public float highlightPosition = 0.5f;
    /**
     * Views of one detail block, filled by updateDetailValues: min and max from a daily record,
     * current from an hourly one.
     */
    public static class DetailHolder {
        public TextView minView;
        public TextView maxView;
        public TextView curView;
    }

    // keyed by 1 = temp 1, 2 = humidity, 4 = temp 2
    public Map<Integer, DetailHolder> detailHolders = new HashMap<>();
    /**
     * Header value views of one sensor, in the order its plots were added in buildGraph.
     */
    public static class DeviceHolder {
        public ArrayList<IndicatorHolder> holders = new ArrayList<>();
    }
    /**
     * Copies a plot's dataType into type and plotType into kind, so updateValueLabels can pick the
     * record and field without the plot itself.
     */
    public static class IndicatorHolder {
        public int type;
        public int kind;
        public TextView valueView;
    }
    /**
     * Keyed by sensor address and rebuilt on each buildGraph; updateValueLabels walks these keys,
     * so only sensors with a header are refreshed.
     */
    public Map<String, DeviceHolder> deviceHolders = new HashMap<>();

    /**
     * Daily and hourly records per sensor address, refilled by reloadPoints; daily records feed
     * max and min plots, hourly ones feed current plots.
     */
    public ArrayListMultimap<String, SensorRecord> dailyPoints = ArrayListMultimap.create();
    public ArrayListMultimap<String, SensorRecord> hourlyPoints = ArrayListMultimap.create();
    /**
     * Maps position linearly between g() and f() to a time, then scans the address's daily or
     * hourly list for the nearest record. With g() = 1000, f() = 5000 and position 0.25 the target
     * is 2000. Only records strictly closer than one hour (hourly) or one day (daily) qualify, and
     * on equal distance the earlier list entry wins. Returns null when the address has no records
     * or none fall inside the window.
     */
    public SensorRecord findClosestPoint(float position, String address, boolean fromHourlyTable) {
        double minTime = chartModel.g();
        double maxTime = chartModel.f();

        long curTime = (long) (minTime + (maxTime - minTime) * position);
        // Guava's multimap get returns an empty list for an unknown address, so the loop then
        // finds nothing and null is returned.
        List<SensorRecord> list = (fromHourlyTable ? hourlyPoints : dailyPoints).get(address);

        // 1 hour for hourly records, 1 day for daily records
        long maxDuration = fromHourlyTable ? 3600 * 1000l : 86400 * 1000l;
        long minDuration = Long.MAX_VALUE;
        SensorRecord found = null;
        for (SensorRecord p : list) {
            long delta = Math.abs(curTime - p.dateCreated.getTime());
            if (delta < maxDuration && delta < minDuration) {
                minDuration = delta;
                found = p;
            }
        }

        return found;
    }

    /**
     * INVISIBLE rather than GONE, so the label keeps its layout space.
     */
    public static void hideHighlightedName(WeatherGraphFragment f) {
        f.highlightedName.setVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds the detail panel for one sensor. It adds three equal-weight slots: the first count
     * are inflated blocks for temp 1, humidity and temp 2, and the rest are empty Space views. It
     * then fills them from the records nearest highlightPosition. Clearing detailHolders first
     * stops updateDetailValues from writing into blocks of a previous sensor.
     */
    public static void showDetail(WeatherGraphFragment f, Sensor sensor) {
        f.detailHolders.clear();
        f.detailLayout.removeAllViews();

        Resources resources = f.getResources();
        Configuration conf = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Forces the configuration density to the device's stable density when the current metrics
        // differ, before any block is inflated.
        if (dm.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            conf.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            resources.updateConfiguration(conf, dm);
        }

        ArrayList<PlotHistory> plotList = PlotHistory.loadForAddress(f.address);

        // number of readings the sensor type provides: temp 1, humidity, temp 2
        int count = 0;
        // Sensor type 1 gives one block, 3 gives two and 7 gives three; any other type leaves
        // count at 0, so all three slots become Space.
        switch (sensor.sensorType) {
            case 1:
                count = 1;
                break;
            case 3:
                count = 2;
                break;
            case 7:
                count = 3;
                break;
        }

        // Always three slots, so each block keeps a third of the width whatever count is.
        for (int i = 0; i < 3; i++) {
            View v = null;
            if (i < count) {
                v = f.getActivity().getLayoutInflater().inflate(R.layout.indicator_detail_block, f.detailLayout, false);
                ImageView image = (ImageView)v.findViewById(R.id.indicator_icon);
                View minView = v.findViewById(R.id.minValue);
                View curView = v.findViewById(R.id.curValue);
                View maxView = v.findViewById(R.id.maxValue);

                int key;
                int type;
                int iconId;

                // The slot index picks the holder key (1, 2, 4), the plot dataType (10, 20, 30)
                // and the icon; the keys are what updateDetailValues switches on.
                if (i == 0) {
                    key = 1;
                    type = 10;
                    iconId = R.drawable.graph_temp1;
                } else if (i == 1) {
                    key = 2;
                    type = 20;
                    iconId = R.drawable.graph_humid;
                } else {
                    key = 4;
                    type = 30;
                    iconId = R.drawable.graph_temp2;
                }

                // Each plot of this sensor and data type tints the matching value view with its
                // colour: plotType 100 the current view, 300 the min view, anything else the max
                // view. When several plots share a kind, the last one's colour stays.
                for (PlotHistory plot : plotList) {
                    if (plot.histAddress.equals(sensor.address) && plot.dataType == type) {
                        TextView valueView;
                        switch (plot.plotType) {
                            case 100:
                                valueView = (TextView) curView;
                                break;
                            case 300:
                                valueView = (TextView) minView;
                                break;
                            default:
                                valueView = (TextView) maxView;
                                break;
                        }
                        valueView.setTextColor(plot.color);
                    }
                }
                image.setImageResource(iconId);

                DetailHolder holder = new DetailHolder();
                holder.minView = (TextView)minView;
                holder.maxView = (TextView)maxView;
                holder.curView = (TextView)curView;

                f.detailHolders.put(key, holder);

            } else {
                v = new Space(f.getActivity());
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            );
            params.weight = 1;
            f.detailLayout.addView(v, params);
        }

        // The daily record gives min and max and the hourly one gives current; either may be null,
        // which updateDetailValues shows as placeholders.
        SensorRecord daily = f.findClosestPoint(f.highlightPosition, sensor.address, false);
        SensorRecord hourly = f.findClosestPoint(f.highlightPosition, sensor.address, true);
        f.updateDetailValues(daily, hourly);
    }

    /**
     * Stores the address in the arguments bundle that onCreate reads back, so the fragment must be
     * created through this method.
     */
    public static WeatherGraphFragment newInstance(String address) {
        WeatherGraphFragment fragment = new WeatherGraphFragment();
        Bundle bundle = new Bundle();
        bundle.putString("address", address);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Replaces both record maps with the records of every distinct histAddress in plotList. The
     * set collapses duplicates, so several plots on one sensor cause a single pair of lookups.
     * Clearing first drops addresses that are no longer plotted.
     */
    public final void reloadPoints(ArrayList<PlotHistory> plotList) {
        dailyPoints.clear();
        hourlyPoints.clear();

        HashSet<String> addressSet = new HashSet<String>();
        for (PlotHistory plot : plotList) {
            addressSet.add(plot.histAddress);
        }

        for (String address : addressSet) {
            dailyPoints.putAll(address, SensorRecord.findDaily(address));
            hourlyPoints.putAll(address, SensorRecord.findHourly(address));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records are loaded here, before onCreateView calls buildGraph, because buildGraph
        // decides from these maps whether anything is drawn.
        address = getArguments().getString("address");
        indicators = PlotHistory.loadForAddress(address);

        reloadPoints(indicators);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_graph, container, false);

        graphContainer = (ViewGroup) v.findViewById(R.id.graphContainer);
        graphOuterContainer = (ViewGroup) v.findViewById(R.id.graphOuterContainer);
        indicatorContainer = (ViewGroup) v.findViewById(R.id.indicatorView);
        leftTitle = (TextView)v.findViewById(R.id.leftYTitle);
        rightTitle = (TextView)v.findViewById(R.id.rightYTitle);
        highlightedName = (TextView)v.findViewById(R.id.highlightedNameTv);

        detailLayout = (LinearLayout)v.findViewById(R.id.indicator_detail);
        // Tapping the panel hides it together with the highlighted-name label, and clears its tag
        // and the visibility flag.
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHighlightedName(WeatherGraphFragment.this);
                detailLayout.setVisibility(View.GONE);
                detailLayout.setTag("");
                detailVisible = false;
            }
        });

        // Runs after every view field above is bound, since buildGraph writes to the titles and
        // containers.
        buildGraph();

        return v;
    }

    @Override
    public void onAddressChanged(String address) {
        // The plot list is swapped first because refreshGraph's reloadPoints reads indicators to
        // decide which records to fetch.
        this.address = address;
        this.indicators = PlotHistory.loadForAddress(address);
        refreshGraph();
    }

    @Override
    public void onDataChanged() {
        refreshGraph();
    }

    /**
     * Picks one field of a record from dataType and plotType; for example dataType 20 with
     * plotType 300 yields minHumidity. A null record returns -999. An unknown data type, or an
     * unknown plot type inside a known data type, falls back to currentTemp.
     */
    public float getPointValue(int plotType, int dataType, SensorRecord point) {
        if (point == null) return -999;
        float value = point.currentTemp;
        // data type: 10 = temp 1, 20 = humidity, 30 = temp 2
        // plot type: 100 = current, 200 = max, 300 = min
        switch (dataType) {
            case 20:
                switch (plotType) {
                    case 100: value = point.currentHumidity; break;
                    case 200: value = point.maxHumidity; break;
                    case 300: value = point.minHumidity; break;
                }
                break;
            case 10:
                switch (plotType) {
                    case 100: value = point.currentTemp; break;
                    case 200: value = point.maxTemp; break;
                    case 300: value = point.minTemp; break;
                }
                break;
            case 30:
                switch (plotType) {
                    case 100: value = point.currentTemp2; break;
                    case 200: value = point.maxTemp2; break;
                    case 300: value = point.minTemp2; break;
                }
                break;
        }

        return value;
    }

    /**
     * Rebuilds the chart, header and slider from indicators and the record maps. When both maps
     * are empty it only removes the old chart and slider, hides both axis titles, clears the
     * header and returns. Otherwise it makes a fresh model and series set, header blocks per
     * sensor, and one series and renderer per plot. It then sets y bounds per axis and an x
     * window, and finally refreshes the time format and the value labels.
     */
    public final void buildGraph() {
        if (dailyPoints.size() == 0 && hourlyPoints.size() == 0) {
            leftTitle.setVisibility(View.INVISIBLE);
            rightTitle.setVisibility(View.INVISIBLE);

            graphOuterContainer.setBackgroundColor(Color.TRANSPARENT);
            if (chartView != null) {
                graphContainer.removeView(chartView);
            }

            if (sliderView != null) {
                graphOuterContainer.removeView(sliderView);
            }

            indicatorContainer.removeAllViews();

            return;
        }

        i.a.g.c_2 settings = new i.a.g.c_2(2);

        settings.f = true;
        settings.e = Color.WHITE;
        settings.g = true;
        settings.k0[0] = Color.BLACK;
        settings.k0[1] = Color.BLACK;
        settings.k = true;
        settings.j0 = Color.WHITE;
        settings.m = 36f;
        settings.q = false;
        settings.r = false;
        settings.n = false;

        settings.i0[1] = Paint.Align.RIGHT;
        settings.e0[0] = Paint.Align.LEFT;
        settings.e0[1] = Paint.Align.RIGHT;

        settings.s = false;
        settings.t = false;
        settings.x[0] = 0;
        settings.x[1] = 1;
        settings.x[3] = 1;
        settings.W = Color.argb(255, 0, 0, 0);

        settings.S = true;
        settings.T = false;

        settings.U = true;
        settings.V = false;

        settings.z = false;

        this.chartModel = settings;
        this.chartSeriesSet = new i.a.f.c_2();

        int index = 0;

        indicatorContainer.removeAllViews();

        // Holders restart empty so that updateValueLabels sees only sensors shown in this build.
        deviceHolders.clear();
        boolean hasTemp = false;
        boolean hasHumid = false;
        {
            // Groups plots by sensor address so each sensor gets one header container holding one
            // block per plot.
            ArrayListMultimap<String, PlotHistory> plotMap = ArrayListMultimap.create();
            for (PlotHistory plot : indicators) {
                plotMap.put(plot.histAddress, plot);
            }


            Set<String> keys = plotMap.keySet();

            ArrayList<String> addressList = new ArrayList<String>(keys);
            for (int i = 0; i < addressList.size(); i++) {
                String address = addressList.get(i);
                Sensor sensor = Sensor.findByAddress(address);

                DeviceHolder dHolder = new DeviceHolder();
                deviceHolders.put(address, dHolder);

                View v = getActivity().getLayoutInflater().inflate(R.layout.indicator_device_container, indicatorContainer, false);
                TextView deviceAlias = (TextView)v.findViewById(R.id.deviceAlias);
                v.setOnClickListener(new HeaderClickListener(this, address, sensor));

                deviceAlias.setText(sensor.alias);
                ViewGroup plotContainer = (ViewGroup)v.findViewById(R.id.plotIndicatorContainer);

                List<PlotHistory> list = plotMap.get(address);

                for (PlotHistory plot : list) {
                    IndicatorHolder iHolder = new IndicatorHolder();
                    View plotIndicatorContainer = getActivity().getLayoutInflater().inflate(R.layout.indicator_block, plotContainer, false);
                    ImageView image = (ImageView)plotIndicatorContainer.findViewById(R.id.icon);
                    TextView value = (TextView)plotIndicatorContainer.findViewById(R.id.value);
                    TextView desc = (TextView)plotIndicatorContainer.findViewById(R.id.desc);
                    View backgroundView = plotIndicatorContainer.findViewById(R.id.backgroundView);
                    iHolder.valueView = value;
                    iHolder.type = plot.dataType;
                    iHolder.kind = plot.plotType;

                    dHolder.holders.add(iHolder);

                    value.setTextColor(plot.color);
                    backgroundView.setBackgroundColor(plot.color);

                    // plotType 100 is labelled current, 300 min and anything else max; for icons,
                    // dataType 10 and 30 pick the two temperature icons and anything else the
                    // humidity icon.
                    int resId = 0;
                    switch (plot.plotType) {
                        case 100: resId = R.string.cur; break;
                        case 300: resId = R.string.min; break;
                        default: resId = R.string.max; break;
                    }
                    desc.setText(getString(resId));

                    resId = 0;
                    switch (plot.dataType) {
                        case 10:
                            resId = R.drawable.graph_temp1;
                            break;
                        case 30:
                            resId = R.drawable.graph_temp2;
                            break;
                        default:
                            resId = R.drawable.graph_humid;
                            break;
                    }

                    image.setImageResource(resId);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    );
                    params.weight = 1;
                    plotContainer.addView(plotIndicatorContainer, params);
                }

                // Zero width with weight equal to the plot count sizes each sensor's container by
                // its number of blocks: a sensor with 3 plots beside one with 2 gets 3/5 of the
                // row.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT
                );
                params.weight = list.size();

                indicatorContainer.addView(v, params);
            }
        }


        chartRenderer = new i.a.e.g_2(chartSeriesSet, chartModel);
        if (chartView != null) {
            graphContainer.removeView(chartView);
        }

        // The previous chart view was removed just above, so only the new one sits in
        // graphContainer.
        chartView = new i.a.a_2(getActivity(), chartRenderer);
        chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Callback a re-derives the axis time pattern from the current span; b does nothing.
        i.a.h.g_2 zoomListener = new i.a.h.g_2() {
            @Override
            public void a(i.a.h.f_2 event) {
                updateTimeFormat();
            }

            @Override
            public void b() {

            }
        };
        i.a.h.e_2 zoomIn = chartView.j;
        // Both of these registrations happen only when j is non-null.
        if (zoomIn != null) {
            zoomIn.c(zoomListener);
            chartView.k.c(zoomListener);
        }
        chartView.n.a(zoomListener);
        // Re-reads the header values at the unchanged highlightPosition; findClosestPoint maps
        // that position through g() and f(), which are read anew on each call.
        i.a.h.d_2 panListener = new i.a.h.d_2() {
            @Override
            public void a() {
                updateValueLabels(highlightPosition);
            }
        };
        chartView.n.c(panListener);

        // White behind the chart here, transparent in the empty case above.
        graphOuterContainer.setBackgroundColor(Color.WHITE);
        chartView.setBackgroundColor(Color.TRANSPARENT);
        graphContainer.addView(chartView);

        if (sliderView != null) {
            graphOuterContainer.removeView(sliderView);
        }


        // A new slider replaces the previous one on every build; its callback stores the position
        // so that later rebuilds and chart callbacks reuse it.
        sliderView = new SliderView(getActivity());
        sliderView.setListener(new SliderView.SliderListener() {
            @Override
            public void onSliderMove(float progress) {
                // The highlight follows the slider, and the header values show the records there.
                highlightPosition = progress;
                updateValueLabels(progress);
            }
        });

        graphOuterContainer.addView(sliderView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Both lists filled below start empty so series and renderers stay index-aligned; the
        // series change is made while holding chartSeriesSet's monitor.
        synchronized (chartSeriesSet) {
            chartSeriesSet.a.clear();
        }
        this.chartModel.u.clear();

        // Index 0 tracks the left axis and 1 the right; the extreme starting values are replaced
        // by the first real extremes compared against them.
        double[] maxY = new double[] {-Double.MAX_VALUE, -Double.MAX_VALUE};
        double[] minY = new double[] {Double.MAX_VALUE, Double.MAX_VALUE};
        // Any dataType other than 20 counts as temperature; the scan stops once both kinds have
        // been seen.
        for (PlotHistory item : indicators) {
            if (item.dataType != 20) {
                hasTemp = true;
            } else {
                hasHumid = true;
            }

            if (hasTemp && hasHumid) break;
        }

        // The percent sign is quoted so DecimalFormat prints it literally instead of multiplying
        // the value by 100.
        DecimalFormat humidF = new DecimalFormat("###'%'");
        String formatStr = "###" + TemperatureDisplay.instance.unitSymbol();
        DecimalFormat tempF = new DecimalFormat(formatStr);

        // With any temperature plot, temperature takes the left axis and humidity, if present, the
        // right. With humidity only, humidity takes the left axis and the right title is hidden.
        if (hasTemp) {
            leftTitle.setText(String.format(getString(R.string.graph_temp_axis_title), TemperatureDisplay.instance.unitSymbol()));
            leftTitle.bringToFront();
            leftTitle.setVisibility(View.VISIBLE);
            leftTitle.setTextColor(Color.RED);

            chartModel.m0[0] = tempF;
            if (hasHumid) {
                rightTitle.setText(getString(R.string.graph_humidity_axis_title));
                rightTitle.bringToFront();
                rightTitle.setTextColor(Color.BLUE);
                rightTitle.setVisibility(View.VISIBLE);
                chartModel.m0[1] = humidF;
            } else {
                rightTitle.setVisibility(View.INVISIBLE);
            }

        } else {
            leftTitle.setText("Humidity(%)");
            leftTitle.bringToFront();
            leftTitle.setTextColor(Color.BLUE);
            leftTitle.setVisibility(View.VISIBLE);
            rightTitle.setVisibility(View.INVISIBLE);
            chartModel.m0[0] = humidF;
        }

        // These bound the x window from every record visited, including records whose reading is
        // then skipped as invalid.
        double lastHour = Double.MIN_VALUE;
        double firstHour = Double.MAX_VALUE;
        // Ends as the plotType of the last non-current plot, so it stays 100 only when every plot
        // is a current plot; it selects the window length, step and padding below.
        int granularity = 100;


        for (PlotHistory item : indicators) {
            if (item.plotType != 100)
                granularity = item.plotType;

            List<SensorRecord> hourly = hourlyPoints.get(item.histAddress);
            List<SensorRecord> statList = dailyPoints.get(item.histAddress);
            i.a.f.d_2 series = null;
            boolean zeroPoint = false;

            // Humidity goes on the second axis only when temperature also exists; otherwise every
            // series uses axis 0.
            boolean showRight = hasTemp && item.dataType == 20;

            Sensor sensor = Sensor.findByAddress(item.histAddress);

            String plotTypeText = "Current";
            switch (item.plotType) {
                case (200): {
                    plotTypeText = "Max";
                    break;
                }
                case (300): {
                    plotTypeText = "Min";
                    break;
                }
            }

            String dataTypeText = "Humidity";
            switch (item.dataType) {
                case (10): {
                    dataTypeText = "Temp 1";
                    break;
                }
                case (30): {
                    dataTypeText = "Temp 2";
                    break;
                }
            }

            // The series name joins the sensor alias with the plot and data labels, e.g. alias + "
            // Max Temp 1".
            String name = sensor.alias + " " + plotTypeText + " " + dataTypeText;

            series = new i.a.f.d_2(name, showRight ? 1 : 0);

            float maxValue = -Float.MAX_VALUE;
            float minValue = Float.MAX_VALUE;

            // Current plots read hourly records; max and min plots read daily ones.
            boolean fromHourTable = item.plotType == 100;
            int size = fromHourTable ? hourly.size() : statList.size();
            // A lone record would give a single point, so size is raised to 2 and zeroPoint marks
            // the extra pass.
            if (size == 1) {
                size++;
                zeroPoint = true;
            }

            for (int i = 0; i < size; i++) {
                // a single record gets a second point shortly before it
                if (zeroPoint && i == size -1) {
                    // Steps back to index 0, the only record, and adds a point 2400 ms before it,
                    // then leaves the loop. This point does not change maxValue, minValue or the x
                    // bounds.
                    i -= 1;


                    SensorRecord point = fromHourTable ? hourly.get(i) : statList.get(i);
                    float value = getPointValue(item.plotType, item.dataType, point);
                    long offset = 2400L;
                    long time = point.dateCreated.getTime();

                    // The extra point takes the value that the record's own point got.
                    if (TemperatureDisplay.isValidReading(value)) {
                        series.a(time - offset, item.dataType == 20 ? value : TemperatureDisplay.instance.fromCelsius(value));
                    }

                    break;
                }

                SensorRecord point = fromHourTable ? hourly.get(i) : statList.get(i);
                firstHour = Math.min(firstHour, point.dateCreated.getTime());
                lastHour = Math.max(lastHour, point.dateCreated.getTime());

                float value = getPointValue(item.plotType, item.dataType, point);
                // An invalid reading adds no point and leaves the y extremes untouched.
                if (!TemperatureDisplay.isValidReading(value)) {
                    continue;
                }

                // Temperatures are converted from Celsius to the display unit before the extremes
                // are taken, so the axis bounds are in that unit; humidity stays as read.
                value = item.dataType == 20 ? value : TemperatureDisplay.instance.fromCelsius(value);
                if (value > maxValue) {
                    maxValue = value;
                }
                if (value < minValue) {
                    minValue = value;
                }

                series.a(point.dateCreated.getTime(), value);
            }

            // Same rule as showRight: index 1 only when both kinds exist and this series is
            // humidity.
            int axisIndex = hasHumid && hasTemp ? (showRight ? 1 : 0) : 0;

            if (maxValue > maxY[axisIndex]){
                maxY[axisIndex] = maxValue;
            }

            if (minValue < minY[axisIndex]) {
                minY[axisIndex] = minValue;
            }

            // Series and renderer are inserted at the same index, which pairs each series with its
            // colour and style.
            synchronized (chartSeriesSet) {
                chartSeriesSet.a.add(index, series);
            }

            i.a.g.d_2 renderer = new i.a.g.d_2();
            renderer.h = 5;
            renderer.a = item.color;
            renderer.d = false;
            renderer.f = i.a.e.d_2.CIRCLE;
            renderer.g = 0;
            this.chartModel.u.add(index++, renderer);
        }

        // Each axis range is widened by 10% of its span on both ends, and O is set to 2, 3 or 5
        // from the widened span; the last axis processed leaves its value. For example min 20 and
        // max 30 widen to 19 and 31, and span 12 gives 5; 12 * 1.2 = 14.4 and 14.4 % 5 = 4.4, so
        // nothing is added. A widened span of 0.5 gives 2, and 0.6 % 2 < 1, so maxT gains 1.5.
        int axisCount = hasHumid && hasTemp ? 2 : 1;
        for (int axisIndex = 0; axisIndex < axisCount; axisIndex++) {
            double maxT = maxY[axisIndex];
            double minT = minY[axisIndex];
            double delta = (maxT - minT) * 0.1f;
            maxT += delta;
            minT -= delta;

            double range = maxT - minT;
            if (range < 1) {
                this.chartModel.O = 2;
            } else if (range < 5){
                this.chartModel.O = 3;
            } else {
                this.chartModel.O = 5;
            }

            double redundant = range * 1.2f;
            if (redundant % this.chartModel.O < 1) {
                maxT += 1.5;
            }


            this.chartModel.w(maxT, axisIndex);
            this.chartModel.x(minT, axisIndex);
        }

        // The window ends one step after the last record and starts the capped span plus one step
        // before it. Hourly data over 10 days caps at 7 days, giving last − 7 days − 1 h up to
        // last + 1 h. Daily data over 12 days keeps all 12 days with a one-day step.
        long lastDate = (long) lastHour;

        // 1 week for hourly plots, 30 days otherwise
        final double duration = granularity == 100 ? 86400l * 7 * 1000 : 86400l * 30 * 1000;
        double dateDelta = lastHour - firstHour;
        if (dateDelta >= duration) {
            dateDelta = duration;
        }

        long step = granularity == 100 ?  60 * 60 * 1000l : 86400l * 1000l;

        double[] rangeArray = new double[2];

        rangeArray[0] = (lastDate - dateDelta - step);

        rangeArray[1] = lastDate + step;

        this.chartModel.v(rangeArray[0], 0);
        this.chartModel.u(rangeArray[1], 0);

        // firstHour and lastHour are widened by two days for all-current plots and by five days
        // otherwise, and the results are stored in X and Y.
        long padding = granularity == 100 ? (86400l * 1000l * 2) : (86400l * 5 * 1000);
        this.chartModel.X = new double[] {
            firstHour - padding, lastHour + padding, 0, 100
        };

        this.chartModel.Y = new double[] {
            firstHour - padding, lastHour + padding, 0, 100
        };

        this.chartModel.n0 = 6 * 60 * 60l * 1000;

        // Runs once the model is complete, so the time pattern and header values come from the
        // final state.
        this.chartView.a();
        this.updateTimeFormat();
        this.updateValueLabels(highlightPosition);
    }

    /**
     * Reload comes before build: buildGraph reads only the maps, so skipping reloadPoints would
     * redraw stale records.
     */
    public void refreshGraph() {
        reloadPoints(indicators);
        buildGraph();
    }

    /**
     * Writes each detail block from two records: daily supplies max and min, hourly supplies
     * current. Key 1 reads temp 1 fields, key 2 humidity, and any other key (4) temp 2. A null
     * record gives "--%" for humidity and emptyWithUnit() for temperatures in the views it would
     * fill.
     */
    public final void updateDetailValues(SensorRecord daily, SensorRecord hourly) {
        boolean hasDaily = daily != null;
        boolean hasHourly = hourly != null;

        for (Integer type : detailHolders.keySet()) {
            DetailHolder holder = detailHolders.get(type);

            TemperatureDisplay td = TemperatureDisplay.instance;

            String max = null;
            String min = null;
            String cur = "--%";

            if (hasDaily) {
                switch (type) {
                    case 1: {
                        max = td.formatTempWithUnit(daily.maxTemp);
                        min = td.formatTempWithUnit(daily.minTemp);
                        break;
                    }
                    case 2: {
                        max = td.formatHumidity(daily.maxHumidity);
                        min = td.formatHumidity(daily.minHumidity);
                        break;
                    }
                    default: {
                        max = td.formatTempWithUnit(daily.maxTemp2);
                        min = td.formatTempWithUnit(daily.minTemp2);
                        break;
                    }
                }
            } else {
                max = type == 2 ? "--%" : td.emptyWithUnit();
                min = type == 2 ? "--%" : td.emptyWithUnit();
            }

            if (hasHourly) {
                switch (type) {
                    case 1: {
                        cur = td.formatTempWithUnit(hourly.currentTemp);
                        break;
                    }
                    case 2: {
                        cur = td.formatHumidity(hourly.currentHumidity);
                        break;
                    }
                    default: {
                        cur = td.formatTempWithUnit(hourly.currentTemp2);
                        break;
                    }
                }
            } else if (type != 2) {
                cur = td.emptyWithUnit();
            }

            holder.curView.setText(cur);
            holder.maxView.setText(max);
            holder.minView.setText(min);
        }
    }

    /**
     * For each header sensor, finds the hourly and daily records nearest position. Current blocks
     * (kind 100) read the hourly one and all others the daily one, and a missing record reaches
     * the formatter as getPointValue's -999. The detail panel gets the same pair only for the
     * sensor whose address equals selectedName.
     */
    public final void updateValueLabels(float position) {
        for (String address : deviceHolders.keySet()) {

            SensorRecord hourly = findClosestPoint(position, address, true);
            SensorRecord daily = findClosestPoint(position, address, false);

            DeviceHolder dHolder = deviceHolders.get(address);
            for (IndicatorHolder iHolder : dHolder.holders) {
                SensorRecord target = iHolder.kind == 100 ? hourly : daily;
                float value = getPointValue(iHolder.kind, iHolder.type, target);
                String valueStr = "";
                if (iHolder.type == 20) {
                    valueStr = TemperatureDisplay.instance.formatHumidity(value);
                } else {
                    valueStr = TemperatureDisplay.instance.formatTempWithUnit(value);
                }

                iHolder.valueView.setText(valueStr);
            }

            if (selectedName != null && selectedName.equals(address)) {
                updateDetailValues(daily, hourly);
            }
        }
    }

    /**
     * Chooses the date pattern stored in the renderer's j from the length of g() to f(): over 5
     * years "yyyy", over 1.5 years month and year, over 90 days month, over 2.5 days day and
     * month, otherwise hour and minute. A 7-day span, for example, yields "dd / MM".
     */
    public void updateTimeFormat() {
        String timePattern = "HH:mm";
        long duration = (long)(this.chartModel.f() - this.chartModel.g());
        if (duration > 86400l * 1000 * 365 * 5) {
            timePattern = "yyyy";
        } else if (duration > 86400l * 1000 * 365 * 1.5) {
            timePattern = "MMM / yyyy";
        } else if (duration > 86400l * 1000 * 90) {
            timePattern = "MMM";
        } else if (duration > 86400l * 1000 * 2.5) {
            timePattern = "dd / MM";
        } else {
            timePattern = "HH:mm";
        }

        this.chartRenderer.j = timePattern;
    }
}
