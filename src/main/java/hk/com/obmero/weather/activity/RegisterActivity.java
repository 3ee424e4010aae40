/*
 * Lists sensors discovered by the bound service and lets the user pair one of them. Once the
 * service is ready, the "is high temp" intent extra decides whether candidate or non-candidate
 * sensors are shown and which discovery broadcast refreshes the list. Tapping a row's button moves
 * that sensor from the service's candidate map into its registered map. Before that, it saves a
 * temporary preset, default plots and alert settings, then broadcasts "paired" and usually closes
 * the screen. Location permissions are requested on creation, and a progress bar is hidden after
 * ten seconds.
 */
package hk.com.obmero.weather.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

import app.database.NotificationAlert;
import app.database.PlotHistory;
import app.database.Sensor;
import app.database.TemperatureDisplay;
import app.preset.Preset;
import app.ui.handler.BaseServiceActivity;
import app.ui.handler.LocationPermissions;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;

import java.util.ArrayList;

public class RegisterActivity extends BaseServiceActivity {

    /**
     * The adapter reads this list directly, so the list is updated by reassigning this field and
     * then calling notifyDataSetChanged.
     */
    public ArrayList<Sensor> sensors = new ArrayList<>();

    public ListView listView;
    public SensorAdapter adapter;
    /**
     * Read from the "is high temp" extra, defaulting to false; it picks the sensor list, the
     * broadcast action listened for, and whether a failed pairing shows a dialog.
     */
    public boolean highTemp;
    public ProgressBar progressBar;

    @Override
    public void onServiceReady() {
        // Empties the service's candidate map before the list is read; the click handler later
        // looks up the tapped sensor in this map by its address.
        service.candidates.clear();
        sensors = highTemp ? service.getCandidateSensors() : service.getNonCandidateSensors();

        // Only one action is added, so the receiver refreshes only for the discovery stream that
        // matches the current mode.
        IntentFilter filter = new IntentFilter();
        if (highTemp) {
            filter.addAction("high temp discovered");
        } else {
            filter.addAction("discovered");
        }

        // The adapter is created here rather than in onCreate because its methods read sensors,
        // which is only filled once the service is available.
        adapter = new SensorAdapter();
        listView.setAdapter(adapter);
        broadcastManager.registerReceiver(discoveryReceiver, filter);
    }

    @Override
    public void onDestroy() {
        broadcastManager.unregisterReceiver(discoveryReceiver);
        super.onDestroy();
    }

