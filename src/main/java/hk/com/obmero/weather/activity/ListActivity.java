/*
 * Lists the active sensors held by the bound service and lets the user manage each one: rename,
 * unregister, read its clock or its auto-reset time, sync its clock, search for it, set a daily
 * reset time and toggle a download reminder. The rows come from service.getSortedActiveSensors()
 * plus a per-address Schedule map. Both are reloaded when the service becomes ready, when a
 * "paired" broadcast arrives and when some dialog flows finish. Each device action opens a
 * BroadcastDialog whose handlers are stored under event names such as "start working", "task
 * error" and "timeout". Through MacFilterCallback these handlers act only on bundles for the row's
 * own MAC address, and they rewrite the dialog's text and buttons as the service reports back. On
 * destroy the activity empties the service's task queues for its sensors.
 */
package hk.com.obmero.weather.activity;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.collect.Maps;

import app.dialog.BroadcastDialog;
import app.dialog.BroadcastDialog.OnActionListener;
import app.dialog.RegistrationDialog;
import app.dialog.RegistrationDialog.ButtonRow;
import app.dialog.RegistrationDialog.OnButtonClickListener;
import app.dialog.RegistrationDialog.OutlinedButton;
import app.dialog.TimePickerDialog;
import app.database.Sensor;
import app.database.Sensor.Schedule;
import app.ui.handler.BaseServiceActivity;
import app.ui.handler.FadeOutAnimatorListener;
import app.ui.handler.FadeOutViewListener;
import app.ui.handler.NoOpClickListener;
import app.ui.handler.ReadResetTimeCancelListener;
import app.ui.handler.ReadResetTimeHandler;
import app.ui.handler.ReadResetTimeRetryTask;
import app.ui.handler.ReadTimeCancelListener;
import app.ui.handler.ReadTimeHandler;
import app.ui.handler.ReadTimeRetryTask;
import app.ui.handler.ResetTimeClickListener;
import ble.task.BleTask;
import ble.task.SearchTask;
import ble.task.SetTimeTask;
import ble.task.TaskResultCallback;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Relies on the service and broadcastManager fields of BaseServiceActivity; service must be ready
 * before the adapter can bind rows, because getView and the button handlers call into it.
 */
public class ListActivity extends BaseServiceActivity{
    public ListView listView;
    public SensorAdapter adapter;
    /**
     * Replaced as a whole, never edited in place, on every reload. The adapter reads this field
     * directly, so each reassignment is followed by notifyDataSetChanged.
     */
    public ArrayList<Sensor> sensors = new ArrayList<Sensor>();

    /**
     * Per-address Schedule holding the last read time, the time-match flag, the reset end time and
     * whether a reset is scheduled. getView dereferences the entry for each sensor without a null
     * check, so every address in sensors needs an entry before its row is bound.
     */
    public Map<String, Sensor.Schedule> sensorStates = Maps.newHashMap();

    /**
     * Runs once the service is bound: it loads the sensor list, gives each sensor an empty
     * Schedule and redraws the list.
     */
    @Override
    public void onServiceReady() {
        sensors = service.getSortedActiveSensors();
        for (Sensor s : sensors) {
            // put replaces any Schedule already stored for that address, so earlier read results
            // are cleared.
            sensorStates.put(s.address, new Sensor.Schedule());
        }
        adapter.notifyDataSetChanged();
    }



