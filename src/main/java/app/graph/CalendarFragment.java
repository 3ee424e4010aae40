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

import b.d.a.n;

import c.f.a.c_2;
import c.f.a.d_2;
import c.f.a.e_2;

import util.codec.ByteCodec;

import hk.com.obmero.weather.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class CalendarFragment extends RefreshFragment {
    public String address;
    public Date lastDate;
    public c_2 calendarPage;
    public ArrayList<SensorRecord> records;
    public RecordAdapter recordAdapter;

    public static CalendarFragment newInstance(String address) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle args = new Bundle();
        args.putString("address", address);
        fragment.T(args);
        return fragment;
    }

    @Override
    public View A(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar, group, false);

        /* Calendar */

        this.calendarPage = new CalendarPage();

        // Setup arguments
        Bundle args = new Bundle();
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so it is stored one-based here; March is passed as 3.
        args.putInt("month", cal.get(Calendar.MONTH) + 1);
        args.putInt("year", cal.get(Calendar.YEAR));
        args.putBoolean("sixWeeksInCalendar", false);

        calendarPage.T(args);

        // Set up
        HashMap<String, Object> extraData = calendarPage.A0;

        // Pass selected date information to calendar
        Calendar cs = Calendar.getInstance();
        // The selected date is cut to the start of today so it can equal a cell's date in
        // DayCellAdapter's equals check.
        cs = ByteCodec.startOfDay(cs);
        Date calSelectedDate = cs.getTime();
        extraData.put("keyForDate", calSelectedDate);
        extraData.put("keyForAddress", address);

        // Setup listener
        final e_2 listener = new e_2() {
        };
        // Setup Caldroid
        calendarPage.L0 = listener;

        Sensor sensor = Sensor.findByAddress(address);

        LinearLayout headerLayout = view.findViewById(R.id.list_header);
        View headerView = null;
        // Sensor type 1 and type 3 have their own headers, and every other value uses the
        // in/outdoor header. This is the same mapping that ListFragment and RecordAdapter use.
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


        n t = new b.d.a.a_2((b.d.a.i_2) e().e());
        t.c(R.id.calendar_frame, calendarPage);
        t.b();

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

    /**
     * This runs on an address change and on each download. It updates the address in the shared
     * map and redraws every page adapter, so the shading and indicators follow the current sensor.
     * The record list reloads only when lastDate is non-null.
     */
    public final void refreshData() {
        HashMap<String, Object> extraData = calendarPage.A0;
        extraData.put("keyForAddress", address);
        for(d_2 adapter : calendarPage.F0) {
            adapter.notifyDataSetChanged();
        }

        if(lastDate != null) {
            records = SensorRecord.findOnDay(address, lastDate);
            recordAdapter.records = records;
            recordAdapter.notifyDataSetChanged();
            Date date = lastDate;
            lastDate = date;
        }
    }

    @Override
    public void z(Bundle savedInstanceState) {
        super.z(savedInstanceState);
        this.address = g.getString("address");
        Sensor sensor = Sensor.findByAddress(address);
        int sensorType = sensor.sensorType;
        c.f.a.i_2.a = Color.RED;
        Calendar cur = Calendar.getInstance();
        cur = ByteCodec.startOfDay(cur);
        Date date = cur.getTime();

        // The list starts with today's records. The adapter is created here so it exists before
        // the view is built and set on the list.
        records = SensorRecord.findOnDay(address, date);
        recordAdapter = new RecordAdapter(e().getLayoutInflater(), sensorType, records);
    }
}
