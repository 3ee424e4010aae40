/*
 * Robolectric tests for the history screen of one paired sensor in its list, calendar and graph
 * modes, and for SelectPlotsActivity and GraphActivity. Most tests seed the database with pair(),
 * start the app's service, open HistoryActivity for ADDR and store the six records of download()
 * through accept(), which goes through the activity's own finish dialog. A mode switch is a button
 * click followed by idling the main looper, after which fragment() reads whatever fragment fills
 * the frame. Views are laid out by hand with laidOut() or rendered through their adapters, so row
 * text and cell colours can be read back.
 */
package hk.com.obmero.weather.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.database.PlotHistory;
import app.database.Sensor;
import app.database.SensorRecord;
import app.database.TemperatureDisplay;
import app.dialog.IntegerPickerDialog;
import app.graph.CalendarFragment;
import app.graph.CalendarPage;
import app.graph.ListFragment;
import app.graph.WeatherGraphFragment;
import hk.com.obmero.weather.AppHost;
import hk.com.obmero.weather.R;
import util.codec.ByteCodec;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryViewsTest {
    /**
     * The address the helpers key on: the sensor, its plots, its records and the opened screens
     * all use it.
     */
    static final String ADDR = "C0:00:00:00:00:01";

    /** A paired sensor saved as RegisterActivity saves it, with the default plots it adds. */
    static void pair(int type) {
        Sensor s = new Sensor(ADDR);
        s.alias = "Garden";
        s.sensorType = type;
        s.paired = true;
        s.save();
        // Creates four plots in colours 0 to 3. i = 0 gives dataType 10 with plotType 200, i = 1
        // gives 10 with 300, i = 2 gives 20 with 200 and i = 3 gives 20 with 300, so plot 0 is the
        // one maxTemp() looks up.
        for (int i = 0; i < 4; i++) {
            PlotHistory plot = new PlotHistory(ADDR);
            plot.color = TemperatureDisplay.colors[i];
            plot.dataType = i < 2 ? 10 : 20;
            plot.plotType = i % 2 == 0 ? 200 : 300;
            plot.histAddress = ADDR;
            plot.save();
        }
    }

    /**
     * Starts from ByteCodec.startOfDay of the current time, moves back daysAgo days, then sets the
     * hour. day(1, 0) and day(1, 11) therefore fall on the same calendar day.
     */
    static Date day(int daysAgo, int hour) {
        Calendar c = ByteCodec.startOfDay(Calendar.getInstance());
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTime();
    }

    /**
     * Both channels get max temp + 5 and min temp - 5, and humidity is fixed at 50. For example,
     * temp 30 gives max 35 and min 25, the numbers the list and graph assertions expect.
     */
    static SensorRecord record(Date date, boolean hourly, float temp) {
        SensorRecord r = new SensorRecord();
        r.address = ADDR;
        r.dateCreated = date;
        r.hourRecord = hourly;
        r.currentTemp = r.currentTemp2 = temp;
        r.maxTemp = r.maxTemp2 = temp + 5;
        r.minTemp = r.minTemp2 = temp - 5;
        r.currentHumidity = r.maxHumidity = r.minHumidity = 50;
        return r;
    }

    /** Two days (2 and 1 days ago), each a daily record and hourly ones at 10:00 and 11:00. */
    static List<SensorRecord> download() {
        // The daily maxes come out as 25 and 35, and the hourly current temperatures as 21, 22, 31
        // and 32. Listed newest first, this is day 1, its 11:00 and 10:00 records, then day 2 and
        // its hours.
        return Arrays.asList(record(day(2, 0), false, 20), record(day(2, 10), true, 21), record(day(2, 11), true, 22),
                record(day(1, 0), false, 30), record(day(1, 10), true, 31), record(day(1, 11), true, 32));
    }

    /** Stores records as the app does after a download: accepted in HistoryActivity's finish dialog. */
    static void accept(HistoryActivity history, List<SensorRecord> records) {
        // The records go into the service's active downloads before the dialog shows, so pressing
        // its positive button stores them. Idling the main looper afterwards runs the work the
        // click posted before the test reads any view.
        history.service.activeDownloads.addAll(records);
        history.finishDialog.show();
        history.finishDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static HistoryActivity openHistory() {
        // The address extra picks the sensor. setup() takes the activity through create, start and
        // resume, and the idle that follows runs what those steps posted.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("address", ADDR);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return history;
    }

    static Object fragment(HistoryActivity history) {
        // Looked up fresh on every call, because a mode switch puts a different fragment into
        // R.id.fragment_frame. Callers cast the result to the mode they just switched to.
        return history.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsEachDayFollowedByItsHours() {
        pair(3);
        AppHost.startService();
        HistoryActivity history = openHistory();
        accept(history, download());

        // Without laying it out first the list would have no child rows. The six rows are the two
        // daily records plus four hourly ones.
        ListView list = laidOut(((ListFragment) fragment(history)).listView);
        assertEquals(6, list.getCount());
        TemperatureDisplay td = TemperatureDisplay.instance;
        SimpleDateFormat dM = new SimpleDateFormat("d/M");
        // A daily row shows its date as d/M, an hourly row its time, with the newest row first.
        String[] times = {dM.format(day(1, 0)), "11:00", "10:00", dM.format(day(2, 0)), "11:00", "10:00"};
        for (int i = 0; i < 6; i++) {
            assertEquals(times[i], text(list.getChildAt(i), R.id.cell_timeTv));
        }
        // Row 0 is day 1's daily record, whose max is 30 + 5 = 35. Row 1 is that day's 11:00
        // record, whose current temperature is 32.
        assertEquals(td.formatTempWithUnit(35), text(list.getChildAt(0), R.id.cell_tempMaxTv));
        assertEquals(td.formatTempWithUnit(32), text(list.getChildAt(1), R.id.cell_tempCurTv));
    }

    static ListView laidOut(ListView list) {
        // Exact 480 by 2000 pixel specs leave room for every row these tests read. ListView only
        // creates child views for the rows that fit in its height.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    static i.a.f.d_2 series(i.a.f.c_2 set, String title) {
        // Scans the set's a list for a matching title. If none matches, the test fails with the
        // title in the message.
        for (i.a.f.d_2 series : set.a) {
            if (series.title.equals(title)) {
                return series;
            }
        }
        throw new AssertionError("no series " + title);
    }

    /** The daily max temperatures of download() as (time, value) points. */
    static void assertMaxTemps(i.a.f.d_2 series) {
        // The two daily records give two points. Point 1 sits at the start of day 1, and the
        // values 25 and 35 are 20 + 5 and 30 + 5, oldest first.
        assertEquals(2, series.points.size());
        assertEquals(day(1, 0).getTime(), series.points.get(1)[0], 0);
        assertEquals(25, series.points.get(0)[1], 0);
        assertEquals(35, series.points.get(1)[1], 0);
    }

    static void drag(View slider, float fromX, float toX) {
        // Sends a down at fromX, then a single move to toX 10 ms later, both at height 10, with no
        // up event.
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, 10, 0));
    }

    @Test
    public void calendarShadesByAgeAndListsPickedDay() {
        pair(3);
        AppHost.startService();
        HistoryActivity history = openHistory();
        // Idling lets the switch to calendar mode finish before fragment() reads the frame.
        history.calendarButton.performClick();
        ShadowLooper.idleMainLooper();
        CalendarFragment calendar = (CalendarFragment) fragment(history);
        CaldroidFragment page = calendar.calendarPage;

        // never downloaded: the last 7 days hold hourly records on the sensor, the last 30 daily ones
        assertEquals(history.getColor(R.color.calendar_hour_avail_background), shade(history, page, day(3, 0)));
        assertEquals(history.getColor(R.color.calendar_day_avail_background), shade(history, page, day(15, 0)));
        assertEquals(history.getColor(R.color.calendar_normal_background), shade(history, page, day(45, 0)));
        // After the records are stored, day 3's cell falls back to the normal shade. The expected
        // shade therefore depends on what has been downloaded as well as on a day's age.
        accept(history, download());
        assertEquals(history.getColor(R.color.calendar_normal_background), shade(history, page, day(3, 0)));

        // No day is picked yet, so the record list under the calendar starts empty.
        assertEquals(0, calendar.recordAdapter.getCount());
        Date picked = day(1, 0);
        // Calls the Caldroid listener directly, as a tap would, with no cell view. Day 1 holds
        // three records: its daily record and the 10:00 and 11:00 hours. Here they are listed
        // oldest first, so item 2 is 11:00.
        calendar.calendarPage.getCaldroidListener().onSelectDate(picked, null);
        ShadowLooper.idleMainLooper();
        assertEquals(3, calendar.recordAdapter.getCount());
        assertEquals(day(1, 11), ((SensorRecord) calendar.recordAdapter.getItem(2)).dateCreated);
        // Every adapter in the pager, not only the visible month's, must carry the picked date.
        for (CaldroidGridAdapter adapter : calendar.calendarPage.getDatePagerAdapters()) {
            assertEquals(picked, ((CalendarPage.DayCellAdapter) adapter).selectedDate);
        }
    }

    /** A paired sensor's downloaded records, shown in graph mode. */
    WeatherGraphFragment openGraph() {
        // Same seeding as the other tests, then a click on the graph button.
        pair(3);
        AppHost.startService();
        HistoryActivity history = openHistory();
        accept(history, download());
        history.graphButton.performClick();
        ShadowLooper.idleMainLooper();
        return (WeatherGraphFragment) fragment(history);
    }

    @Test
    public void graphDrawsStoredRecordsAndSliderMovesValues() {
        WeatherGraphFragment graph = openGraph();
        // One series for each of the four default plots from pair(3).
        assertEquals(4, graph.chartSeriesSet.a.size());
        assertMaxTemps(series(graph.chartSeriesSet, "Garden Max Temp 1"));
        // The renderer's j field is expected to hold "dd / MM" here. It holds "HH:mm" in
        // selectPlotsSavesChosenPlotsForTheGraph, where only hourly records are plotted.
        assertEquals("dd / MM", graph.chartRenderer.j);

        TemperatureDisplay td = TemperatureDisplay.instance;
        // Before any drag, the indicator reads 25, which is day 2's daily max.
        assertEquals(td.formatTempWithUnit(25), maxTemp(graph).getText().toString());
        int width = graph.sliderView.getWidth();
        // Guards the drag arithmetic below: with width 0, every target x would be 0.
        assertTrue(width > 0);
        // Places day 1 as a fraction of the range from chartModel.g() to chartModel.f().
        // Multiplying by the slider width turns that into the x where the drag ends; for example,
        // a fraction of 0.5 on a 480 pixel slider gives x 240.
        double position = (day(1, 0).getTime() - graph.chartModel.g()) / (graph.chartModel.f() - graph.chartModel.g());
        drag(graph.sliderView, width / 2f, (float) (position * width));
        assertEquals(td.formatTempWithUnit(35), maxTemp(graph).getText().toString());

        // rebuilt on coming back from Select plots: the new line is in the middle, and so are the values
        ((HistoryActivity) graph.getActivity()).onActivityResult(42, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(td.formatTempWithUnit(25), maxTemp(graph).getText().toString());
        // the header's panel opens after a drag: the resized line is in the middle, and so are both values
        drag(graph.sliderView, width / 2f, (float) (position * width));
        assertEquals(td.formatTempWithUnit(35), maxTemp(graph).getText().toString());
        // After the header is clicked, the indicator and the detail holder at index 1 both come
        // back to day 2's 25.
        graph.indicatorContainer.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(td.formatTempWithUnit(25), maxTemp(graph).getText().toString());
        assertEquals(td.formatTempWithUnit(25), graph.detailHolders.get(1).maxView.getText().toString());
    }

    static TextView maxTemp(WeatherGraphFragment graph) {
        // Picks the holder of the first default plot (dataType 10, plotType 200) from ADDR's own
        // holder list in deviceHolders.
        for (WeatherGraphFragment.IndicatorHolder holder : graph.deviceHolders.get(ADDR).holders) {
            if (holder.type == 10 && holder.kind == 200) {
                return holder.valueView;
            }
        }
        throw new AssertionError("no max temp 1 plot");
    }

    @Test
    public void selectPlotsSavesChosenPlotsForTheGraph() {
        pair(3);
        AppHost.startService().getSensor(ADDR).dirty = true;
        HistoryActivity history = openHistory();
        accept(history, download());
        history.graphButton.performClick();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) history.selectPlotFrame).getChildAt(0).performClick();
        ShadowActivity.IntentForResult request = shadowOf(history).getNextStartedActivityForResult();

        SelectPlotsActivity select = Robolectric.buildActivity(SelectPlotsActivity.class, request.intent).setup().get();
        ShadowLooper.idleMainLooper();
        View row = laidOut(select.listView).getChildAt(0);
        // The screen opens with the default plots' boxes checked; humidity min is the one asserted
        // here.
        assertTrue(((CheckBox) row.findViewById(R.id.checkbox_humid_min)).isChecked());
        // Each click toggles one box. The single plot saved below shows that the four default
        // boxes were cleared and temperature-1 current was checked.
        for (int id : new int[] {R.id.checkbox_temp1_max, R.id.checkbox_temp1_min, R.id.checkbox_humid_max, R.id.checkbox_humid_min, R.id.checkbox_temp1_current}) {
            row.findViewById(id).performClick();
        }
        ((ViewGroup) select.findViewById(R.id.frame_btn_compare)).getChildAt(0).performClick();
        assertTrue(select.isFinishing());

        ArrayList<PlotHistory> plots = PlotHistory.loadForAddress(ADDR);
        // Only the current-temperature plot is left, stored as dataType 10 with plotType 100. It
        // takes colour 0, which was freed when temperature-1 max was cleared.
        assertEquals(1, plots.size());
        assertEquals(10, plots.get(0).dataType);
        assertEquals(100, plots.get(0).plotType);
        assertEquals(TemperatureDisplay.colors[0], plots.get(0).color);

        // Delivering the result, even as RESULT_CANCELED, makes the history screen reload its
        // plots, so the graph now holds the one saved series.
        shadowOf(history).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        WeatherGraphFragment graph = (WeatherGraphFragment) fragment(history);
        assertEquals(1, graph.chartSeriesSet.a.size());
        i.a.f.d_2 current = series(graph.chartSeriesSet, "Garden Current Temp 1");
        // The four points are the hourly current temperatures 21, 22, 31 and 32, oldest first, so
        // point 3 is 32.
        assertEquals(4, current.points.size());
        assertEquals(32, current.points.get(3)[1], 0);
        // hourly records of two days fit in less than 2.5 days: the axis shows hours
        assertEquals("HH:mm", graph.chartRenderer.j);
    }

    /** The colour of a day's cell, drawn by the page's own cell adapter for that month. */
    static int shade(HistoryActivity history, CaldroidFragment page, Date date) {
        // Calendar.MONTH counts from 0, hence the + 1. The page's caldroid data and extra data are
        // passed through, so the cell is shaded as the page itself would shade it.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        CalendarPage.DayCellAdapter adapter = new CalendarPage.DayCellAdapter(history, c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR), page.getCaldroidData(), page.getExtraData());
        // Finds the cell by converting the date to Caldroid's date-time type. A date outside this
        // month's list gives -1, and getView then fails.
        int position = adapter.getDatetimeList().indexOf(CalendarHelper.convertDateToDateTime(date));
        return color(adapter.getView(position, null, new FrameLayout(history)));
    }

    static int color(View view) {
        // Throws ClassCastException if the background is anything other than a ColorDrawable.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void plotColoursAreTakenAndFreed() {
        pair(7);
        // pair(7) stores the same four default plots as for type 3, holding colours 0 to 3.
        AppHost.startService().getSensor(ADDR).dirty = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectPlotsActivity.class).putExtra("address", ADDR);
        SelectPlotsActivity select = Robolectric.buildActivity(SelectPlotsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Row 0 is the only sensor's row; all its checkboxes and colour swatches are read from
        // this one view.
        View row = laidOut(select.listView).getChildAt(0);

        // the four default plots hold colours 0-3: the next ones take 4 and 5
        row.findViewById(R.id.checkbox_temp2_max).performClick();
        row.findViewById(R.id.checkbox_temp2_min).performClick();
        assertEquals(TemperatureDisplay.colors[4], color(row.findViewById(R.id.view_temp2_max)));
        assertEquals(TemperatureDisplay.colors[5], color(row.findViewById(R.id.view_temp2_min)));
        // no colour left: refused
        CheckBox current = row.findViewById(R.id.checkbox_temp2_current);
        current.performClick();
        assertFalse(current.isChecked());
        // unchecking frees its colour for the next
        row.findViewById(R.id.checkbox_temp1_max).performClick();
        current.performClick();
        assertTrue(current.isChecked());
        assertEquals(TemperatureDisplay.colors[0], color(row.findViewById(R.id.view_temp2_current)));
        // a refused plot is not saved: one plot a colour
        row.findViewById(R.id.checkbox_temp1_max).performClick();
        assertFalse(((CheckBox) row.findViewById(R.id.checkbox_temp1_max)).isChecked());
        ((ViewGroup) select.findViewById(R.id.frame_btn_compare)).getChildAt(0).performClick();
        // Six plots are saved: the four defaults with temperature-1 max swapped for temperature-2
        // current, plus temperature-2 max and min.
        assertEquals(6, PlotHistory.loadForAddress(ADDR).size());
    }

    @Test
    public void negativeReadingsAndASingleRecordPlotInTheDisplayUnit() {
        pair(3);
        AppHost.startService();
        // TemperatureDisplay.instance is shared static state, so the unit is switched inside try
        // and set back to Celsius in finally, for the tests that follow.
        TemperatureDisplay.instance.unit = TemperatureDisplay.TempUnit.Fahrenheit;
        try {
            HistoryActivity history = openHistory();
            // A single daily record at -40 C, which makes its max -35 C.
            accept(history, Arrays.asList(record(day(1, 0), false, -40)));
            history.graphButton.performClick();
            ShadowLooper.idleMainLooper();
            WeatherGraphFragment graph = (WeatherGraphFragment) fragment(history);

            // one record gives two points of the same converted value: -35 C is -31 F
            i.a.f.d_2 max = series(graph.chartSeriesSet, "Garden Max Temp 1");
            assertEquals(2, max.points.size());
            assertEquals(-31, max.points.get(0)[1], 0.01);
            assertEquals(-31, max.points.get(1)[1], 0.01);
            // all below zero: the temperature axis ends below zero too
            assertTrue(graph.chartModel.maxY[0] < 0);
        } finally {
            TemperatureDisplay.instance.unit = TemperatureDisplay.TempUnit.Celsius;
        }
    }

    @Test
    public void graphActivityDrawsTheSensorsRecords() {
        pair(3);
        AppHost.startService();
        // The records are stored through a history screen first; GraphActivity then opens on the
        // same address and must find them.
        accept(openHistory(), download());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GraphActivity.class).putExtra("address", ADDR);
        // resolveActivity returns null unless the manifest declares GraphActivity.
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0) != null);
        GraphActivity graph = Robolectric.buildActivity(GraphActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(4, graph.series.a.size());
        // The first series in the set is expected to be the max temperature of the first default
        // plot.
        assertMaxTemps(graph.series.a.get(0));
        // The chart view must also be attached to the layout, not only created.
        assertTrue(graph.chartView.getParent() != null);
    }

    @Test
    public void tappingAGraphHeaderOpensAndClosesItsDetail() {
        WeatherGraphFragment graph = openGraph();

        // Child 0 is the header of the one paired device. A second click on it must hide the panel
        // and clear detailVisible.
        View header = graph.indicatorContainer.getChildAt(0);
        header.performClick();
        assertEquals(View.VISIBLE, graph.detailLayout.getVisibility());
        assertEquals("Garden", graph.highlightedName.getText().toString());
        assertFalse(graph.detailHolders.isEmpty());
        header.performClick();
        assertEquals(View.GONE, graph.detailLayout.getVisibility());
        assertFalse(graph.detailVisible);
    }

    /** Picks a sensor by alias in the title's sensor picker (devicesClicked). */
    static void pickSensor(HistoryActivity history, String alias) {
        // Clicking the title opens an IntegerPickerDialog listing the sensors' aliases. The picker
        // is set to the alias's index, so an alias that is not listed would give -1.
        history.titleView.performClick();
        IntegerPickerDialog picker = (IntegerPickerDialog) ShadowDialog.getLatestDialog();
        picker.picker.setValue(Arrays.asList(picker.picker.getDisplayedValues()).indexOf(alias));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(alias, history.titleView.getText().toString());
    }

    @Test
    public void switchingSensorRefreshesEachMode() {
        pair(3);
        // Shed is saved directly rather than through pair(), so it has no plots and no records.
        Sensor shed = new Sensor("C0:00:00:00:00:02");
        shed.alias = "Shed";
        shed.sensorType = 3;
        shed.paired = true;
        shed.save();
        AppHost.startService();
        HistoryActivity history = openHistory();
        accept(history, download());

        ListFragment list = (ListFragment) fragment(history);
        // The same ListFragment and ListView stay in place across the switches: the list reloads
        // to 0 rows for Shed and back to 6 for Garden.
        pickSensor(history, "Shed");
        assertEquals(0, list.listView.getCount());
        pickSensor(history, "Garden");
        assertEquals(6, list.listView.getCount());

        history.calendarButton.performClick();
        ShadowLooper.idleMainLooper();
        CalendarFragment calendar = (CalendarFragment) fragment(history);
        // With day 1 already picked, the switch to Shed must clear that day's records and point
        // the calendar's keyForAddress extra at the new sensor.
        calendar.calendarPage.getCaldroidListener().onSelectDate(day(1, 0), null);
        pickSensor(history, "Shed");
        assertEquals(0, calendar.recordAdapter.getCount());
        assertEquals(shed.address, calendar.calendarPage.getExtraData().get("keyForAddress"));

        history.graphButton.performClick();
        ShadowLooper.idleMainLooper();
        WeatherGraphFragment graph = (WeatherGraphFragment) fragment(history);
        // Shed has no plots, so its graph shows no header. Switching back to Garden restores one
        // header and four series.
        assertEquals(0, graph.indicatorContainer.getChildCount());
        pickSensor(history, "Garden");
        assertEquals(1, graph.indicatorContainer.getChildCount());
        assertEquals(4, graph.chartSeriesSet.a.size());
    }
}
