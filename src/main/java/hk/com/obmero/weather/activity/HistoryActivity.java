/*
 * Shows the stored history of one sensor as a list, calendar or graph fragment, and runs a
 * download of the sensor's records through the bound service. download() asks the service to read
 * the sensor's clock. statusReceiver then follows the service's local broadcasts, updates
 * progressDialog, and on "read time finished" starts the download, either directly or after a
 * time-mismatch warning. On "download finished", finishDialog asks whether to keep the result: yes
 * replaces stored records, writes the downloaded ones to the "record" table and reschedules
 * reminders, while no clears the service's lists. macAddress is shared state passed to the service
 * calls, fragments and export intents, and both the device picker and the time-read broadcast
 * change it.
 */
package hk.com.obmero.weather.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.database.DatabaseManager;
import app.database.PlotHistory;
import app.database.Sensor;
import app.database.SensorRecord;
import app.database.TemperatureDisplay;
import app.dialog.IntegerPickerDialog;
import app.graph.CalendarFragment;
import app.graph.ListFragment;
import app.graph.RefreshFragment;
import app.graph.WeatherGraphFragment;
import app.reminder.Reminder;
import app.reminder.ReminderScheduler;
import ble.task.DownloadTask;
import app.ui.handler.BaseServiceActivity;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * service and broadcastManager come from BaseServiceActivity; onServiceReady is overridden here to
 * read the current sensor from the service.
 */
public class HistoryActivity extends BaseServiceActivity {
    public String tag = "HistoryActivity";
    //根據address
    public String macAddress;
    /**
     * Built once in onCreate and reused for every download; resetProgress puts it back to an empty
     * bar before each new attempt.
     */
    public ProgressDialog progressDialog;
    public AlertDialog finishDialog;

    /**
     * Holds the action of the last broadcast handled, or null when a fresh attempt starts; the
     * failure values make the receiver ignore later broadcasts.
     */
    public String lastStatus = null;
    //列表, 月曆, 圖形
    // viewMode: 0(列表), 1(月曆), 2(圖形)
    public int viewMode = 0;
    public TextView titleView;
    //為了刷新/選取
    public FrameLayout resetFrame;
    public FrameLayout selectPlotFrame;

    public Button listButton;
    public Button calendarButton;
    public Button graphButton;
    //為了csv檔和pdf檔
    public Button csvButton;
    public Button pdfButton;

    //代表進行讀時
    public boolean readingTime = false;

