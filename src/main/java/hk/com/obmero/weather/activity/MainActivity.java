/*
 * Lists the service's active sensors, one row per sensor, and runs the dialog that searches for a
 * device. The devices list is replaced with service.getSortedActiveSensors() in onServiceReady, in
 * onResume and on the sensor data changed and unpaired broadcasts. Each replacement is followed by
 * notifyDataSetChanged, because DeviceAdapter reads the field directly. statusReceiver is
 * registered in onResume, unregistered in onPause and onDestroy, and ignores every broadcast until
 * onServiceReady sets receiverActive. connectDevice builds the dialog through showConnectDialog,
 * shows it and starts the search; the receiver's search success and task error actions then
 * rewrite that same dialog.
 */
package hk.com.obmero.weather.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import app.database.Sensor;
import app.database.SensorData;
import app.database.TemperatureDisplay;
import app.ui.handler.BaseServiceActivity;
import app.ui.handler.ShowDeviceClickListener;
import ble.task.SearchTask;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;

import java.util.ArrayList;

public class MainActivity extends BaseServiceActivity {

    /**
     * Reads devices on every getCount and getView call, so any code that reassigns devices must
     * call notifyDataSetChanged on this adapter afterwards.
     */
    public DeviceAdapter adapter;
    /**
     * Starts empty, so the list shows no rows until the service supplies sensors. It is reassigned
     * to the service's result rather than edited in place, and it must not become null because
     * getCount calls size on it.
     */
    public ArrayList<Sensor> devices = new ArrayList<Sensor>();
    public ListView listView;

    // For the "connect device" dialog.
    public AlertDialog connectDialog;
    /**
     * Created with the activity on the thread that constructs it, so the delayed dismiss posted by
     * the receiver and the retry's DelayedConnect both run on that thread.
     */
    public Handler handler = new Handler();

    @Override
    public void setupActionBar() {
        // The bar is hidden first and is shown again only once the custom layout, its title text
        // and the placeholder are in place.
        super.getActionBar().hide();
        super.getActionBar().setDisplayShowHomeEnabled(false);
        super.getActionBar().setDisplayShowTitleEnabled(false);
        super.getActionBar().setDisplayShowCustomEnabled(true);
        super.getActionBar().setCustomView(R.layout.custom_actionbar);
        // The title view is looked up only after setCustomView, since it lives inside the custom
        // action bar layout.
        TextView title = (TextView)findViewById(R.id.actionbar_title);
        title.setText(R.string.actionbar_home);
        findViewById(R.id.actionbar_placeholder).setVisibility(View.VISIBLE);
        super.getActionBar().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listView = (ListView) findViewById(R.id.listview);
        // The adapter is attached while devices is still empty; rows appear once onServiceReady or
        // onResume supplies the sensors and notifies the adapter.
        adapter = new DeviceAdapter();
        listView.setAdapter(adapter);

    }

