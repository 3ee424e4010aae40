/*
 * Shows a month calendar for one sensor address beside a list of that sensor's records for a
 * chosen day. onCreate loads today's records into a RecordAdapter. onCreateView then builds a
 * CalendarPage, stores today and the address in its shared extra data, picks a header layout by
 * sensor type and puts the page into the calendar frame. Picking a day reloads the list and moves
 * the highlight, while address or data changes go through refreshData, which redraws every month
 * page and reloads the last picked day.
 */
package app.graph;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.database.Sensor;
import app.database.SensorRecord;

import androidx.fragment.app.FragmentTransaction;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CaldroidListener;

import util.codec.ByteCodec;

import hk.com.obmero.weather.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class CalendarFragment extends RefreshFragment {
    /**
     * The sensor address whose records are shown; read from the arguments in onCreate and replaced
     * by onAddressChanged.
     */
    public String address;
    /**
     * Day last picked in the calendar; null until the user picks one, and refreshData reloads the
     * list only when it is set.
     */
    public Date lastDate;
    public CaldroidFragment calendarPage;
    public ArrayList<SensorRecord> records;
    public RecordAdapter recordAdapter;

    public static CalendarFragment newInstance(String address) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putString("address", address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // recordAdapter must already exist here; it is built in onCreate, which the fragment
        // lifecycle runs before onCreateView.
        View view = inflater.inflate(R.layout.fragment_calendar, group, false);

        /* Calendar */

        this.calendarPage = new CalendarPage();

        // Setup arguments
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so one is added: in March get returns 2 and the page
        // receives 3.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        // Passed to Caldroid so the grid is not forced to six week rows.
        args.putBoolean("sixWeeksInCalendar", false);

        calendarPage.setArguments(args);

        // Set up
        Map<String, Object> extraData = calendarPage.getExtraData();

        // Pass selected date information to calendar
        Calendar cs = Calendar.getInstance();
        // DayCellAdapter compares this date with equals against each cell's date, so it goes
        // through ByteCodec.startOfDay before being stored.
        cs = ByteCodec.startOfDay(cs);
        Date calSelectedDate = cs.getTime();
        extraData.put("keyForDate", calSelectedDate);
        // DayCellAdapter.getView reads the address from this shared map to colour cells and look
        // up records; refreshData overwrites it later.
        extraData.put("keyForAddress", address);

        // Setup listener
        final CaldroidListener listener = new CaldroidListener() {
            @Override
            public void onSelectDate(Date date, View view) {
                // The picked day's records replace the list, and the highlight moves to that day
                // on every month page.
                lastDate = date;
                records = SensorRecord.findOnDay(address, date);
                recordAdapter.records = records;
                recordAdapter.notifyDataSetChanged();
                for (CaldroidGridAdapter adapter : calendarPage.getDatePagerAdapters()) {
                    ((CalendarPage.DayCellAdapter) adapter).setSelectedDate(date);
                }
            }
        };
        // Setup Caldroid
        calendarPage.setCaldroidListener(listener);

        // Sensor type picks the header: 1 gives single temperature, 3 gives indoor, and any other
        // value gives in/outdoor, the same mapping ListFragment.addHeader and RecordAdapter use.
        Sensor sensor = Sensor.findByAddress(address);

        LinearLayout headerLayout = view.findViewById(R.id.list_header);
        View headerView = null;
        switch (sensor.sensorType) {
            default:
                headerView = inflater.inflate(R.layout.header_inoutdoor, headerLayout, false);
                break;
            case 1:
                headerView = inflater.inflate(R.layout.header_singletemp, headerLayout, false);
                break;
            case 3:
                headerView = inflater.inflate(R.layout.header_indoor, headerLayout, false);
                break;
        }

        headerLayout.addView(headerView);

        ListView listView = view.findViewById(R.id.calendar_list);
        listView.setAdapter(recordAdapter);


        // The page goes in through the activity's fragment manager, into the calendar_frame
        // container of this fragment's layout.
        FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar_frame, calendarPage);
        t.commit();

        return view;
    }

    @Override
    public void onAddressChanged(String address) {
        this.address = address;
        refreshData();
    }

    @Override
    public void onDataChanged() {
        refreshData();
    }

    public final void refreshData() {
        Map<String, Object> extraData = calendarPage.getExtraData();
        extraData.put("keyForAddress", address);
        // Every month page adapter redraws, so cell colours and record indicators follow the new
        // address or data.
        for(CaldroidGridAdapter adapter : calendarPage.getDatePagerAdapters()) {
            adapter.notifyDataSetChanged();
        }

        if(lastDate != null) {
            records = SensorRecord.findOnDay(address, lastDate);
            recordAdapter.records = records;
            recordAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.address = getArguments().getString("address");
        // The sensor type is read here and handed to RecordAdapter, where it decides the row
        // layouts.
        Sensor sensor = Sensor.findByAddress(address);
        int sensorType = sensor.sensorType;
        // This is a static field, so the red weekday colour applies to the weekday cells of every
        // CalendarPage drawn after this point.
        CalendarPage.weekdayTextColor = Color.RED;
        Calendar cur = Calendar.getInstance();
        cur = ByteCodec.startOfDay(cur);
        Date date = cur.getTime();

        // The list first shows today's records, before any day is picked.
        records = SensorRecord.findOnDay(address, date);
        recordAdapter = new RecordAdapter(getActivity().getLayoutInflater(), sensorType, records);
    }
}
