/*
 * Lists the high-temperature sensors held by a bound service, with one cell per sensor showing its
 * reading, signal, battery bar, preset name and countdown. Service broadcasts either set
 * needsRefresh or act at once: they reload the list, show the search result, show an error in the
 * connecting dialog, or refresh the adapter. A Timer started in onResume and cancelled in onPause
 * runs RefreshTimerTask every 500 ms. Cell buttons call static helpers that start, pause or reset
 * a preset countdown, queue the sensor in service.pendingAddresses, or search for the sensor
 * behind a connecting dialog.
 */
package hk.com.obmero.weather.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ble.task.SearchTask;
import app.database.Sensor;
import app.database.SensorData;
import app.database.TemperatureDisplay;
import app.preset.Preset;
import app.preset.PresetTimer;
import app.preset.TimerState;
import app.ui.handler.AdapterRefreshTask;
import app.ui.handler.BaseServiceActivity;
import app.ui.handler.HighTempLocationPermissions;
import app.ui.handler.LocationPermissionListener;
import app.ui.handler.RefreshTimerTask;
import androidx.core.app.ActivityCompat;
import permissions.dispatcher.PermissionUtils;

import util.codec.ByteCodec;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class HighTempMainActivity extends BaseServiceActivity {
    /**
     * Set true in onResume and false in onPause; while false the receiver drops every broadcast
     * and toList does nothing.
     */
    public boolean resumed = false;
    /**
     * Replaced as a whole by service.getSortedPendingSensors; it starts empty from the
     * constructor, so the list shows no rows until the service is ready.
     */
    public ArrayList<Sensor> devices;
    public ListView listView;
    public Handler handler;
    /**
     * The connecting dialog built by showConnectingDialog; showDialogHidingButtons and the "task
     * error" and "search success" branches all act on whichever dialog is stored here last.
     */
    public AlertDialog dialog;
    public DeviceAdapter adapter;
    /**
     * A new Timer is made on each resume, because a java.util.Timer cannot schedule tasks once it
     * has been cancelled in onPause.
     */
    public Timer timer;
    public TimerTask timerTask;
    /**
     * Set only by onServiceReady; until then the receiver ignores broadcasts, since they would
     * touch service and adapter state.
     */
    public boolean serviceConnected;
    /**
     * Set by the data-changed, out-of-range and no-data broadcasts, and cleared when a "finished"
     * or "updated" broadcast refreshes the adapter.
     */
    public boolean needsRefresh = false;
    /**
     * Rows are read from devices by position inside getView, so getItem and getItemId return fixed
     * values.
     */
    public class DeviceAdapter extends BaseAdapter {
        public int getCount() {
            return devices.size();
        }

        public Object getItem(int index) {
            return null;
        }

        public int getViewTypeCount() {
            return 1;
        }

        public long getItemId(int index) {
            return 0;
        }

        /**
         * Reuses a recycled cell when one is given, sets the unit symbol, alias and alarm icon,
         * then leaves the rest to bindView.
         */
        public View getView(int position, View cell, ViewGroup parent) {
            final Sensor sensor = devices.get(position);
            if (cell == null) {
                cell = HighTempMainActivity.this.getLayoutInflater().inflate(R.layout.cell_high_temp_main, parent, false);
            }
            // Each view id listed here gets the current unit symbol; only the value's unit label
            // is listed.
            int[] v = new int[]{R.id.hightemp_cell_unit};
            String unit = TemperatureDisplay.instance.unitSymbol();
            for (int i : v) {
                TextView tv = (TextView) cell.findViewById(i);
                tv.setText(unit);
            }
            TextView name = (TextView) cell.findViewById(R.id.slot_name);
            name.setText(sensor.alias);
            ImageView alarm = (ImageView) cell.findViewById(R.id.slot_btn_alarm);
            alarm.setImageResource(sensor.hasAlerts ? R.drawable.status_alarm_on : R.drawable.status_alarm_off);
            bindView(cell, sensor);

            // The listener is set again on every bind so a recycled cell opens the settings of the
            // sensor now bound to it, not the one it was first inflated for.
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HighTempMainActivity.this, PresetSettingsActivity.class);
                    intent.putExtra("address", sensor.address);
                    startActivity(intent);
                }
            });

            return cell;
        }

        /**
         * Called from getView for every row and from stopDevice for a single visible row, so it
         * must fully restate the state that a reused cell may carry over.
         */
        public void bindView(View cell, final Sensor sensor) {
            SensorData data = sensor.data;
            // stopDevice finds a visible cell by comparing this tag with the sensor address.
            cell.setTag(sensor.address);

            TemperatureDisplay display = TemperatureDisplay.instance;

            TextView value = (TextView) cell.findViewById(R.id.hightemp_cell_value);
            TextView unit = (TextView) cell.findViewById(R.id.hightemp_cell_unit);
            TextView time = (TextView) cell.findViewById(R.id.hightemp_cell_time);

            TextView presetName = (TextView) cell.findViewById(R.id.presetName);
            View batteryView = cell.findViewById(R.id.has_battery); // バッテリー
            TextView slotName = (TextView) cell.findViewById(R.id.slot_name);

            LinearLayout head = (LinearLayout) cell.findViewById(R.id.detailCellHead);

            ImageView signal = (ImageView) cell.findViewById(R.id.slot_btn_signal);
            ImageView alarm = (ImageView) cell.findViewById(R.id.slot_btn_alarm);
            alarm.setImageResource(sensor.hasAlerts ? R.drawable.status_alarm_on : R.drawable.status_alarm_off);

            ImageButton lightButton = (ImageButton)cell.findViewById(R.id.light_command);
            ImageButton playPauseButton = (ImageButton) cell.findViewById(R.id.play_pause_btn);
            // Both button listeners are replaced on each bind for the same recycling reason as the
            // cell click.
            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    togglePlayPause(HighTempMainActivity.this,view,sensor);
                }
            });
            ImageButton stopButton =  (ImageButton) cell.findViewById(R.id.stop_btn);
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stopDevice(HighTempMainActivity.this,sensor);
                }
            });


            Preset pst = sensor.preset;
            // With no preset, the preset name, time text and play/pause state keep whatever was
            // last bound to this cell.
            if (pst != null) {
                presetName.setText(pst.name);
                if (!pst.workingTimer.isRunning()) { // タイマー停止中
                    time.setTextColor(0xffa69e99);
                    TimerState countdown = pst.workingTimer;

                    // A stopped timer whose remaining seconds differ from the defined ones was
                    // paused mid-count and shows its remaining time; e.g. defined 600 and
                    // remaining 420 shows the working value, while equal values show the defined
                    // duration.
                    if (countdown.remainingSeconds != pst.definedTimer.remainingSeconds) { //前回のプリセット時間
                        time.setText(countdown.formatTime());
                    } else {
                        TimerState defined = pst.definedTimer;
                        time.setText(defined.formatTime());
                    }
                } else { //動作中
                    time.setTextColor(0xff52221c);
                    time.setText(pst.workingTimer.formatTime());
                }
                // The button's selected state mirrors the running state, so its drawable shows
                // pause while counting and play while stopped.
                playPauseButton.setSelected(sensor.preset.workingTimer.isRunning());
            }

            // The light command is offered only when the sensor has data.
            if (data == null) {
                lightButton.setVisibility(View.INVISIBLE);
            } else {
                lightButton.setVisibility(View.VISIBLE);
                lightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        connectSensor(HighTempMainActivity.this, sensor.address);
                    }
                });
            }
            // When data exists but initialized is -1, only the value text is greyed. The
            // other views keep what was last bound to this cell.
            if (data == null || data.initialized == -1) {
                value.setTextColor(0xffa69e99);

                if (data == null) { //該当データなし
                    presetName.setTextColor(0xffa69e99);
                    unit.setTextColor(0xffa69e99);
                    value.setText("--");
                    head.setBackgroundResource(R.drawable.box_title_grey);
                    signal.setBackgroundResource(R.drawable.status_grey_1);
                    batteryView.setVisibility(View.GONE);
                }
            } else {

                // The reading is shown from altTemp, formatted by the shared display in the
                // current unit.
                value.setText(display.formatTemp(data.altTemp));
                value.setTextColor(0xff52221c);
                unit.setTextColor(0xffe87459);
                presetName.setTextColor(0xffe87459);
                slotName.setTextColor(Color.WHITE);
                head.setBackgroundResource(R.drawable.box_title);
                int rssi = data.rssi;
                // The signal icon is picked from rssi: above -60 shows four bars, -65 shows
                // three, -70 shows two, and -76 or below shows one.
                signal.setBackgroundResource(rssi > -60 ? R.drawable.status_signal4
                        : rssi > -68 ? R.drawable.status_signal3
                        : rssi > -76 ? R.drawable.status_signal2 : R.drawable.status_signal1);
                // The battery bar appears only when alertFlag is set, and its width is taken from
                // sizeForLevel of the flags value.
                if (data.alertFlag) {
                    batteryView.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams v_size = batteryView.getLayoutParams();
                    v_size.width = (int) TemperatureDisplay.sizeForLevel(data.flags);
                } else {
                    batteryView.setVisibility(View.GONE);
                }
            }
        }
    }
    public BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts received before the service is bound or while paused are dropped, not
            // queued, so the list is reloaded in onResume and onServiceReady.
            if (!serviceConnected || !HighTempMainActivity.this.resumed) return;

            String action = intent.getAction();
            if (action.equals("sensor data changed")) {
                HighTempMainActivity.this.needsRefresh = true;
            } else if (action.equals("device out of range")) {
                HighTempMainActivity.this.needsRefresh = true;
            } else if (action.equals("no data for sensor")) {
                HighTempMainActivity.this.needsRefresh = true;
            } else if (action.equals("unpaired")) {
                // Unpairing changes which sensors are listed, so the list is reloaded now and not
                // left to the refresh flag.
                devices = service.getSortedPendingSensors();
                adapter.notifyDataSetChanged();
            } else if (action.equals("search success")) {
                // The connecting dialog is closed and replaced by a result dialog that closes
                // itself after 5 seconds unless confirmed first.
                dialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(HighTempMainActivity.this);
                builder.setTitle(R.string.search_device)
                        .setMessage(getString(R.string.led_on_message));
                final DismissDialogTask task = new DismissDialogTask();
                builder.setPositiveButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming closes the dialog at once, so the pending auto-dismiss is
                        // removed.
                        handler.removeCallbacks(task);
                    }
                });
                AlertDialog dialog = builder.create();
                // The task is given this dialog before it is posted, so the delayed run dismisses
                // the result dialog and not the activity's connecting dialog.
                task.dialog = dialog;
                handler.postDelayed(task, 5000);
                dialog.show();
            } else if (action.equals("task error")) {
                String reason = intent.getStringExtra("error reason");
                // The retry button hidden by showDialogHidingButtons is shown again so the user
                // can search once more after the reason is shown.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                dialog.setMessage(reason);
            } else if (action.equals("finished") || action.equals("updated")) {
                // The adapter refresh runs on the UI thread and the flag is cleared, since this
                // refresh covers the changes the flag recorded.
                runOnUiThread(new AdapterRefreshTask(HighTempMainActivity.this));
                needsRefresh = false;
            }

        }
    };
    /**
     * On Android 10 (API Q) and later, when background location is not yet held, an explanation
     * dialog is shown whose confirm button hands off to LocationPermissionListener; otherwise
     * nothing happens.
     */
    public void showBackgroundLocationDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                !ByteCodec.hasPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.permission_title)
                    .setMessage(R.string.background_location_permission_explanation_high_temp)
                    .setPositiveButton(R.string.alert_confirm, new LocationPermissionListener(this))
                    .setNegativeButton(R.string.cancel_string, null)
                    .setCancelable(false).show();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                showBackgroundLocationDialog();
            } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, HighTempLocationPermissions.locationPermissions)) {
                Toast.makeText(this, R.string.permission_denied_warning, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 6) {
            if (!PermissionUtils.verifyPermissions(grantResults) && PermissionUtils.shouldShowRequestPermissionRationale(this, HighTempLocationPermissions.backgroundPermissions)) {
                Toast.makeText(this, R.string.permission_denied_warning, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Rationale hook called by togglePlayPause when a rationale is due; it does nothing.
     */
    public void onPermissionRationale() {}
    @Override
    public void onServiceReady() {
        this.serviceConnected = true;
        service.sendDeviceKeys();
        devices = service.getSortedPendingSensors();
        adapter.notifyDataSetChanged();
    }
    @Override
    public void setupActionBar() {
        getActionBar().hide();
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.custom_actionbar);
        TextView textView = (TextView) findViewById(R.id.actionbar_title);
        textView.setText(R.string.high_temp_str);
        View placeholder = findViewById(R.id.actionbar_placeholder);
        placeholder.setVisibility(View.VISIBLE);
        getActionBar().show();
    }
    /**
     * Any earlier dialog is dismissed and a new one is built but not shown, so the caller must
     * call showDialogHidingButtons. Cancel stops the sensor's SearchTask, the neutral button just
     * closes, and the positive button retries.
     */
    public void showConnectingDialog(final String address) {
        if (dialog != null) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.search_device)
                .setMessage(R.string.alert_connecting);
        builder.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                service.cancelTask(address, SearchTask.class);
            }
        });
        builder.setNeutralButton(R.string.alert_confirm, null);
        builder.setPositiveButton(R.string.task_retry_string, new RetryClickListener(this, address));
        dialog = builder.create();
    }
    /**
     * The buttons only exist after show, so show must come first; retry and confirm stay hidden
     * until a "task error" broadcast shows retry again.
     */
    public void showDialogHidingButtons() {
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
    }

    /**
     * Posted with a delay by the "search success" branch; with no dialog set it does nothing.
     */
    public class DismissDialogTask implements Runnable {
        public AlertDialog dialog;
        public void run() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }
    /**
     * Holds the activity in a field instead of being an inner class; it rebuilds the connecting
     * dialog at once and posts the search 10 ms later.
     */
    static class RetryClickListener implements DialogInterface.OnClickListener {
        final HighTempMainActivity activity;
        final String address;
        RetryClickListener(HighTempMainActivity activity, String address) {
            this.activity = activity;
            this.address = address;
        }
        public void onClick(DialogInterface dialog, int which) {
            activity.handler.postDelayed(new RetryRunnable(this), 10);
            activity.showConnectingDialog(address);
        }
    }
    static class RetryRunnable implements Runnable {
        final RetryClickListener listener;
        RetryRunnable(RetryClickListener listener) {
            this.listener = listener;
        }
        /**
         * By the time this runs, showConnectingDialog has already replaced activity.dialog, so the
         * new dialog is the one shown with its buttons hidden.
         */
        public void run() {
            listener.activity.service.searchSensor(listener.address);
            listener.activity.showDialogHidingButtons();
        }
    }
    public HighTempMainActivity() {
        this.serviceConnected = false;
        // The Handler binds to the thread constructing the activity, so the posted dismiss and
        // retry tasks run on the UI thread.
        this.handler = new Handler();
        this.devices = new ArrayList<>();

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_high_temp_main);
        listView = (ListView) findViewById(R.id.highTempList);
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
        // the activity.
        broadcastManager.registerReceiver(sensorReceiver, AFService.buildSensorFilter());
    }
    @Override
    public void onDestroy() {
        // Once the service is bound, every queued address is disconnected before the queue is
        // cleared.
        AFService service = this.service;
        if (service != null) {
            for (String s : service.pendingAddresses) {
                service.disconnect(s);
            }
            service.pendingAddresses.clear();
        }
        broadcastManager.unregisterReceiver(sensorReceiver);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        this.resumed = false;
        super.onPause();
        // Stops RefreshTimerTask while the activity is not in front.
        timer.cancel();
    }
    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
        if (this.service != null) {
            this.service.sendDeviceKeys();
            this.devices = service.getSortedPendingSensors();
            adapter.notifyDataSetChanged();
        }
        // The first refresh runs at once and then repeats every 500 ms until onPause.
        timer = new Timer();
        timerTask = new RefreshTimerTask(this);
        timer.scheduleAtFixedRate(timerTask, 0, 500);
    }

    // タイマー実行、センサ同期のトグル実行
    public static void togglePlayPause(HighTempMainActivity activity, View cell, final Sensor s) {
        final Preset pst = s.preset;
        String address = s.address;
        if (!pst.workingTimer.isRunning()) {
            if (s.switchState) {
                AFService service = activity.service;
                if (!service.pendingAddresses.contains(address)) {
                    Date now = new Date();
                    Date lastSeen = service.lastSyncTimes.get(address);
                    // 直近5秒以内に検出されたセンサはすぐに接続する
                    if (lastSeen != null && Math.abs(lastSeen.getTime() - now.getTime()) < 5000) {
                        service.manager.connect(address);
                        service.manager.getDeviceState(address).shouldReconnect = true;
                    }
                    service.pendingAddresses.add(address);
                }
            }
            TimerState timerState = pst.workingTimer;
            //ここでタイマー開始
            CountDownTimer countDown = timerState.countDown = new PresetTimer(timerState, timerState.remainingSeconds * 1000, 1000, address);
            countDown.start();
            // With foreground location held it moves on to background location, and a rationale
            // goes to the hook; otherwise the request uses code 5, which
            // onRequestPermissionsResult handles.
            if (PermissionUtils.hasSelfPermissions(activity, HighTempLocationPermissions.locationPermissions)) {
                activity.showBackgroundLocationDialog();
            } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, HighTempLocationPermissions.locationPermissions)) {
                activity.onPermissionRationale();
            } else {
                ActivityCompat.requestPermissions(activity, HighTempLocationPermissions.locationPermissions, 5);
            }
        } else {
            activity.service.cancelPairing(address);
            TimerState timerState = pst.workingTimer;
            CountDownTimer countDown = timerState.countDown;
            if (countDown != null) {
                countDown.cancel();
                timerState.countDown = null;
            }
        }
        // The view passed in is the clicked play/pause button, which is set to the timer's new
        // running state.
        cell.setSelected(pst.workingTimer.isRunning());
        pst.save();
    }
    /**
     * Builds the dialog, shows it with retry and confirm hidden, then starts the search; its
     * outcome comes back as a "search success" or "task error" broadcast.
     */
    public static void connectSensor(HighTempMainActivity activity, String address) {
        activity.showConnectingDialog(address);
        activity.showDialogHidingButtons();
        activity.service.searchSensor(address);

    }
    //停止ボタン、手動でタイマーを停止
    public static void stopDevice(HighTempMainActivity activity, Sensor s) {
        Preset pst = s.preset;
        String address = s.address;
        activity.service.cancelPairing(address);
        TimerState timerState = pst.workingTimer;
        timerState.remainingSeconds = timerState.initialSeconds;
        CountDownTimer countDown = timerState.countDown;
        if (countDown != null) {
            countDown.cancel();
            timerState.countDown = null;
        }
        for (int i = 0; i < activity.listView.getChildCount(); i++)
        {
            View cell = activity.listView.getChildAt(i);
            if(address.equals(cell.getTag())) {
                activity.adapter.bindView(cell, s);
                break;
            }

        }
        pst.save();
    }

    /**
     * Taps arriving while the activity is paused are ignored.
     */
    public void toList(View view) {
        if (resumed) {
            Intent intent = new Intent(this, HighTempDevicesActivity.class);
            startActivity(intent);
        }
    }
}
