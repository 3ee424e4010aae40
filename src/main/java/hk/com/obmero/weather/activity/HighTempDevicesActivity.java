/*
 * Lists the service's pending sensors and drives one shared AlertDialog that reports search,
 * time-sync and reset-time tasks. Each list row can rename, unpair or search its sensor, looking
 * the sensor up by the position stored in the clicked view's tag. Task codes are 11 for time sync,
 * 12 for search and 13 for auto reset time. showTaskDialog sets the dialog's title and buttons for
 * a code, and showDialog displays it. statusReceiver then updates the message and button
 * visibility as the service broadcasts progress.
 */
package hk.com.obmero.weather.activity;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.database.Sensor;
import app.ui.handler.FadeOutViewListener;
import app.ui.handler.AlphaResetListener;
import app.ui.handler.BaseServiceActivity;

import ble.task.SearchTask;
import ble.task.SetResetTimeTask;
import ble.task.SetTimeTask;
import ble.task.TaskResultCallback;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;

import java.util.ArrayList;

public class HighTempDevicesActivity extends BaseServiceActivity {
    /**
     * Replaced wholesale from service.getSortedPendingSensors(). SensorAdapter reads it by
     * position on every call, so notifyDataSetChanged() follows each replacement.
     */
    public ArrayList<Sensor> sensors = new ArrayList<Sensor>();
    public BaseAdapter adapter;
    public Handler handler = new Handler();
    public ListView deviceList;
    /**
     * One dialog is reused for every task; showTaskDialog reassigns its buttons for each new
     * target.
     */
    public AlertDialog dialog;
    /**
     * Holds the last code passed to showTaskProgress, or -1 before any call; the "start working"
     * broadcast uses it to pick its message.
     */
    public int taskType = -1;