    //廣播更新
    public BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        //intent, 用作運行組件之間溝通的信使, 意圖（intention） + 傳遞消息（message）
        public void onReceive(Context context, Intent intent) {
            // After a failure message is shown, later broadcasts such as progress updates are
            // dropped so the error text and retry button stay visible; download() and the retry
            // handler set lastStatus back to null to accept broadcasts again.
            if (lastStatus != null && (lastStatus.equals("timeout") || lastStatus.equals("task error") || lastStatus.equals("download failed"))) {
                return;
            }
            // The intent's action string is the status name, and each branch below matches one
            // action.
            lastStatus = intent.getAction();
            if (lastStatus.equals("timeout")) {
                progressDialog.setMessage(getString(R.string.alert_connect_fail));
                // The neutral retry button is shown only in failure branches; download() and the
                // retry handler hide it again.
                progressDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
            } else if (lastStatus.equals("download finished")) {
                String address = intent.getStringExtra("macAddress");
                // A finish broadcast for another sensor is ignored, so the dialog only reports the
                // sensor this screen is tracking.
                if(address.equals(macAddress)){
                    progressDialog.hide();
                    String firstDate = intent.getStringExtra("firstdate");
                    String lastDate = intent.getStringExtra("lastdate");
                    String message = String.format(getString(R.string.alert_download_finish), firstDate, lastDate);
                    finishDialog.setMessage(message);
                    finishDialog.show();
                }
            } else if (lastStatus.equals("start working")) {
                // "start working" arrives both for the clock read and for the download itself;
                // readingTime is true from download() until "read time finished", which picks the
                // message.
                if(readingTime)
                    progressDialog.setMessage(getString(R.string.alert_reading_time));
                else
                    progressDialog.setMessage(getString(R.string.alert_download_day));

            } else if (lastStatus.equals("download target chagned")) {
                progressDialog.setMessage(getString(R.string.alert_download_hour));

            } else if (lastStatus.equals("progress changed")) {
                // Missing extras give max 1 and progress 0, which shows an empty bar.
                int max = intent.getIntExtra("max", 1);
                int progress = intent.getIntExtra("progress", 0);
                progressDialog.setMax(max);
                progressDialog.setProgress(progress);

            } else if (lastStatus.equals("task error")) {
                String message = intent.getStringExtra("error reason");
                progressDialog.setMessage(message);
                progressDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);

            } else if (lastStatus.equals("download failed")) {
                String message = intent.getStringExtra("error message");
                progressDialog.setMessage(message);
                progressDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);

            } else if (lastStatus.equals("read time finished")) {
                // macAddress is replaced by the address in the broadcast before the download
                // starts, so the download and the "download finished" check above use that address.
                macAddress = intent.getStringExtra("macAddress");
                readingTime = false;
                // A broadcast without isTimeMatch counts as a mismatch and leads to the warning
                // dialog.
                boolean result = intent.getBooleanExtra("isTimeMatch", false);
                if (result) {
                    service.startDownload(macAddress);
                } else {
                    // On a mismatch the user may still confirm and download; the No button has no
                    // listener, so no download is started.
                    new AlertDialog.Builder(HistoryActivity.this)
                            .setTitle(R.string.warning_title)
                            .setMessage(R.string.download_sensor_time_not_matched)
                            .setPositiveButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    service.startDownload(macAddress);
                                }
                            }).setNegativeButton(R.string.alert_no, null).show();
                }
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        // The sensor shown at first comes from the "address" extra of the launching intent.
        macAddress = getIntent().getStringExtra("address");
        resetFrame = (FrameLayout) findViewById(R.id.frame_btn_reset);
        selectPlotFrame = (FrameLayout) findViewById(R.id.frame_btn_select_plot);

        listButton = (Button) findViewById(R.id.btn_list);
        calendarButton = (Button) findViewById(R.id.btn_calendar);
        graphButton = (Button) findViewById(R.id.btn_graph);
        // 一开始第一个按钮是選中状态
        listButton.setSelected(true);

        csvButton = (Button) findViewById(R.id.btn_csv);
        pdfButton = (Button) findViewById(R.id.btn_pdf);

        // The clock-read and error actions are added to the service's download filter, so one
        // receiver follows the whole sequence from clock read to finish.
        IntentFilter filter = AFService.buildDownloadFilter();
        filter.addAction("read time finished");
        filter.addAction("task error");
        //本地廣播管理
        broadcastManager.registerReceiver(statusReceiver, filter);

        // viewMode is 0 here, so a ListFragment is shown, matching the list button selected above.
        showFragmentForMode();

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.alert_connecting));
        // This must come after the dialog is created above, since resetProgress writes to
        // it.
        resetProgress();
        // Touches outside cannot cancel the dialog, so this runs on other cancels such as the back
        // key and stops this sensor's DownloadTask.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                service.cancelTask(macAddress, DownloadTask.class);
            }
        });
        // Retry hides its own button, then after 10 ms clears lastStatus, resets the bar, shows
        // the dialog again, cancels any DownloadTask still running for this sensor and starts a
        // new download; this path skips the clock read.
        progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, getString(R.string.task_retry_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        lastStatus = null;
                        resetProgress();
                        progressDialog.show();
                        service.cancelTask(macAddress, DownloadTask.class);
                        service.startDownload(macAddress);
                    }
                }, 10);
            }
        });
        // Cancel stops the task and resets the bar so the next show starts empty.
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                service.cancelTask(macAddress, DownloadTask.class);
                resetProgress();
            }
        });

        // Created once and shown each time a "download finished" broadcast matches macAddress.
        finishDialog = new AlertDialog.Builder(this).setTitle(R.string.alert_download_finish_title)
                .setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored records being replaced are deleted before the downloaded
                        // records are written to the record table.
                        for (SensorRecord record : service.pendingDownloads) {
                            record.delete();
                        }
                        // 更新感應器的下載時間, 並重新安排提醒
                        if (service.activeDownloads.size() != 0) {
                            String recordAddress = service.activeDownloads.get(0).address;
                            Sensor sensor = service.sensors.get(recordAddress);
                            sensor.lastUpdate = new Date();
                            sensor.save();
                            ReminderScheduler scheduler = ReminderScheduler.getInstance(service);
                            String sensorAddress = sensor.address;
                            // A dirty sensor gets reminders 4 and 6 days out, otherwise 27 and 29;
                            // the same numbers are passed to findOrCreate along with the address.
                            Reminder firstReminder = Reminder.findOrCreate(sensorAddress, sensor.dirty ? 4 : 27);
                            Reminder secondReminder = Reminder.findOrCreate(sensorAddress, sensor.dirty ? 6 : 29);
                            // Reminders already scheduled are cancelled first so scheduling below
                            // replaces them rather than adding another.
                            if (firstReminder.scheduled) {
                                scheduler.cancel(firstReminder);
                            }
                            if (secondReminder.scheduled) {
                                scheduler.cancel(secondReminder);
                            }
                            Calendar firstTime = Calendar.getInstance();
                            firstTime.add(Calendar.DAY_OF_MONTH, sensor.dirty ? 4 : 27);
                            // Each reminder fires at noon on its day, with milliseconds kept from
                            // now; for a clean sensor downloaded on the 1st of a 31-day month,
                            // they fall at noon on the 28th and the 30th.
                            firstTime.set(Calendar.HOUR_OF_DAY, 12);
                            firstTime.set(Calendar.MINUTE, 0);
                            firstTime.set(Calendar.SECOND, 0);
                            firstReminder.fireTime = firstTime.getTime();
                            Calendar secondTime = Calendar.getInstance();
                            secondTime.add(Calendar.DAY_OF_MONTH, sensor.dirty ? 6 : 29);
                            secondTime.set(Calendar.HOUR_OF_DAY, 12);
                            secondTime.set(Calendar.MINUTE, 0);
                            secondTime.set(Calendar.SECOND, 0);
                            secondReminder.fireTime = secondTime.getTime();
                            scheduler.schedule(firstReminder);
                            scheduler.schedule(secondReminder);
                            // The reminder found with id 24 is cancelled when scheduled, and it is
                            // not rescheduled.
                            Reminder otherReminder = Reminder.findByAddressAndMessageId(sensorAddress, 24);
                            if (otherReminder != null && otherReminder.scheduled) {
                                scheduler.cancel(otherReminder);
                            }
                        }
                        // 將下載的紀錄存入資料庫
                        for (SensorRecord record : service.activeDownloads) {
                            // Each downloaded record becomes one row of the "record" table;
                            // hourRecord is stored as 1 or 0 and dateCreated is converted by
                            // TemperatureDisplay.toMillis.
                            SQLiteDatabase database = DatabaseManager.instance.getWritableDb();
                            ContentValues values = new ContentValues();
                            values.put("dateCreated", TemperatureDisplay.toMillis(record.dateCreated));
                            values.put("maxTemp", record.maxTemp);
                            values.put("minTemp", record.minTemp);
                            values.put("curTemp", record.currentTemp);
                            values.put("maxHumid", record.maxHumidity);
                            values.put("minHumid", record.minHumidity);
                            values.put("curHumid", record.currentHumidity);
                            values.put("maxTemp2", record.maxTemp2);
                            values.put("minTemp2", record.minTemp2);
                            values.put("curTemp2", record.currentTemp2);
                            values.put("hourRecord", record.hourRecord ? 1 : 0);
                            values.put("address", record.address);
                            long rid = record.recordId;
                            // recordId 0 marks a record with no row yet; the insert's row id is
                            // stored back in it and continue skips the update below.
                            if (rid == 0L) {
                                record.recordId = database.insert("record", null, values);
                                continue;
                            }
                            // A record with a recordId overwrites its existing row, matched on the
                            // rid column.
                            database.update("record", values, "rid = ?", new String[]{Long.toString(rid)});
                        }
                        service.broadcaster.sendBroadcast(new Intent("download accepted"));
                    }
                }).setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining discards both lists, so nothing from this download is written
                        // or deleted.
                        service.activeDownloads.clear();
                        service.pendingDownloads.clear();
                    }
                }).create();
        finishDialog.setCanceledOnTouchOutside(false);
    }
    @Override
    public void onDestroy() {
        // The receiver registered in onCreate is removed here, and both dialogs are dismissed so
        // their windows are not left attached to a destroyed activity.
        broadcastManager.unregisterReceiver(statusReceiver);
        finishDialog.dismiss();
        progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * The new fragment replaces whatever is in fragment_frame; devicesClicked and onActivityResult
     * later look it up by that id.
     */
    public final void showFragment(Fragment fragment) {
        //設置過渡樣本 (淡入淡出)
        FragmentManager sfm = getSupportFragmentManager();
        FragmentTransaction transaction = sfm.beginTransaction();
        transaction.replace(R.id.fragment_frame, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
    }

    /**
     * Sets a 0 of 100 bar and the connecting message; called before each show and after a cancel.
     */
    public final void resetProgress() {
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setMessage(getString(R.string.alert_connecting));
    }

    @Override
    public void setupActionBar() {
        super.getActionBar().hide();
        super.getActionBar().setDisplayShowHomeEnabled(false);
        super.getActionBar().setDisplayShowTitleEnabled(false);
        super.getActionBar().setDisplayShowCustomEnabled(true);
        super.getActionBar().setCustomView(R.layout.actionbar_history);

        // titleView is kept so onServiceReady and the device picker can set the sensor alias.
        titleView = (TextView) findViewById(R.id.actionbar_title);

        super.getActionBar().show();
    }


    @Override
    public void onServiceReady() {
        // A last download time later than now means the phone clock is behind that download, for
        // example after the clock was set back, so a warning is shown.
        Sensor sensor = service.getSensor(macAddress);
        boolean timeError = false;
        if (sensor.lastUpdate!=null && sensor.lastUpdate.after(new Date()))
            timeError = true;
        if (timeError) {
            new AlertDialog.Builder(HistoryActivity.this).setMessage(R.string.alert_time_mismatch_message).setTitle(R.string.alert_time_mismatch_title).setPositiveButton(R.string.alert_confirm, null).show();
        }

        titleView.setText(sensor.alias);
    }

    //選取裝置
    public void devicesClicked(View view) {
        // Picker values are indexes into activeSensors; selected stays 0 when macAddress is not
        // among them.
        ArrayList<Sensor> activeSensors = service.getSortedActiveSensors();
        ArrayList<String> aliases = new ArrayList<String>();
        int selected = 0;
        int i = 0;
        for(Sensor s : activeSensors){
            aliases.add(s.alias);
            if(s.address.equals(macAddress))
                selected = i;
            ++i;
        }

        final IntegerPickerDialog picker = new IntegerPickerDialog(this);
        picker.setTitle(R.string.select_device);

        String[] values = aliases.toArray(new String[aliases.size()]);
        // Blocking descendant focus keeps the picker's text field from taking focus, so values are
        // chosen by scrolling.
        picker.picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.picker.setMinValue(0);
        picker.picker.setMaxValue(values.length - 1);
        picker.picker.setDisplayedValues(values);
        picker.picker.setValue(selected);

        picker.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.alert_done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fragment in the frame is cast to RefreshFragment, so each fragment shown by
                // showFragmentForMode must be one for the new address to reach it.
                int i = picker.picker.getValue();
                Sensor foundSensor = activeSensors.get(i);
                macAddress = foundSensor.address;
                RefreshFragment fragment = (RefreshFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
                fragment.onAddressChanged(foundSensor.address);
                titleView.setText(foundSensor.alias);
            }
        });
        // Cancel only closes the picker; macAddress and the fragment stay as they were.
        picker.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        picker.show();
    }

    //download, 以至下載溫度紀錄
    public void download(View view) {
        // A new attempt clears the failure state, resets the bar and hides retry before the
        // service reads the sensor clock; the download itself starts from the "read time finished"
        // broadcast.
        lastStatus = null;
        resetProgress();
        progressDialog.setMessage(getString(R.string.alert_connecting));
        progressDialog.show();
        progressDialog.getButton(
                AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);

        service.readTime(macAddress);
        // Set after the request, so the "start working" message reads as clock reading until the
        // read finishes.
        readingTime = true;
    }

    /**
     * Asks for confirmation first, then calls acceptDownload on the service with the current
     * sensor's address.
     */
    public void resetClicked(View view) {
        new AlertDialog.Builder(this).setTitle(R.string.alert_title).setMessage(R.string.reset_message_1).setPositiveButton(R.string.button_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                service.acceptDownload(macAddress);
            }
        }).setNegativeButton(R.string.cancel_string, null).show();
    }
    /**
     * Any viewMode other than 1 or 2 falls back to the list fragment, which is also the starting
     * mode.
     */
    public final void showFragmentForMode() {
        //選取fragment
        switch (viewMode) {
            //ListFragment 列表(0)
            //CalendarFragment 月曆(1)
            //WeatherGraphFragment 圖表(2)
            case 1:
                showFragment(CalendarFragment.newInstance(macAddress));
                break;
            case 2:
                showFragment(WeatherGraphFragment.newInstance(macAddress));
                break;
            default:
                showFragment(ListFragment.newInstance(macAddress));
                break;
        }
    }

    //列表, 月曆, 圖形
    public void listButtonClicked(View view) {
        // Returning early avoids replacing the fragment already shown for this mode.
        if(viewMode == 0) return;

        //按鈕背景變化
        graphButton.setSelected(false);
        calendarButton.setSelected(false);
        listButton.setSelected(true);

        // List and calendar modes show the reset frame and CSV export, while graph mode shows plot
        // selection and PDF export instead.
        resetFrame.setVisibility(View.VISIBLE);
        selectPlotFrame.setVisibility(View.GONE);
        csvButton.setVisibility(View.VISIBLE);
        pdfButton.setVisibility(View.GONE);

        viewMode = 0;
        showFragmentForMode();
    }
    public void calendarButtonClicked(View view) {
        // Same guard as the list button, for mode 1.
        if(viewMode == 1) return;

        graphButton.setSelected(false);
        calendarButton.setSelected(true);
        listButton.setSelected(false);

        resetFrame.setVisibility(View.VISIBLE);
        selectPlotFrame.setVisibility(View.GONE);
        csvButton.setVisibility(View.VISIBLE);
        pdfButton.setVisibility(View.GONE);

        viewMode = 1;
        showFragmentForMode();
    }
    public void graphButtonClicked(View view) {
        // Same guard, for mode 2; the visibilities below are the reverse of the other two modes.
        if(viewMode == 2) return;

        graphButton.setSelected(true);
        calendarButton.setSelected(false);
        listButton.setSelected(false);

        resetFrame.setVisibility(View.GONE);
        selectPlotFrame.setVisibility(View.VISIBLE);
        csvButton.setVisibility(View.GONE);
        pdfButton.setVisibility(View.VISIBLE);

        viewMode = 2;
        showFragmentForMode();
    }

    //csv存檔和pdf列印
    public void exportCSV(View view) {
        // Both exports launch ExportActivity with the address and an EXPORT_TYPE of CSV or PDF,
        // under request code 42, which plot selection also uses.
        Intent exportIntent = new Intent(this, ExportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("address", macAddress);
        bundle.putString("EXPORT_TYPE", "CSV");
        exportIntent.putExtras(bundle);
        startActivityForResult(exportIntent, 42);
    }
    public void exportPDF(View view) {
        Intent exportIntent = new Intent(this, ExportActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("address", macAddress);
        bundle.putString("EXPORT_TYPE", "PDF");
        exportIntent.putExtras(bundle);
        startActivityForResult(exportIntent, 42);
    }

    public void select_plotButtonClicked(View view) {
        // Opens plot selection for the current sensor; its return is handled in onActivityResult
        // under code 42.
        Intent intent = new Intent(this, SelectPlotsActivity.class);
        intent.putExtra("address", macAddress);
        startActivityForResult(intent, 42);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //檢查requestCode, 42是否是要求回應
        if(requestCode == 42) {
            if (viewMode == 2) {
                WeatherGraphFragment fragment = (WeatherGraphFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
                fragment.indicators = PlotHistory.loadForAddress(fragment.address);
                fragment.refreshGraph();
            }
        }
    }
}
