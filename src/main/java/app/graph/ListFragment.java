/*
 * Lists a sensor's daily records, hourly ones included, under a fixed header whose layout depends
 * on the sensor type. onCreate loads the records and builds the adapter, and onCreateView attaches
 * the adapter and the header. An address change rebuilds both for the new sensor, while a data
 * change reloads records into the existing adapter.
 */
package app.graph;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.database.Sensor;
import app.database.SensorRecord;

import hk.com.obmero.weather.R;

import java.util.ArrayList;

public class ListFragment extends RefreshFragment {
    public String address;
    /**
     * Sensor type: 1 gives single temperature, 3 indoor, and any other value in/outdoor.
     */
    public int headerType;
    public ArrayList<SensorRecord> records = new ArrayList<>();
    public LinearLayout headerLayout;
    public RecordAdapter recordAdapter;
    public ListView listView;

    public static ListFragment newInstance(String address) {
        ListFragment fragment = new ListFragment();
        Bundle args = new Bundle();
        args.putString("address", address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);

        // recordAdapter comes from onCreate, which runs before onCreateView.
        listView = view.findViewById(R.id.recordList);

        listView.setAdapter(recordAdapter);

        headerLayout = view.findViewById(R.id.fixedHeader);

        addHeader(inflater);

        return view;
    }

    @Override
    public void onAddressChanged(String address) {
        this.address = address;
        Sensor sensor = Sensor.findByAddress(address);
        // A new adapter is built instead of swapping the list, because RecordAdapter takes
        // headerType only in its constructor and uses it to pick row layouts. This method uses
        // listView and headerLayout, so it needs onCreateView to have run.
        headerType = sensor.sensorType;
        records = SensorRecord.findDailyWithHourly(address);
        recordAdapter = new RecordAdapter(getActivity().getLayoutInflater(), headerType, records);
        listView.setAdapter(recordAdapter);
        addHeader(getActivity().getLayoutInflater());
    }

    @Override
    public void onDataChanged() {
        // The sensor type is unchanged here, so the existing adapter just gets the new list.
        records = SensorRecord.findDailyWithHourly(address);
        recordAdapter.records = records;
        recordAdapter.notifyDataSetChanged();
    }

    public void addHeader(LayoutInflater inflater) {
        // Cleared first so that repeated calls, such as from onAddressChanged, replace the header
        // instead of stacking another one.
        headerLayout.removeAllViews();
        View headerView = null;
        switch (headerType) {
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.address = getArguments().getString("address");
        records = SensorRecord.findDailyWithHourly(address);
        Sensor sensor = Sensor.findByAddress(address);
        headerType = sensor.sensorType;

        recordAdapter = new RecordAdapter(getActivity().getLayoutInflater(), headerType, records);
    }
}