    @Override
    public void onDestroy() {
        // Unregisters again even though onPause already did, then dismisses any open connect
        // dialog so that it does not outlive the activity.
        broadcastManager.unregisterReceiver(statusReceiver);
        if (connectDialog != null) { connectDialog.dismiss(); }
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // No broadcasts are handled while the activity is paused; onResume registers again and,
        // when the service is available, reloads the list so that changes made in between are
        // picked up.
        broadcastManager.unregisterReceiver(statusReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter from AFService.buildOutOfRangeFilter decides which actions reach
        // statusReceiver.
        broadcastManager.registerReceiver(statusReceiver, AFService.buildOutOfRangeFilter());
        // Redraws even before the service is bound, so each row reads the unit symbol from
        // TemperatureDisplay again.
        adapter.notifyDataSetChanged();
        // service is null until binding completes; in that case onServiceReady loads the list
        // later.
        if (service != null) {
            devices = service.getSortedActiveSensors();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onServiceReady() {
        // Before this point the service may not be ready, so this flag keeps the receiver, which
        // calls service and touches the dialog, from doing anything.
        receiverActive = true;
        service.sendDeviceKeys();
        // The list is loaded here as well as in onResume, because the service can become ready
        // after onResume has already run with service null.
        devices = service.getSortedActiveSensors();
        adapter.notifyDataSetChanged();

    }

    /**
     * The View parameter is unused; the signature matches what a layout click handler needs.
     */
    public void toList(View view) {
        Intent intent = new Intent(this, ListActivity.class);
        startActivity(intent);
    }

    public void toSetting(View view) {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
    }

    /*
     * This BroadcastReceiver handles data-related events.
     * Most UI updating takes place here. listen for AF service's broadcast
     */
    public boolean receiverActive = false;
    /**
     * Dispatches on the action string. Data actions refresh the list, while the search success and
     * task error actions act on connectDialog. Any other action is ignored.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!receiverActive) return; // Don't do anything if not running.
            String action = intent.getAction();
            // Only this action and unpaired fetch the list from the service again before
            // redrawing; the out of range and no data actions redraw the current list as it is.
            if (action.equals("sensor data changed")) {
                devices = service.getSortedActiveSensors();
                adapter.notifyDataSetChanged();
            } else if (action.equals("device out of range")) {
                adapter.notifyDataSetChanged();
            } else if (action.equals("no data for sensor")) {
                adapter.notifyDataSetChanged();
            } else if (action.equals("unpaired")) {
                devices = service.getSortedActiveSensors();
                adapter.notifyDataSetChanged();


            }
            // TASK-RELATED EVENTS
            else if (action.equals("search success")) {
                // getButton returns null until the dialog has been shown, hence the checks. On
                // success the message switches to the LED text, Cancel is hidden and Confirm is
                // revealed.
                if (connectDialog != null) {
                    connectDialog.setMessage(getString(R.string.led_on_message));
                    if (connectDialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                        connectDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                    }
                    if (connectDialog.getButton(AlertDialog.BUTTON_NEUTRAL) != null) {
                        connectDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                    }
                }
                // Hide dialog after 5 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // connectDialog is read when the timer fires five seconds later. If a
                        // retry has built a new dialog in the meantime, that newer dialog is the
                        // one dismissed.
                        if (connectDialog != null) {
                            connectDialog.dismiss();
                        }
                    }
                }, 5000);
            } else if (action.equals("task error")) {
                // Shows the reason and reveals Retry, which connectDevice hid, leaving Cancel as
                // it was. Nothing changes unless the dialog exists and has been shown.
                String reason = intent.getStringExtra("error reason");
                if (connectDialog != null && connectDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                    connectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    connectDialog.setMessage(reason);
                }
            }
        }
    };

    /**
     * The order matters. showConnectDialog only builds the dialog, show must run before getButton
     * returns the buttons to hide, and the search starts last, once the dialog that its broadcasts
     * update exists. While the search runs, only Cancel is visible.
     */
    public static void connectDevice(MainActivity activity, String address) {
        activity.showConnectDialog(address);
        activity.connectDialog.show();
        activity.connectDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        activity.connectDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
        activity.service.searchSensor(address);
    }

    /*
     * Builds the connect dialog, dismissing any previous one.
     */

    public void showConnectDialog(final String address) {
        // Any previous dialog is dismissed and replaced. The new one is built but not shown, so
        // callers must call show themselves before touching its buttons.
        if (connectDialog != null) { connectDialog.dismiss(); }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.search_device)
                .setMessage(R.string.alert_connecting);
        builder.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel stops the SearchTask for this address through the service; the dialog
                // also closes, as it does for any AlertDialog button.
                service.cancelTask(address, SearchTask.class);
            }
        });
        // A null listener makes Confirm simply close the dialog; the button stays hidden until the
        // search succeeds.
        builder.setNeutralButton(R.string.alert_confirm, null);
        // Retry rebuilds the dialog and searches again through RetryClickListener; the button
        // stays hidden until a task error arrives.
        builder.setPositiveButton(R.string.task_retry_string, new RetryClickListener(this, address));
        connectDialog = builder.create();
    }
    /**
     * The Adapter for the device list.
     */
    public class DeviceAdapter extends BaseAdapter{
        /**
         * The outer activity, reachable by code that is handed the adapter, such as the
         * ShowDeviceClickListener built in getView.
         */
        public MainActivity activity = MainActivity.this;

        @Override
        public int getCount() {
            // An empty devices list gives an empty ListView; a null one would throw here.
            return devices.size();
        }

        @Override
        public Object getItem(int i) {
            // getView looks each sensor up in devices by position, so nothing in this class uses
            // getItem or getItemId.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns, 0 to 2. ListView
            // hands back a recycled row only for the same view type, which is what lets getView
            // skip inflating.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Maps sensor.sensorType to a layout type. Type 3 gives 1 (indoor layout), 1 gives 2
            // (single temperature), and 0 or any other value gives 0 (the adapter layout with
            // outdoor value and humidity). For example, a sensor of type 1 is drawn with
            // homecell_singletemp.
            Sensor sensor = devices.get(position);
            switch (sensor.sensorType){
                case 3:
                    return 1;
                case 0:
                    return 0;
                case 1:
                    return 2;
                default:
                    return 0;
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Sensor sensor = devices.get(i);
            // Holds the mapped view type, not sensor.sensorType; every branch below tests this
            // mapped value.
            int sensorType = getItemViewType(i);
            int layoutId = 0;
            // The switch covers every view type from 0 to 2, so layoutId and unitIds are always
            // replaced before they are used.
            int [] unitIds = new int[0];

            View row = view;
                // The layout and unit slots follow the view type. Only a new row is inflated; a
                // recycled row already has the layout for its view type.
                switch (sensorType){
                    case 0:
                        layoutId = R.layout.homecell_adapter;
                        unitIds = new int[]{R.id.slot_temp_unit, R.id.slot_outdoor_unit};
                        break;
                    case 2:
                        layoutId = R.layout.homecell_singletemp;
                        unitIds = new int[]{R.id.slot_temp_unit};
                        break;
                    case 1:
                        layoutId = R.layout.homecell_indoor;
                        unitIds = new int[]{R.id.slot_temp_unit};
                        break;
                }
            if (row == null) {
                // Inflated with attachToRoot false because ListView adds the row itself.
                row = getLayoutInflater().inflate(layoutId, viewGroup, false);
            }
            // The unit symbol is written into every unit slot on each bind, so a change of display
            // unit shows as soon as the list redraws.
            TemperatureDisplay ed = TemperatureDisplay.instance;
            String unit = ed.unitSymbol();
            for (int idx : unitIds) {
                TextView unitView = (TextView)row.findViewById(idx);
                unitView.setText(unit);
            }

            TextView nameView = (TextView)row.findViewById(R.id.slot_name);
            nameView.setText(sensor.alias);

            ImageView slotBtnAlert = (ImageView)row.findViewById(R.id.slot_btn_alarm);
            // The alarm icon follows hasAlerts whether or not the sensor has data.
            slotBtnAlert.setImageResource((sensor.hasAlerts ? R.drawable.status_alarm_on : R.drawable.status_alarm_off));
            // data null means no data yet, and initialized == -1 means the data is outdated.
            // All the branches below key off these two checks.
            SensorData td = sensor.data;

            TextView slotTempVal = (TextView)row.findViewById(R.id.slot_temp_val);
            TextView slotTempUnit = (TextView)row.findViewById(R.id.slot_temp_unit);
            View statusHasBattery = row.findViewById(R.id.has_battery);
            TextView slotName = (TextView)row.findViewById(R.id.slot_name);
            LinearLayout detailCellHead = (LinearLayout)row.findViewById(R.id.detailCellHead);
            ImageView btnSignal = (ImageView)row.findViewById(R.id.slot_btn_signal);
            /*View button*/
            ImageView btnHeat = (ImageView)row.findViewById(R.id.detail_btn1);
            ImageView btnMold = (ImageView)row.findViewById(R.id.detail_btn2);
            ImageView btnWbgt = (ImageView)row.findViewById(R.id.detail_btn3);
            ImageView btnComfort = (ImageView)row.findViewById(R.id.detail_btn4);

            // These stay null for view types that lack the slots. Every later use is guarded by
            // the same type test, so a type 2 row never touches them.
            TextView slotAltTemp = null;
            TextView slotAltUnit = null;
            TextView slotHumidVal = null;
            TextView slotHumidUnit = null;
            /* This is for showing adapter temperature */
            if(sensorType == 0) {
                slotAltTemp = (TextView) row.findViewById(R.id.slot_outdoor_val);
                slotAltUnit = (TextView) row.findViewById(R.id.slot_outdoor_unit);
                slotHumidVal = (TextView) row.findViewById(R.id.slot_humid_val);
                slotHumidUnit = (TextView) row.findViewById(R.id.slot_humid_unit);
            }
            /* This is for showing indoor temperature */
            else if(sensorType == 1) {
                slotHumidVal = (TextView) row.findViewById(R.id.slot_humid_val);
                slotHumidUnit = (TextView) row.findViewById(R.id.slot_humid_unit);
            }

            /* The light command button is only shown when the sensor has data */
            if (td == null){
                // Without data the light button is hidden but still takes its space. With data it
                // gets a new ShowDeviceClickListener for this row's sensor on every bind.
                ImageButton btnControl = (ImageButton)row.findViewById(R.id.light_command);
                btnControl.setVisibility(View.INVISIBLE);
            }else{
                ImageButton btnControl = (ImageButton)row.findViewById(R.id.light_command);
                btnControl.setVisibility(View.VISIBLE);
                btnControl.setOnClickListener(new ShowDeviceClickListener(this, sensor));
            }

            if (td != null) {
                // The icon switches below key off enum ordinals, so reordering the constants of
                // these enums changes which icon each level shows.
                final int riskLvl = td.riskLevel.ordinal();
                final int humidityLvl = td.humidityRisk.ordinal();
                final int illnessLvl = td.illnessRisk.ordinal();
                final int comfortLvl = td.comfort.ordinal();
                // Values are shown as normal, outdated ones too, so a recycled row keeps nothing
                // of another sensor; outdated values are greyed and restyled below.
                // Each layout type shows a different set of values, so the cases fall through.

                switch (sensorType){
                    // Type 0 runs every case, type 1 starts at the humidity case, and type 2
                    // starts at the main temperature case and stops at the sensorType == 2 check
                    // before the risk icons.
                    case 0:
                        //0 for adapter
                        String DisplayInfo = ed.formatTempDecimal(td.altTemp);
                        SpannableString ss = new SpannableString(DisplayInfo);
                        // The text from the first dot to the end gets the smaller style. In 23.5
                        // the dot is at index 2, so .5 is styled. With no dot, or with a dot at
                        // index 0, the string is set unstyled.
                        int stringStarttoDot = StringUtils.ordinalIndexOf(ss,".",1);
                        if(stringStarttoDot>0) {
                            int startIndex = stringStarttoDot;
                            int endIndex = ss.length();
                            ss.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFont), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            slotAltTemp.setText(ss, TextView.BufferType.SPANNABLE);
                        }else
                        {
                            slotAltTemp.setText(ss);
                        }

                        // Colours are set on every bind because a recycled row may still carry the
                        // grey used for missing or outdated data.
                        slotAltTemp.setTextColor(0xFF52221C);
                        slotAltUnit.setTextColor(0xFFE87459);
                    case 1:
                        //1 for indoor
                        slotHumidUnit.setTextColor(0xFFE87459);
                        slotHumidVal.setTextColor(0xFF52221C);
                        slotHumidVal.setText(ed.formatTempInt(td.humidity));
                    case 2:
                        //temperature value
                        DisplayInfo = ed.formatTempDecimal(td.temperature);
                        // The main temperature follows the same dot split as the outdoor value,
                        // with the larger style.
                        ss = new SpannableString(DisplayInfo);
                        stringStarttoDot = StringUtils.ordinalIndexOf(ss,".",1);
                        if(stringStarttoDot>0) {
                            int startIndex = stringStarttoDot;
                            int endIndex = ss.length();
                            ss.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.LargeValFont), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            slotTempVal.setText(ss, TextView.BufferType.SPANNABLE);
                        }else
                            slotTempVal.setText(ss);
                        slotTempVal.setTextColor(0xFF52221C);
                        slotTempUnit.setTextColor(0xFFE87459);

                        //head
                        slotName.setTextColor(0xFFFFFFFF);
                        // Restores the white name and normal title box, which a previously greyed
                        // row may still show.
                        detailCellHead.setBackgroundResource(R.drawable.box_title);

                        //signal strength
                        int signalPower = td.rssi;
                        // The RSSI thresholds are strict. -55 gives signal4, -60 and -65 give
                        // signal3, -70 gives signal2, and -76 or lower gives signal1.
                        btnSignal.setBackgroundResource(signalPower>-60 ? R.drawable.status_signal4 : signalPower> -68 ? R.drawable.status_signal3: signalPower>-76 ? R.drawable.status_signal2: R.drawable.status_signal1);

                        //battery indicator, sized by level
                        if(td.alertFlag == true){
                            // The indicator is shown only when alertFlag is set, with its width
                            // taken from sizeForLevel(td.flags); otherwise it is removed from the
                            // layout.
                            statusHasBattery.setVisibility(View.VISIBLE);
                            ViewGroup.LayoutParams layoutParams = statusHasBattery.getLayoutParams();
                            layoutParams.width = (int) TemperatureDisplay.sizeForLevel(td.flags);
                        }else{
                            statusHasBattery.setVisibility(View.GONE);
                        }
                        // Single-temperature rows end here and never set the four risk icons.
                        if(sensorType==2)
                            break;

                        //heat-wbgt
                        switch(riskLvl)
                        {
                            // Heat ordinals 1 to 4 select heat_1 to heat_4; 0 and any larger
                            // ordinal fall back to heat_0.
                            case 1:
                                btnHeat.setBackgroundResource(R.drawable.heat_1);
                                break;
                            case 2:
                                btnHeat.setBackgroundResource(R.drawable.heat_2);
                                break;
                            case 3:
                                btnHeat.setBackgroundResource(R.drawable.heat_3);
                                break;
                            case 4:
                                btnHeat.setBackgroundResource(R.drawable.heat_4);
                                break;
                            default:
                                btnHeat.setBackgroundResource(R.drawable.heat_0);
                                break;
                        }

                        //mold-humidity
                        switch(humidityLvl)
                        {
                            // Mold icons are offset by one: ordinal 1 gives mole_2, 3 gives
                            // mole_4, and 0 or anything above 3 gives mole_1.
                            case 1:
                                btnMold.setBackgroundResource(R.drawable.mole_2);
                                break;
                            case 2:
                                btnMold.setBackgroundResource(R.drawable.mole_3);
                                break;
                            case 3:
                                btnMold.setBackgroundResource(R.drawable.mole_4);
                                break;
                            default:
                                btnMold.setBackgroundResource(R.drawable.mole_1);
                                break;
                        }

                        //wbgt-illness
                        switch(illnessLvl)
                        {
                            // Ordinals 0 and 1 use the big icons widened to 1.2, ordinals 2 to 6
                            // use wbgt_1 to wbgt_5 at scale 1, and anything above 6 falls back to
                            // big_wbgt_1. Every case sets the scale, so a recycled row never keeps
                            // another row's width.
                            case 1:
                                btnWbgt.setBackgroundResource(R.drawable.big_wbgt_2);
                                btnWbgt.setScaleX((float) 1.2);
                                break;
                            case 2:
                                btnWbgt.setBackgroundResource(R.drawable.wbgt_1);
                                btnWbgt.setScaleX(1);
                                break;
                            case 3:
                                btnWbgt.setBackgroundResource(R.drawable.wbgt_2);
                                btnWbgt.setScaleX(1);
                                break;
                            case 4:
                                btnWbgt.setBackgroundResource(R.drawable.wbgt_3);
                                btnWbgt.setScaleX(1);
                                break;
                            case 5:
                                btnWbgt.setBackgroundResource(R.drawable.wbgt_4);
                                btnWbgt.setScaleX(1);
                                break;
                            case 6:
                                btnWbgt.setBackgroundResource(R.drawable.wbgt_5);
                                btnWbgt.setScaleX(1);
                                break;
                            default:
                                btnWbgt.setBackgroundResource(R.drawable.big_wbgt_1);
                                btnWbgt.setScaleX((float) 1.2);
                                break;
                        }

                        //comf-comfort
                        switch(comfortLvl)
                        {
                            // Comfort ordinals 1 to 4 pick comfort_2 to comfort_5; 0 and anything
                            // else pick comfort_1.
                            case 1:
                                btnComfort.setBackgroundResource(R.drawable.comfort_2);
                                break;
                            case 2:
                                btnComfort.setBackgroundResource(R.drawable.comfort_3);
                                break;
                            case 3:
                                btnComfort.setBackgroundResource(R.drawable.comfort_4);
                                break;
                            case 4:
                                btnComfort.setBackgroundResource(R.drawable.comfort_5);
                                break;
                            default:
                                btnComfort.setBackgroundResource(R.drawable.comfort_1);
                                break;
                        }

                        break;
                }
            }
            // Missing data and outdated data both grey the values here. Only the no-data path also
            // greys the units and replaces text and icons, so outdated rows keep the values and
            // unit colours set above.
            if (td == null || td.initialized == -1) {
                // No data or outdated data: grey out the values
                if (sensorType == 0) {
                    slotAltTemp.setTextColor(0xFFA69E99);
                    slotHumidVal.setTextColor(0xFFA69E99);
                }
                else if (sensorType == 1) {
                    slotHumidVal.setTextColor(0xFFA69E99);
                }
                slotTempVal.setTextColor(0xFFA69E99);
                // With no data the data branch above was skipped, so every slot, the head, the
                // signal and the risk icons must be reset here, or a recycled row would show
                // another sensor's readings.
                if (td == null) {
                    if (sensorType == 0) {
                        slotAltTemp.setText("--");
                        slotAltUnit.setTextColor(0xFFA69E99);
                        slotHumidVal.setText("--");
                        slotHumidUnit.setTextColor(0xFFA69E99);
                    }
                    else if (sensorType == 1) {
                        slotHumidVal.setText("--");
                        slotHumidUnit.setTextColor(0xFFA69E99);
                    }
                    slotTempUnit.setTextColor(0xFFA69E99);
                    slotTempVal.setText("--");
                    //head
                    detailCellHead.setBackgroundResource(R.drawable.box_title_grey);
                    //signal strength
                    btnSignal.setBackgroundResource(R.drawable.status_grey_1);

                    //heat-wbgt
                    if (sensorType != 2) {
                        // Type 2 rows skip the risk icons here too, matching the data branch. The
                        // scale goes back to 1 in case the row last showed a widened icon.
                        btnHeat.setBackgroundResource(R.drawable.heat_0);

                        //mold-humidity
                        btnMold.setBackgroundResource(R.drawable.mole_1);

                        //wbgt-illness
                        btnWbgt.setBackgroundResource(R.drawable.wbgt_1);
                        btnWbgt.setScaleX(1);

                        //comf-comfort
                        btnComfort.setBackgroundResource(R.drawable.comfort_3);
                    }

                    //battery indicator
                    statusHasBattery.setVisibility(View.GONE);
                }
            }
            // Runs after the greying, and setText leaves the text colour alone, so outdated values
            // stay grey and only their dot-split style changes.
            if (td != null && td.initialized == -1){
                SpannableString ss;
                int stringStarttoDot;
                // If the data is outdated, show it in the outdated style
                switch (sensorType){
                    // Type 0 redraws the outdoor value with the small outdated style, then falls
                    // through to the main temperature.
                    case 0:
                        ss = new SpannableString(ed.formatTempDecimal(td.altTemp));
                        stringStarttoDot = StringUtils.ordinalIndexOf(ss,".",1);
                        if(stringStarttoDot>0) {
                            int startIndex = stringStarttoDot;
                            int endIndex = ss.length();
                            ss.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.SmallValFontOutdated), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            slotAltTemp.setText(ss, TextView.BufferType.SPANNABLE);
                        }else{
                            slotAltTemp.setText(ss);
                        }
                    case 1:
                    case 2:
                        // Types 1 and 2 only have the main temperature to fill. The humidity value
                        // was set above and is only greyed.
                        ss = new SpannableString(ed.formatTempDecimal(td.temperature));
                        // The same dot rule applies: for 18.0 the span starts at index 2 and
                        // covers .0.
                        stringStarttoDot = StringUtils.ordinalIndexOf(ss,".",1);
                        if(stringStarttoDot>0) {
                            int startIndex = stringStarttoDot;
                            int endIndex = ss.length();
                            ss.setSpan(new TextAppearanceSpan(getApplicationContext(), R.style.LargeValFontOutdated), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            slotTempVal.setText(ss, TextView.BufferType.SPANNABLE);
                        }else{
                            slotTempVal.setText(ss);
                        }
                        break;
                }
            }
            /*
             * Make the row pop out to the DetailActivity when clicked.
             */
            final Sensor target = sensor;
            // A new listener is set on every bind, so a recycled row opens DetailActivity for the
            // sensor it now shows, passed by its address.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, DetailActivity.class);
                    intent.putExtra("address", target.address);
                    startActivity(intent);
                }

            });
            return row;
        }
    }
}