    public BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Each matching broadcast rebuilds the whole list from the service instead of
            // appending the one sensor found.
            if (action.equals("discovered")) {
                sensors = service.getNonCandidateSensors();
                adapter.notifyDataSetChanged();
            } else if (action.equals("high temp discovered")) {
                sensors = service.getCandidateSensors();
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void setupActionBar() {
        // The action bar is hidden while its custom view is swapped in and the unused buttons are
        // removed, then shown again at the end.
        super.getActionBar().hide();
        super.getActionBar().setDisplayShowHomeEnabled(false);
        super.getActionBar().setDisplayShowTitleEnabled(false);
        super.getActionBar().setDisplayShowCustomEnabled(true);
        super.getActionBar().setCustomView(R.layout.custom_actionbar);
        TextView titleTextView = (TextView) findViewById(R.id.actionbar_title);
        titleTextView.setText(R.string.actionbar_sensors);
        ImageView rightbutton = (ImageView) findViewById(R.id.actionbar_right_but);
        rightbutton.setVisibility(View.GONE);
        ImageView rightbutton2 = (ImageView) findViewById(R.id.actionbar_right_but2);
        rightbutton2.setVisibility(View.GONE);
        FrameLayout btncompare = (FrameLayout) findViewById(R.id.frame_btn_compare);
        btncompare.setVisibility(View.GONE);
        ImageView rightbutton3 = (ImageView) findViewById(R.id.actionbar_right_but3);
        rightbutton3.setVisibility(View.GONE);
        findViewById(R.id.actionbar_placeholder).setVisibility(View.VISIBLE);
        super.getActionBar().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        listView = (ListView) findViewById(R.id.register_list);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // The Handler posts to the main thread, so the progress bar is hidden 10000 ms after
        // creation whether or not anything was discovered.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        }, 10000);
        highTemp = getIntent().getBooleanExtra("is high temp", false);

        // Request code 7 is the value matched in onRequestPermissionsResult below.
        if (!PermissionUtils.hasSelfPermissions(this, LocationPermissions.locationPermissions)) {
            ActivityCompat.requestPermissions(this, LocationPermissions.locationPermissions, 7);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 7:
                // On denial, a false rationale flag leads to a dialog whose text points to the
                // "never ask" state; otherwise only a short toast is shown.
                if (!PermissionUtils.verifyPermissions(grantResults)) {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(this, LocationPermissions.locationPermissions)) {
                        new AlertDialog.Builder(this).setMessage(R.string.permission_location_neverask).setPositiveButton(R.string.alert_confirm, null).show();
                    } else {
                        Toast.makeText(this, R.string.permission_denied_warning, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    public class SensorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sensors.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId carry no data; getView reads sensors by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final Sensor sensor = sensors.get(position);

            // Rows are recycled, so every view and the click listener are set again on each call;
            // otherwise a reused row would keep the previous sensor.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listcell_unregis_adapter, parent, false);
            }

            TextView tv2 = (TextView) convertView.findViewById(R.id.list_sensor_title);
            tv2.setText("THERMSmart");

            // display sensor's address
            TextView tv = (TextView) convertView.findViewById(R.id.list_unreg_sensor_name);
            tv.setText(sensor.address);

            ImageButton btn = (ImageButton) convertView.findViewById(R.id.list_regsensor_btn);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays true unless the address is already registered or the pending limit
                    // below is hit.
                    boolean success = true;
                    AFService service = RegisterActivity.this.service;
                    String addr = sensor.address;
                    Context ctx = getApplicationContext();

                    // service.sensors is keyed by address, so a key that is already present means
                    // this sensor is registered and pairing fails.
                    if (!service.sensors.containsKey(addr)) {
                        Sensor s = service.candidates.get(addr);

                        // max num reached
                        if (s.sensorType == 4
                                && service.getSortedPendingSensors().size() == 3) {
                            success = false;
                        } else {
                            // The paired flag is saved right away, and the sensor is saved again
                            // after each group of changes below.
                            s.paired = true;
                            s.save();

                            // Each pairing creates a temporary custom preset; it is saved before
                            // its presetId is copied onto the sensor.
                            Preset preset = new Preset();
                            preset.name = ctx.getResources().getString(R.string.custom_preset_name_1);
                            preset.isTemp = true;
                            preset.type = Preset.PresetType.UserCustomPresets;
                            preset.save();

                            // Associate this 'temp' preset to the sensor we're
                            // registering
                            s.presetId = preset.presetId;
                            s.preset = preset;
                            s.save();

                            // on register, lock the sensor initially
                            s.locked = true;

                            // A null or empty alias gets a default, for example sensorId 12 gives
                            // "THERMSmart 12".
                            if (s.alias == null || s.alias.length() == 0) {
                                s.alias = "THERMSmart " + s.sensorId;
                            }

                            // enable sensor for downloading data
                            s.shouldRemindDownload = true;

                            //add default plot chart
                            if (PlotHistory.loadForAddress(s.address).size() == 0) {
                                // Plots are created only when the address has no plot history:
                                // type 1 gets two plots, other types get four. Colors come from
                                // TemperatureDisplay.colors by index, so that array needs at least
                                // as many entries as plots.
                                int[] dataTypes;
                                int[] plottypes;
                                if (s.sensorType == 1) {
                                    dataTypes = new int[]{10, 10};
                                    plottypes = new int[]{200, 300};
                                } else {
                                    dataTypes = new int[]{10, 10, 20, 20};
                                    plottypes = new int[]{200, 300, 200, 300};
                                }
                                for (int i = 0; i < plottypes.length; i++) {
                                    PlotHistory plotHistory = new PlotHistory((s.address));
                                    plotHistory.color = TemperatureDisplay.colors[i];
                                    plotHistory.dataType = dataTypes[i];
                                    plotHistory.plotType = plottypes[i];
                                    plotHistory.histAddress = (s.address);
                                    plotHistory.save();
                                    s.plots.add(plotHistory);
                                }
                            }

                            //set alerts
                            ArrayList<NotificationAlert> alertlist = NotificationAlert.loadForAddress(s.address);
                            // Existing alerts for the address are switched off and the sensor's
                            // alert flags are refreshed; if none exist, default rules are added
                            // instead.
                            if (alertlist.size() > 0) {
                                for (NotificationAlert a : alertlist) {
                                    if (a.isOn) {
                                        a.setOn(false);
                                        a.save();
                                    }
                                }
                                s.refreshAlertFlags();
                            } else {
                                s.addDefaultRules();
                            }
                            s.save();

                            // The sensor enters the service's registered map, and its rules are
                            // read back from storage after the alert changes above, so the
                            // notifier gets their current state.
                            service.sensors.put(addr, s);
                            service.notifier.rulesByAddress.putAll(addr, NotificationAlert.loadForAddress(addr));

                            // immediately setup noon log reminder
                            if (s.data != null && s.data.sensorCode != 4) {
                                service.scheduleNoonReminder(addr);
                            }

                            // The sensor is removed from the candidates, and the "paired"
                            // broadcast carries its address under "macAddress" for other
                            // listeners.
                            service.candidates.remove(addr);

                            Intent i = new Intent("paired");
                            i.putExtra("macAddress", addr);
                            service.broadcaster.sendBroadcast(i);
                        }
                    } else {
                        success = false;
                    }

                    // Only a failure in high-temp mode keeps the screen open with a dialog;
                    // success, or a failure in normal mode, closes the activity.
                    if (!success && highTemp) {
                        new AlertDialog.Builder(RegisterActivity.this)
                                .setTitle(R.string.alert_title)
                                .setMessage(R.string.high_temp_full)
                                .setPositiveButton(R.string.alert_confirm, null).show();
                    } else {
                        finish();
                    }
                }
            });
            return convertView;
        }
    }
}