    /**
     * Receives the service's broadcasts. Only the "paired" action is handled: a Schedule is
     * created for the new address, the list is reloaded and it scrolls to the last row.
     */
    public BroadcastReceiver pairedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("paired")) {
                String address = intent.getStringExtra("macAddress");
                sensorStates.put(address, new Schedule()); // make sure it's initialised
                sensors = service.getSortedActiveSensors();
                adapter.notifyDataSetChanged();
                // Posted to the list's queue so that the selection is applied after the list has
                // laid out the new item count. Calling it directly could still see the old count.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(adapter.getCount() - 1);
                    }
                });
            }
        }
    };
	/**
	 * The activity layout supplies the first values. getView then overwrites several of these
	 * fields with the views of whichever row it bound last.
	 */
	public TextView timeText;
	public TextView sensorNameText;
	public EditText sensorTitleEdit;
	public Button editButton;
	public ImageView syncIcon;
	public ImageButton unregButton;
	public LinearLayout bgLayout;

    /**
     * Hides the action bar while it swaps in the custom layout, then shows it again.
     */
    @Override
    public void setupActionBar() {
        getActionBar().hide();
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.actionbar_list);
        // actionbar_title belongs to the custom view, so this lookup only works after
        // setCustomView has inflated it.
        TextView titleView = (TextView) findViewById(R.id.actionbar_title);
        titleView.setText(R.string.actionbar_sensors);
        getActionBar().show();
    }

	/**
	 * Inflates the list layout, registers the broadcast receiver and attaches the adapter. Rows
	 * stay empty until onServiceReady replaces sensors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		listView = (ListView)findViewById(R.id.listview_regis);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        broadcastManager.registerReceiver(pairedReceiver, AFService.buildTimeSyncFilter());


		adapter = new SensorAdapter();

		listView.setAdapter(adapter);

		sensorTitleEdit = (EditText)findViewById(R.id.view_list_sensor_title);
		editButton = (Button)findViewById(R.id.list_regis_edit_btn);
		syncIcon = (ImageView) findViewById(R.id.icon_sync_not_match);
		timeText = (TextView)findViewById(R.id.list_time);
		sensorNameText = (TextView)findViewById(R.id.list_reg_sensor_name);
		unregButton = (ImageButton)findViewById(R.id.list_regis_btn);
		bgLayout = (LinearLayout)findViewById(R.id.list_bg);
		bgLayout.requestFocus();
	}


    /**
     * For each listed sensor that still has queued tasks, it drops the pending connect timeout,
     * aborts the running task if it belongs to that queue, and empties the queue.
     */
    @Override
    public void onDestroy() {
        // Cancel every pending task of each sensor
        for (Sensor sensor : sensors) {
            AFService service = this.service;
            String address = sensor.address;
            // An empty queue means no work for this sensor, so the timeout and abort steps are
            // skipped.
            if (service.taskQueues.get(address).size() == 0) {
                Log.w("AFService", "no task is ongoing");
                continue;
            }
            // The timeout is taken out of the map and its runnable is removed from the service
            // handler, so it cannot fire after the tasks are gone.
            AFService.ConnectTimeout timeout = service.connectTimeouts.remove(address);
            if (timeout != null) {
                service.handler.removeCallbacks(timeout);
            }
            // Only the task currently running on the radio needs abortTask; the rest are discarded
            // by the clear below.
            for (BleTask task : service.taskQueues.get(address)) {
                if (service.currentTask == task) {
                    service.abortTask(address);
                    service.currentTask = null;
                }
            }
            service.taskQueues.get(address).clear();
        }
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        broadcastManager.unregisterReceiver(pairedReceiver);
        super.onDestroy();
    }

    /**
     * Opens RegisterActivity to pair another sensor. The list is updated later through the
     * "paired" broadcast.
     */
    public void toRegister(View v){
		Intent intent = new Intent(this,RegisterActivity.class);
		startActivity(intent);
	}


    /**
     * Adds one outlined button with the given label and click listener to the dialog's button row.
     * The button is built as an inner instance of that dialog.
     */
    public void addDialogButton(RegistrationDialog dialog, String title, OnButtonClickListener listener) {
        OutlinedButton button = dialog.new OutlinedButton(this);
        button.setText(title);
        button.setOnClickListener(listener);
        dialog.getButtonRow().addButton(button);
    }

    /**
     * Base for dialog event handlers. It passes an event on to handleEvent only when the bundle's
     * "macAddress" equals the address given at construction, so one row's dialog ignores events
     * for other sensors.
     */
    public abstract class MacFilterCallback implements OnActionListener {
        public String macAddress;

        public MacFilterCallback(String macAddress) {
            this.macAddress = macAddress;
        }

        @Override
        public void onAction(RegistrationDialog dialog, Bundle bundle) {
            String address = bundle.getString("macAddress");
            // A bundle without "macAddress" gives null and is dropped, as is any other address.
            if (address != null && address.equals(macAddress)) {
                handleEvent(dialog, bundle);
            }
        }

        public abstract void handleEvent(RegistrationDialog dialog, Bundle bundle);
    }



    /**
     * Puts a fixed progress message in the dialog's content view and can hide its buttons.
     */
    public class ProgressCallback extends MacFilterCallback {
        public String message;
        public boolean hideButtons = false;

        public ProgressCallback(String macAddress, String message, boolean hideButtons) {
            super(macAddress);
            this.message = message;
            this.hideButtons = hideButtons;
        }

        @Override
        public void handleEvent(RegistrationDialog dialog, Bundle bundle) {
            TextView contentView = (TextView) dialog.getContentView();
            contentView.setText(message);
            ButtonRow buttonRow = dialog.getButtonRow();
            if (hideButtons) {
                for (OutlinedButton b : buttonRow.getAllButtons()) {
                    // INVISIBLE keeps each button's space in the row, so the dialog does not
                    // change size while work is in progress.
                    b.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Replaces the dialog's buttons with Cancel and Retry and shows an error text. The text is
     * either fixed at construction or taken from the bundle's "error reason".
     */
    public class ErrorCallback extends MacFilterCallback {
        public String errorText;
        /**
         * This default dismiss-only listener is overwritten by both constructors with the
         * dismissListener argument.
         */
        public OnButtonClickListener retryListener, dismissListener = new OnButtonClickListener() {
            @Override
            public void onButtonClick(View button, RegistrationDialog dialog) {
                dialog.dismiss();
            }
        };

        public ErrorCallback(String macAddress, OnButtonClickListener retryListener,
                             OnButtonClickListener dismissListener) {
            super(macAddress);
            this.retryListener = retryListener;
            this.dismissListener = dismissListener;
        }

        public ErrorCallback(String macAddress, String errorText, OnButtonClickListener retryListener,
                OnButtonClickListener dismissListener) {
            super(macAddress);
            this.errorText = errorText;
            this.retryListener = retryListener;
            this.dismissListener = dismissListener;
        }

        @Override
        public void handleEvent(RegistrationDialog dialog, Bundle bundle) {
            TextView contentView = (TextView) dialog.getContentView();
            String errorReason = bundle.getString("error reason");
            // With the three-argument constructor errorText stays null, so the service's "error
            // reason" is shown; a fixed errorText takes precedence over it.
            if (errorText == null) {
                contentView.setText(errorReason);
            } else {
                contentView.setText(errorText);
            }

            ButtonRow buttonRow = dialog.getButtonRow();
            // Existing buttons are cleared first, so repeated error events leave exactly one
            // Cancel and one Retry button, in that order.
            buttonRow.clearButtons();
            OutlinedButton cancelButton = dialog.new OutlinedButton(ListActivity.this);
            cancelButton.setText(R.string.cancel_string);

            cancelButton.setOnClickListener(dismissListener);
            buttonRow.addButton(cancelButton);

            OutlinedButton retryButton = dialog.new OutlinedButton(ListActivity.this);
            retryButton.setText("Retry");
            retryButton.setOnClickListener(retryListener);
            buttonRow.addButton(retryButton);
            // Redraws the list so the rows reflect any state changed during the failed attempt.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * An ErrorCallback whose text is always "Connection Timeout", followed by an extra line chosen
     * by API level.
     */
    public class TimeoutCallback extends ErrorCallback {
        public TimeoutCallback(String macAddress, OnButtonClickListener retryListener,
                               OnButtonClickListener dismissListener) {
            super(macAddress, "Connection Timeout", retryListener, dismissListener);
        }

        @Override
        public void handleEvent(RegistrationDialog dialog, Bundle bundle) {
            super.handleEvent(dialog, bundle);
            // Add a warning for API level 18
            TextView contentView = (TextView) dialog.getContentView();
            // Matches API level 18 exactly. On any other level the plain "Try Again" line is
            // appended instead.
            if (Build.VERSION.SDK_INT == 18) {
                contentView.setText(contentView.getText() + "\nAt this stage, the Android "
                        + "Bluetooth stack is probably broken. Please reset Bluetooth to ensure a "
                        + "better experience.");
            } else {
                contentView.setText(contentView.getText() + "\nTry Again");
            }
        }
    }

    /**
     * Reloads the sensor list, redraws it and closes the dialog. It ends the time-sync flow once
     * the follow-up read has finished.
     */
    public class ReloadCallback extends MacFilterCallback {
        public ReloadCallback(String macAddress) {
            super(macAddress);
        }

        @Override
        public void handleEvent(RegistrationDialog dialog, Bundle bundle) {
            sensors = service.getSortedActiveSensors();
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        }
    }

	/**
	 * Binds one row per entry of sensors. getItem and getItemId return placeholders, so each row's
	 * buttons find their sensor through a position tag instead.
	 */
	public class SensorAdapter extends BaseAdapter{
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

		/**
		 * Binds a row, reusing convertView when the list supplies one. Because views are recycled,
		 * it resets every field and listener on each call; a recycled view would otherwise keep
		 * the previous sensor's state.
		 */
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.listcell_regis_adapter, parent, false);
            }
            final int m = position;
            final View v = convertView;
			View yellowBox = convertView.findViewById(R.id.box_body_yellow);
			View yellowBottom = convertView.findViewById(R.id.sensor_bottom_yellow);
			unregButton=(ImageButton)convertView.findViewById(R.id.list_regis_btn);
			// Each button's tag holds the row position as a string, for example "3". The click
			// handlers parse it back with Integer.parseInt and index sensors with it, so the tags
			// are rewritten on every bind.
			unregButton.setTag(m+"");
			editButton=(Button)convertView.findViewById(R.id.list_regis_edit_btn);
			editButton.setTag(m+"");
			ImageButton resetButton = (ImageButton) convertView.findViewById(R.id.resetBtn);
            final TextView resetDisplay = (TextView) convertView.findViewById(R.id.resetTimeDisplay);

            // The sensor is also captured directly here. The reset button and the switch use this
            // reference rather than a tag.
            final Sensor sensor = sensors.get(position);
            // Set reset time button and its display
            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the Schedule at click time rather than bind time, so the picker opens
                    // at the latest stored end time.
                    final Schedule s = sensorStates.get(sensor.address);
                    int hours = 0;
                    int minutes = 0;
                    if (s.endDate != null) {
                        hours = s.endDate.getHours();
                        minutes = s.endDate.getMinutes();
                    }
                    // The picker starts at the stored end time, or at 00:00 when none is set. The
                    // final true selects 24-hour mode. Confirming passes the display view and
                    // sensor to ResetTimeClickListener.
                    final TimePickerDialog dialog = new TimePickerDialog(ListActivity.this, hours, minutes, true);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_confirm),
                            new ResetTimeClickListener(ListActivity.this, dialog, resetDisplay, sensor));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_string),
                            new NoOpClickListener(ListActivity.this));
                    dialog.setTitle(R.string.reset_title);
                    dialog.show();
                }
            });

            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            Schedule s = sensorStates.get(sensor.address);
            Date startTime = s.endDate;
            if (startTime == null) {
                Calendar cal = Calendar.getInstance();
                // With a lenient Calendar, day 0 of January 2000 rolls back to 31 December 1999 at
                // 00:00:00. The HH:mm format then shows "00:00" when no end time is set.
                cal.set(2000, Calendar.JANUARY, 0, 0, 0, 0);
                startTime = cal.getTime();
            }
            resetDisplay.setText(format.format(startTime));
            // White marks a reset that is scheduled; light grey marks a time that is only shown.
            resetDisplay.setTextColor(s.scheduled ? Color.WHITE : Color.LTGRAY);

            ImageButton requsetBtn = (ImageButton)convertView.findViewById(R.id.btn_request_time);
            requsetBtn.setTag(m+"");
            ImageButton searchBtn = (ImageButton)convertView.findViewById(R.id.search_btn);
            searchBtn.setTag(m+"");
            Button syncBtn = (Button)convertView.findViewById(R.id.btn_sync);
            syncBtn.setTag(m+"");
            ImageButton requsetResetTimeBtn = (ImageButton)convertView.findViewById(R.id.btn_request_reset_time);
            requsetResetTimeBtn.setTag(m+"");

            sensorNameText = (TextView)convertView.findViewById(R.id.list_reg_sensor_name);
            syncIcon = (ImageView) convertView.findViewById(R.id.icon_sync_not_match);
            syncIcon.setTag(m+"");
            timeText = (TextView)convertView.findViewById(R.id.list_time);
            sensorTitleEdit = (EditText)convertView.findViewById(R.id.view_list_sensor_title);
			sensorTitleEdit.setTag(m+"");
			// The alias field is made non-focusable, so it only displays the name. Renaming goes
			// through the edit dialog.
			sensorTitleEdit.clearFocus();
			sensorTitleEdit.setFocusable(false);
			sensorTitleEdit.setFocusableInTouchMode(false);
            sensorTitleEdit.setText(sensor.alias);

			sensorNameText.setText(sensor.address);

			// Show the sensor's last read time
            if (s.startDate != null) {
                String formattedTime = new SimpleDateFormat(
                        getString(R.string.HHmmddMMyyyy)).format(s.startDate);
                timeText.setText(formattedTime);
                // notifyEnabled holds the time-match result of the last read. The mismatch icon is
                // hidden only when a read exists and the times matched; it stays visible when no
                // read exists.
                if (s.notifyEnabled) {
                    syncIcon.setVisibility(View.GONE);
                } else {
                    syncIcon.setVisibility(View.VISIBLE);
                }
            } else {
                // With no read yet, a muted sensor shows the "no time" text and any other sensor
                // shows the "reading" text.
                if (sensor.muted)
                    timeText.setText(R.string.sensor_time_null);
                else
                    timeText.setText(R.string.sensor_time_reading);
                syncIcon.setVisibility(View.VISIBLE);
            }


			// Fade out the highlight of a locked sensor
            if (sensor.locked ) {
                // A locked sensor's yellow highlight starts fully opaque and fades to transparent
                // over 3000 ms. The box animator's listener also receives the sensor. Every rebind
                // while the sensor is locked restarts the fade.
                yellowBox.setAlpha(1f);
                yellowBottom.setAlpha(1f);
                ObjectAnimator animatorBox = ObjectAnimator.ofFloat(yellowBox, "alpha", 0f);
                ObjectAnimator animatorBottom = ObjectAnimator.ofFloat(yellowBottom, "alpha", 0f);
                animatorBox.setDuration(3000);
                animatorBottom.setDuration(3000);
                animatorBox.addListener(new FadeOutAnimatorListener(ListActivity.this, yellowBox, sensor));
                animatorBottom.addListener(new FadeOutViewListener(ListActivity.this, yellowBottom));
                animatorBox.start();
                animatorBottom.start();
            } else {
                // Unlocked rows get a transparent highlight, so a recycled view cannot show a
                // previous row's highlight.
                yellowBox.setAlpha(0f);
                yellowBottom.setAlpha(0f);
            }


            final Switch resetSwitch = (Switch) v.findViewById(R.id.downloadReminder);
            resetSwitch.setChecked(sensor.shouldRemindDownload);

            // A click listener rather than a checked-change listener, so the setChecked call
            // during binding does not trigger a save. isChecked already holds the toggled value
            // when onClick runs.
            resetSwitch.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    sensor.shouldRemindDownload = resetSwitch.isChecked();
                    sensor.save();
                }
            });

			// Opens a text dialog prefilled with the sensor's alias. OK renames the sensor through
			// the service only when the trimmed text is non-empty; otherwise it shows a warning
			// and keeps the old name.
			editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ListActivity.this);
                    builder.setTitle(ListActivity.this.getResources().getString(R.string.list_dialog_title));
                    final EditText editText = new EditText(ListActivity.this);
                    // v here is the clicked edit button, so its tag gives the position of the row
                    // being renamed.
                    int num=Integer.parseInt(v.getTag()+"");
                    Sensor sensorItem=sensors.get(num);
                    editText.setText(sensorItem.alias);
                    editText.setInputType(InputType.TYPE_CLASS_TEXT);

                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    if ((editText.getText().toString()).trim().length() > 0) {
                                        sensorTitleEdit.setText(editText.getText().toString());
                                        int num = Integer.parseInt(v.getTag() + "");
                                        Sensor sensorItem = sensors.get(num);
                                        // The untrimmed text is stored, so surrounding spaces are
                                        // kept in the new alias. notifyDataSetChanged then rebinds
                                        // every row from the sensors' aliases.
                                        service.renameSensor(sensorItem, editText.getText().toString());
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ListActivity.this);
                                        String message = getString(R.string.empty_sensor_name_message);
                                        builder.setTitle(R.string.warning_title).setMessage(message).
                                                setPositiveButton(R.string.alert_confirm,null).show();
                                    }
                                }
                            });
                    builder.setNegativeButton(R.string.cancel_string,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog dialog = builder.create();

                    // The EditText is attached after create(), and its cursor is placed at the end
                    // of the existing alias.
                    dialog.setView(editText);
                    editText.setSelection(editText.getText().length());
                    // Asks for the soft keyboard to appear as soon as the dialog opens.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    dialog.show();
                }

            });
            // Asks for confirmation, then unpairs through the service. The Schedule entry is
            // removed and the list reloaded only when unpairSensor returns true; on false nothing
            // changes.
            unregButton.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View v) {
                    // User initiated unregister process
                    int pos = Integer.parseInt(v.getTag() + "");
                    final Sensor s = sensors.get(pos);
                    AlertDialog.Builder builder = new AlertDialog.Builder(ListActivity.this);
                    String message = String.format(getString(R.string.unreg_alert_message), s.alias);
                    builder.setTitle(R.string.alert_title).setMessage(message)
                            .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(service.unpairSensor(s.address)){
                                        sensorStates.remove(s.address);
                                        sensors = service.getSortedActiveSensors();
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }).setNegativeButton(R.string.alert_no, null).show();
                }

            });


            // User initiated a read time request
            requsetBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog shows "connecting" with a Cancel button. Its handlers change the
                    // text on "start working", pass the result to ReadTimeHandler on "read time
                    // finished", and turn into Cancel/Retry on "task error" or "timeout".
                    int pos = Integer.parseInt(v.getTag() + "");
                    final Sensor selected = sensors.get(pos);
                    final String address = selected.address;

                    TextView textView = new TextView(ListActivity.this);
                    textView.setText(R.string.alert_connecting);
                    OnButtonClickListener dismissListener = new ReadTimeCancelListener(ListActivity.this, address);
                    // Retry gets the cancel listener as well, so the retry task can handle the
                    // dialog's dismissal.
                    OnButtonClickListener retryListener = new ReadTimeRetryTask(ListActivity.this, dismissListener, address);
                    BroadcastDialog.Builder builder = new BroadcastDialog.Builder(ListActivity.this);
                    builder.title = "Read time";
                    builder.contentView = textView;
                    builder.addButton(getString(R.string.cancel_string), dismissListener);
                    builder.buttonListeners.put("read time finished",
                            new ReadTimeHandler(ListActivity.this, address));
                    builder.buttonListeners.put("start working", new ProgressCallback(
                            address, "Read time in progress...", true));
                    builder.buttonListeners.put("task error",
                            new ErrorCallback(address, retryListener, dismissListener));
                    builder.buttonListeners.put("timeout",
                            new TimeoutCallback(address, retryListener, dismissListener));
                    // The dialog is shown before readTime is requested, so its handlers are in
                    // place when the service begins reporting.
                    builder.build().show();

                    service.readTime(selected.address);
                }
            });
            // User initiated a read reset time request
            requsetResetTimeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same structure as the read-time flow, but the success key is "read reset
                    // time success" and ReadResetTimeHandler handles the result.
                    int pos = Integer.parseInt(v.getTag() + "");
                    final Sensor selected = sensors.get(pos);
                    final String address = selected.address;

                    TextView textView = new TextView(ListActivity.this);
                    textView.setText(R.string.alert_connecting);
                    OnButtonClickListener dismissListener = new ReadResetTimeCancelListener(ListActivity.this, address);
                    // The argument order differs from ReadTimeRetryTask: the address comes before
                    // the dismiss listener.
                    OnButtonClickListener retryListener = new ReadResetTimeRetryTask(ListActivity.this, address, dismissListener);
                    BroadcastDialog.Builder builder = new BroadcastDialog.Builder(ListActivity.this);
                    builder.title = "Read auto reset max/min time";
                    builder.contentView = textView;
                    builder.addButton(getString(R.string.cancel_string), dismissListener);
                    builder.buttonListeners.put("read reset time success",
                            new ReadResetTimeHandler(ListActivity.this, address));
                    builder.buttonListeners.put("start working", new ProgressCallback(
                            address, "Read auto reset max/min time in progress...", true));
                    builder.buttonListeners.put("task error",
                            new ErrorCallback(address, retryListener, dismissListener));
                    builder.buttonListeners.put("timeout",
                            new TimeoutCallback(address, retryListener, dismissListener));
                    builder.build().show();

                    service.readResetTime(selected.address);
                }
            });
            // User init a set time request
            syncBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sync flow: confirm queues a SetTimeTask. "time sync success" then starts a
                    // read of the clock, and "read time finished" stores the result, reloads the
                    // list and closes the dialog.
                    int pos = Integer.parseInt(v.getTag() + "");
                    final String address = sensors.get(pos).address;

                    TextView textView = new TextView(ListActivity.this);
                    textView.setText(R.string.time_sync_alert_message);

                    // Cancel removes any queued SetTimeTask for this address and closes the
                    // dialog. It is reused for the No button, the button shown while the task
                    // runs, and the error Cancel.
                    final OnButtonClickListener cancelListener = new OnButtonClickListener() {
                        @Override
                        public void onButtonClick(View button, RegistrationDialog dialog) {
                            service.cancelTask(address, SetTimeTask.class);
                            dialog.dismiss();
                        }
                    };
                    // Also the Retry action for errors and timeouts, so a retry repeats the whole
                    // sequence: cancel the old task, queue a new one and reduce the buttons to
                    // Cancel.
                    OnButtonClickListener confirmListener = new OnButtonClickListener() {
                        @Override
                        public void onButtonClick(View button, RegistrationDialog dialog) {
                            TextView contentView = (TextView) dialog.getContentView();
                            contentView.setText(R.string.alert_connecting);
                            // The earlier SetTimeTask is cancelled first, so a retry leaves at
                            // most one SetTimeTask queued for this sensor.
                            service.cancelTask(address, SetTimeTask.class);
                            SetTimeTask task = new SetTimeTask(service.manager, address);
                            task.callback = new TaskResultCallback(service, address, task);
                            // TaskResultCallback reports the task's result through the service for
                            // this address.
                            service.enqueueTask(task, true);

                            dialog.getButtonRow().clearButtons();
                            addDialogButton(dialog, getString(R.string.cancel_string), cancelListener);
                        }
                    };

                    BroadcastDialog.Builder builder = new BroadcastDialog.Builder(ListActivity.this);
                    builder.title = getString(R.string.time_sync);
                    builder.contentView = textView;
                    builder.addButton(getString(R.string.alert_no), cancelListener);
                    builder.addButton(getString(R.string.alert_yes), confirmListener);
                    // On a successful sync the buttons are hidden and the clock is read back, so
                    // the list can show whether the time now matches.
                    MacFilterCallback successListener = new MacFilterCallback(address) {
                        @Override
                        public void handleEvent(RegistrationDialog dialog, Bundle bundle) {
                            for (OutlinedButton b : dialog.getButtonRow().getAllButtons()) {
                                b.setVisibility(View.INVISIBLE);
                            }
                            service.readTime(macAddress);
                        }
                    };
                    builder.buttonListeners.put("time sync success", successListener);
                    // Copies "isTimeMatch" into notifyEnabled and "time" into startDate before
                    // super reloads, redraws and dismisses. The row therefore shows the fresh
                    // read.
                    MacFilterCallback readTimeListener = new ReloadCallback(address) {
                        @Override
                        public void handleEvent(RegistrationDialog dialog, Bundle bundle) {
                            Schedule s = sensorStates.get(macAddress);
                            s.notifyEnabled = bundle.getBoolean("isTimeMatch");
                            s.startDate = (Date) bundle.get("time");
                            super.handleEvent(dialog, bundle);
                        }
                    };
                    builder.buttonListeners.put("read time finished", readTimeListener);
                    builder.buttonListeners.put("start working", new ProgressCallback(
                            address, "Time sync in progress...", true));
                    // Retry and Cancel reuse the confirm and cancel listeners, so the error
                    // buttons behave like Yes and No.
                    builder.buttonListeners.put("task error", new ErrorCallback(address,
                            confirmListener, cancelListener));
                    builder.buttonListeners.put("timeout",
                            new TimeoutCallback(address, confirmListener, cancelListener));
                    builder.build().show();

                    adapter.notifyDataSetChanged();
                }
            });
            // User init a search sensor request
            searchBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Search flow: the search starts at once. On "search success" the dialog shows
                    // the LED message with an OK button and closes by itself.
                    int pos = Integer.parseInt(v.getTag() + "");
                    final String address = sensors.get(pos).address;

                    final TextView textView = new TextView(ListActivity.this);
                    textView.setText(R.string.alert_connecting);
                    // Clears the buttons, then restarts the search. It is the Retry action for
                    // errors and timeouts.
                    OnButtonClickListener searchListener = new OnButtonClickListener() {
                        @Override
                        public void onButtonClick(View button, RegistrationDialog dialog) {
                            dialog.getButtonRow().clearButtons();
                            // Any pending SearchTask for this address is cancelled before a new
                            // search starts. This listener is also the Retry action.
                            service.cancelTask(address, SearchTask.class);
                            service.searchSensor(address);
                        }
                    };
                    // Cancel removes any queued SearchTask for this address and closes the dialog.
                    final OnButtonClickListener cancelListener = new OnButtonClickListener() {
                        @Override
                        public void onButtonClick(View button, RegistrationDialog dialog) {
                            service.cancelTask(address, SearchTask.class);
                            dialog.dismiss();
                        }
                    };

                    BroadcastDialog.Builder builder = new BroadcastDialog.Builder(ListActivity.this);
                    builder.title = "Search";
                    builder.contentView = textView;
                    builder.addButton(getString(R.string.cancel_string), cancelListener);
                    // On success the dialog shows the LED message with a single OK button. OK
                    // reuses cancelListener, so it also cancels any pending SearchTask.
                    MacFilterCallback successListener = new MacFilterCallback(address) {
                        @Override
                        public void handleEvent(final RegistrationDialog dialog, Bundle bundle) {
                            TextView contentView = (TextView) dialog.getContentView();
                            contentView.setText(R.string.led_on_message);
                            dialog.getButtonRow().clearButtons();
                            addDialogButton(dialog, "OK", cancelListener);
                            // Closes the dialog after 5000 ms. The isShowing check skips dismissal
                            // if the user already pressed OK.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                }
                            }, 5000);
                        }
                    };
                    builder.buttonListeners.put("search success", successListener);
                    builder.buttonListeners.put("start working", new ProgressCallback(
                            address, "Search in progress...", true));
                    builder.buttonListeners.put("task error", new ErrorCallback(address,
                            searchListener, cancelListener));
                    builder.buttonListeners.put("timeout", new TimeoutCallback(address,
                            searchListener, cancelListener));
                    builder.build().show();

                    // Issued after the dialog is shown, so its handlers are in place for the
                    // search's first events.
                    service.searchSensor(address);
                }
            });

            // Both buttons are made visible on every bind, so a recycled row always shows them.
            unregButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);

            return convertView;
        }
	}

}