    /**
     * Registered in onCreate with AFService.buildPairedFilter() and unregistered in onDestroy.
     */
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("paired"))
            {
                sensors = service.getSortedPendingSensors();
                adapter.notifyDataSetChanged();
                // setSelection is posted so it runs after the ListView handles the data change;
                // the count minus one selects the newly added last row.
                deviceList.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        deviceList.setSelection(adapter.getCount() - 1);
                                    }
                                });
            }
            else if (action.equals("task error")) {
                String error = intent.getStringExtra("error reason");
                // getButton returns null until the dialog has been created by showing it, so the
                // retry button and error text are only updated after that.
                if (dialog.getButton(Dialog.BUTTON_POSITIVE) != null) {
                    dialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                    dialog.setMessage(error);
                }
            }
            else if (action.equals("search success")) {
                // show success dialog
                dialog.setMessage(getString(R.string.led_on_message));
                // hide the cancel button, show the confirm button
                if (dialog.getButton(Dialog.BUTTON_NEGATIVE) != null)
                    dialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);

                if (dialog.getButton(Dialog.BUTTON_NEUTRAL) != null)
                    dialog.getButton(Dialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);

                // The dialog closes itself 5000 ms after a successful search, whether or not the
                // confirm button is pressed.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 5000);
            }
            else if (action.equals("start working")) {
                // Uses the code saved by showTaskProgress; any other code leaves the message as it
                // was.
                switch(taskType) {
                    case 12:
                        dialog.setMessage("Search in progress");
                        break;
                    case 11:
                        dialog.setMessage("Time sync in progress");
                        break;
                    case 13:
                        dialog.setMessage("Set auto reset max/min time in progress");
                        break;
                }
            }
        }
    };

    /**
     * The custom view is set before findViewById looks up actionbar_title inside it. The bar is
     * hidden while it is reconfigured and shown again at the end.
     */
    @Override
    public void setupActionBar() {
        super.getActionBar().hide();
        super.getActionBar().setDisplayShowHomeEnabled(false);
        super.getActionBar().setDisplayShowTitleEnabled(false);
        super.getActionBar().setDisplayShowCustomEnabled(true);
        super.getActionBar().setCustomView(R.layout.actionbar_list);
        TextView title = (TextView)findViewById(R.id.actionbar_title);
        title.setText(R.string.actionbar_sensors);
        super.getActionBar().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_high_temp_devices);

        // The builder's title and message are replaced right away by showTaskProgress through the
        // showTaskDialog call below, before the dialog is ever shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("test").setMessage("something inside");
        dialog = builder.create();
        // Sets the buttons up front with code 11 and the address shown here. A later search click
        // calls showTaskDialog again with the sensor's address and code 12, which replaces the
        // button listeners.
        showTaskDialog("FF:FF:FF:FF:FF:FF", 11);

        adapter = new SensorAdapter();
        deviceList = (ListView)findViewById(R.id.deviceList);
        deviceList.setAdapter(adapter);

        broadcastManager.registerReceiver(statusReceiver, AFService.buildPairedFilter());
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, removing the receiver before the superclass
        // teardown.
        broadcastManager.unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    @Override
    public void onServiceReady() {
        // update the list with new sensors
        sensors = service.getSortedPendingSensors();
        adapter.notifyDataSetChanged();
    }

    /**
     * getItem returns null and getItemId returns 0, so rows are identified only by their position
     * in sensors, which the click handlers read back through view tags.
     */
    public class SensorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return sensors.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Sensor sensor = sensors.get(position);
            final View convertedView;

            if (convertView == null) {
                convertedView = getLayoutInflater().inflate(
                    R.layout.cell_high_temp_devices, parent, false);
            } else {
                convertedView = convertView;
            }

            final View boxBody = convertedView.findViewById(R.id.box_body_yellow);
            final View sensorBottom = convertedView.findViewById(R.id.sensor_bottom_yellow);
            final Button regButton = (Button)convertedView.findViewById(R.id.list_regis_btn);
            // The row position is stored as a string tag on each control and parsed back with
            // Integer.parseInt in the click handlers, so a recycled view carries the position it
            // was last bound to.
            regButton.setTag(""+position);

            final Button regEditButton = (Button)convertedView.findViewById(R.id.list_regis_edit_btn);
            regEditButton.setTag(""+position);
            final ImageButton search = (ImageButton)convertedView.findViewById(R.id.search_btn);
            search.setTag(""+position);
            final EditText name = (EditText)convertedView.findViewById(R.id.view_list_sensor_title);
            name.setTag(""+position);
            final TextView address = (TextView)convertedView.findViewById(R.id.list_reg_sensor_name);
            // A null entry in sensors shows "undefined" for both the name and the address.
            if (sensor != null) {
                name.setText(sensor.alias);
                address.setText(sensor.address);
                // A locked sensor's yellow overlays start fully opaque and fade to alpha 0 over
                // 3000 ms, while unlocked sensors get them at alpha 0. The box animator gets an
                // AlphaResetListener for this sensor, and the bottom animator gets a
                // FadeOutViewListener.
                if (sensor.locked) {
                    boxBody.setAlpha(1);
                    sensorBottom.setAlpha(1);

                    ObjectAnimator animatorBox = ObjectAnimator.ofFloat(boxBody, "alpha", 0);
                    ObjectAnimator animatorBottom = ObjectAnimator.ofFloat(sensorBottom, "alpha", 0);
                    animatorBox.setDuration(3000);
                    animatorBottom.setDuration(3000);
                    animatorBox.addListener(new AlphaResetListener(HighTempDevicesActivity.this, boxBody, sensor));
                    animatorBottom.addListener(new FadeOutViewListener(HighTempDevicesActivity.this, sensorBottom));
                    animatorBox.start();
                    animatorBottom.start();
                } else {
                    boxBody.setAlpha(0);
                    sensorBottom.setAlpha(0);
                }
            } else {
                name.setText("undefined");
                address.setText("undefined");
            }
            // Listeners are set anew on every bind, replacing the ones left from the view's
            // previous position.
            regEditButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    AlertDialog.Builder editBuilder = new AlertDialog.Builder(HighTempDevicesActivity.this);
                    editBuilder.setTitle(getResources().getString(R.string.list_dialog_title));
                    final EditText edit = new EditText(HighTempDevicesActivity.this);

                    // The sensor is looked up from the tag at click time to prefill the field, and
                    // again when OK is pressed, so both reads use sensors as it stands at that
                    // moment.
                    int i = Integer.parseInt((String) v.getTag());
                    Sensor _sensor = sensors.get(i);
                    edit.setText(_sensor.alias);
                    edit.setInputType(InputType.TYPE_CLASS_TEXT);
                    editBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the trimmed length is checked; the untrimmed text is what gets
                            // saved and shown, so " a " is stored with its spaces. Blank input
                            // shows a warning and leaves the name unchanged.
                            if (edit.getText().toString().trim().length() > 0) {
                                int i = Integer.parseInt((String) v.getTag());
                                Sensor _sensor = sensors.get(i);
                                service.renameSensor(_sensor, edit.getText().toString());
                                adapter.notifyDataSetChanged();
                                name.setText(edit.getText().toString());
                            }
                            else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(HighTempDevicesActivity.this);
                                String message = getString(R.string.empty_sensor_name_message);
                                builder.setTitle(R.string.warning_title).setMessage(message)
                                    .setPositiveButton(R.string.alert_confirm, null).show();
                            }
                        }
                    });

                    editBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog editDia = editBuilder.create();

                    // The EditText becomes the dialog's view, the cursor is moved to the end of
                    // the current alias, and the soft keyboard is forced visible before showing.
                    editDia.setView(edit);
                    edit.setSelection(edit.getText().length());
                    editDia.getWindow()
                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    editDia.show();
                }

            });

            regButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int i = Integer.parseInt((String) v.getTag());
                    final Sensor _sensor = sensors.get(i);
                            AlertDialog.Builder regisButton = new AlertDialog.Builder(HighTempDevicesActivity.this);
                            String message = String.format(getString(
                                R.string.unreg_alert_message), _sensor.alias);
                            regisButton.setTitle(R.string.alert_title).setMessage(message)
                                .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The list is reloaded only when unpairSensor reports
                                        // true; otherwise the row stays as it is.
                                        boolean cleared = service.unpairSensor(_sensor.address);
                                        if (cleared) {
                                            sensors = service.getSortedPendingSensors();
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                }).setNegativeButton(R.string.alert_no, null).show();
                }
            });

            search.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int i = Integer.parseInt((String) v.getTag());
                    Sensor _sensor = sensors.get(i);
                    // In order: showTaskDialog sets the title and button listeners for code 12 on
                    // this address, showDialog displays the dialog and hides retry and confirm,
                    // and then the search starts. Progress arrives afterwards through
                    // statusReceiver.
                    showTaskDialog(_sensor.address, 12);
                    showDialog();
                    service.searchSensor(_sensor.address);
                }
            });

            return convertedView;
        }
    }

    /**
     * Static wrapper so that the anonymous retry listener can call showTaskProgress on the
     * activity instance passed in.
     */
    public static void showConnecting(HighTempDevicesActivity self, int type) {
        self.showTaskProgress(type);
    }

    /**
     * Records the code even when it is not 11, 12 or 13. For those three codes it also sets the
     * connecting message and a matching title.
     */
    public final void showTaskProgress(int type) {
        taskType = type;
        String message = getString(R.string.alert_connecting);

        switch(type) {
        case 12:
            dialog.setMessage(message);
            dialog.setTitle("Search");
            break;
        case 11:
            dialog.setMessage(message);
            dialog.setTitle("Time sync");
            break;
        case 13:
            dialog.setMessage(message);
            dialog.setTitle("Set auto reset max/min time");
            break;
        }
    }

    /**
     * address and type are captured by the retry listener, so each call rebinds retry to a new
     * task target.
     */
    public final void showTaskDialog(final String address, final int type) {
        showTaskProgress(type);

        dialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.task_retry_string),
             new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                     // Retry resets the message, cancels any queued task of the matching class for
                     // the address and starts it again. That means a new search, a SetTimeTask
                     // with its TaskResultCallback enqueued with true, or setResetTime with 0 and
                     // 12.
                     showConnecting(HighTempDevicesActivity.this, type);
                     // cancel the pending task and run it again
                     switch(type) {
                     case 12:
                         service.cancelTask(address, SearchTask.class);
                         service.searchSensor(address);
                         break;
                     case 11: {
                         service.cancelTask(address, SetTimeTask.class);
                         SetTimeTask timeTask = new SetTimeTask(service.manager, address);
                         timeTask.callback = new TaskResultCallback(service, address, timeTask);
                         service.enqueueTask(timeTask, true);
                         break;
                     }
                     case 13:
                         service.cancelTask(address, SetResetTimeTask.class);
                         service.setResetTime(address, 0, 12);
                         break;
                     }

                     // AlertDialog closes itself after a button click, so showDialog reopens it 10
                     // ms later, hiding retry and confirm again.
                     handler.postDelayed(new Runnable() {
                         @Override
                         public void run() {
                             showDialog();
                         }
                     }, 10);
                 }
            }
        );

        // The cancel and confirm buttons only close the dialog; neither one calls the service.
        dialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_string),
             new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                 }
            }
        );

        dialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.alert_confirm),
             new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                 }
            }
        );
    }

    /**
     * getButton is called after show() because the buttons exist only once the dialog is created.
     * A "task error" broadcast shows retry again, and "search success" shows confirm.
     */
    public void showDialog() {
        dialog.show();
        dialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog.getButton(Dialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
    }

    /**
     * Opens RegisterActivity with the boolean extra "is high temp" set to true.
     */
    public void toRegister(View view) {
        Intent intent = new Intent(this, RegisterActivity.class);
        intent.putExtra("is high temp", true);
        startActivity(intent);
    }
}
