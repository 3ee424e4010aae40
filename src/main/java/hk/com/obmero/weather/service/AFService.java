/*
 * Keeps the paired sensors in memory, runs BLE tasks one at a time for each address, and reports
 * every outcome as a local broadcast. Live packets enter through updateSensorData. It stores or
 * merges them and re-arms two per-sensor timers, a 10000 ms NoDataTimer and a 20000 ms
 * OutOfRangeTimer, whose runs broadcast when packets stop arriving. Task methods such as readTime,
 * searchSensor and startDownload build a task with a callback and hand it to enqueueTask, which
 * adds it to taskQueues and either arms a pair timeout or connects. Each callback ends in
 * runNextTask, which starts the new head of the queue through startWorking or, once the queue is
 * empty, disconnects and re-enables auto connect. The static build*Filter methods return the
 * action names that receivers register for.
 */
package hk.com.obmero.weather.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.common.collect.ArrayListMultimap;

import app.database.DatabaseManager;
import app.database.Sensor;
import app.database.SensorData;
import app.database.SensorNotifier;
import app.database.SensorRecord;
import app.preset.Preset;
import app.preset.PresetDefaults;
import app.preset.TimerListenerHolder;
import app.preset.TimerState;
import app.reminder.Reminder;
import app.reminder.ReminderScheduler;
import ble.gatt.BaseBleService;
import ble.task.BleTask;
import ble.task.DownloadTask;
import ble.task.ReadResetTimeTask;
import ble.task.ReadTimeTask;
import ble.task.SearchTask;
import ble.task.SetResetTimeTask;

import util.codec.ByteCodec;

import hk.com.obmero.weather.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AFService extends BaseBleService {

    /**
     * startDownload does not use these names; sendDeviceKeys hands them to the manager as the
     * "device key" list.
     */
    public static final String[] SENSOR_NAMES = {"S-Power Sensor", "Art Fair Sensor", "THERMSmart-Sensor"};
    /**
     * Read in enqueueTask: a stored date less than 5000 ms from now sends a new task straight to
     * waitForPairing instead of arming a pair timeout.
     */
    public HashMap<String, Date> lastSyncTimes = new HashMap<String, Date>();

    /**
     * Addresses whose link is kept up: waitForPairing starts the task on them without connecting,
     * runNextTask and abortTask skip the disconnect for them, and cancelPairing disconnects them
     * and drops them from this list.
     */
    public ArrayList<String> pendingAddresses = new ArrayList<String>();

    /**
     * Builds the filter for receivers that follow time reads, reset-time reads and writes, search,
     * task start, task errors and timeouts.
     */
    public static IntentFilter buildTimeSyncFilter() {
        final IntentFilter filter = new IntentFilter("read time finished");
        filter.addAction("paired");
        filter.addAction("task error");
        filter.addAction("time sync success");
        filter.addAction("search success");
        filter.addAction("start working");
        filter.addAction("read reset time success");
        filter.addAction("set reset time success");
        filter.addAction("timeout");
        return filter;
    }

    /**
     * Armed by updateSensorData for 20000 ms and re-armed on every accepted packet, so it runs
     * only after 20 s without a packet from the address.
     */
    public class OutOfRangeTimer implements Runnable {
        public int sensorId;
        public String address;

        public OutOfRangeTimer(String address, int sensorId) {
            this.sensorId = sensorId;
            this.address = address;
        }

        @Override
        public void run() {
            // The next NoDataTimer or type 7 merge for this sensor sees null data. It then
            // stores the new packet instead of merging into it.
            sensors.get(address).data = null;
            // The sensorId is the code of the packet that created this timer; later packets reuse
            // the same instance, so it is not updated.
            final Intent intent = new Intent("device out of range");
            intent.putExtra("address", address);
            intent.putExtra("sensorId", sensorId);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Armed by updateSensorData for 10000 ms and re-armed on every accepted packet, so it runs
     * after 10 s of silence and marks the data as stale.
     */
    public class NoDataTimer implements Runnable {
        public int sensorId;

        public String address;

        public NoDataTimer(String address, int sensorId) {
            this.sensorId = sensorId;
            this.address = address;
        }

        @Override
        public void run() {
            noDataTimers.remove(this);
            // Dereferences data. This holds only because this 10000 ms timer fires before
            // the 20000 ms OutOfRangeTimer, which nulls data. Keep this delay the shorter
            // one.
            sensors.get(address).data.initialized = -1;
            // Receivers get the address and the sensor code that was captured when the timer was
            // created.
            final Intent intent = new Intent("no data for sensor");
            intent.putExtra("address", address);
            intent.putExtra("sensorId", sensorId);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Posted by waitForPairing for 30000 ms after manager.connect. startWorking and cancelTask
     * remove it, so it runs only if no task starts on the address in that time.
     */
    public class ConnectTimeout implements Runnable {
        public String address;

        public ConnectTimeout(String address) {
            this.address = address;
        }

        @Override
        public void run() {
            final Intent intent = new Intent("timeout");
            intent.putExtra("macAddress", address);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Posted by enqueueTask for 30000 ms and removed in waitForPairing. Receivers see the same
     * "timeout" action and macAddress extra as for ConnectTimeout.
     */
    public class PairTimeout extends ConnectTimeout {
        public PairTimeout(String address) {
            super(address);
        }

        @Override
        public void run() {
            final Intent intent = new Intent("timeout");
            intent.putExtra("macAddress", address);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * One Handler posts and removes all the timers, so removeCallbacks works only on runnables
     * posted through this instance. Handler() binds to the looper of the thread that creates the
     * service.
     */
    public Handler handler = new Handler();

    /**
     * Split by sensorType 4 in getCandidateSensors and getNonCandidateSensors; nothing else in
     * this class reads it.
     */
    public HashMap<String, Sensor> candidates = new HashMap<String, Sensor>();

    /**
     * Paired sensors keyed by address. The map is filled in onCreate and entries are removed in
     * unpairSensor. The callbacks and timers look up their address here and dereference the result
     * without a null check.
     */
    public HashMap<String, Sensor> sensors = new HashMap<String, Sensor>();

    /**
     * No data received from sensor timer
     */
    public Map<String, NoDataTimer> noDataTimers = new HashMap<String, NoDataTimer>();

    /**
     * SensorData received timed out
     */
    public Map<String, OutOfRangeTimer> outOfRangeTimers = new HashMap<String, OutOfRangeTimer>();

    /**
     * At most one entry per address; a later put replaces the earlier entry, and the replaced
     * runnable stays posted.
     */
    public Map<String, ConnectTimeout> connectTimeouts = new HashMap<String, ConnectTimeout>();

    /**
     * Filled by enqueueTask and read by waitForPairing to cancel a pending pair timeout.
     */
    public Map<String, PairTimeout> pairTimeouts = new HashMap<String, PairTimeout>();

    /**
     * Created in onCreate; unpairSensor drops the address from its rulesByAddress.
     */
    public SensorNotifier notifier;

    /**
     * Both download lists are emptied by startDownload before each new DownloadTask.
     */
    public ArrayList<SensorRecord> activeDownloads = new ArrayList<SensorRecord>();

    public ArrayList<SensorRecord> pendingDownloads = new ArrayList<SensorRecord>();

    /**
     * One list per address. Index 0 is the task that is running or waiting to run, and runNextTask
     * removes it and starts the next one, so tasks on one address never overlap.
     */
    public ArrayListMultimap<String, BleTask> taskQueues = ArrayListMultimap.create();

    /**
     * Set when a task is started or handed to waitForPairing, and cleared when a queue empties or
     * its task is cancelled. While it is non-null, enqueueTask only queues.
     */
    public BleTask currentTask = null;

    @Override
    public void onCreate() {
        super.onCreate();
        if (TimerListenerHolder.instance == null) {
            TimerListenerHolder.instance = new TimerListenerHolder();
        }
        // Replaces any earlier listener, so timer changes and completions become "updated" and
        // "finished" broadcasts carrying the address.
        TimerListenerHolder.instance.listener = new TimerState.TimerListener() {
            @Override
            public void onTimerChanged(String address) {
                final Intent intent = new Intent("updated");
                intent.putExtra("macAddress", address);
                broadcaster.sendBroadcast(intent);
            }

            @Override
            public void onTimerFinished(String address) {
                final Intent intent = new Intent("finished");
                intent.putExtra("macAddress", address);
                broadcaster.sendBroadcast(intent);
            }
        };
        notifier = new SensorNotifier(AFService.this);
        // Loads only sensors stored as paired; unpairSensor saves paired=false, so unpaired
        // sensors are not loaded after a restart.
        for (Sensor sensor : Sensor.findAllPaired()) {
            sensors.put(sensor.address, sensor);
        }
        final Preset.PresetType usdaType = Preset.PresetType.USDATemperature;
        final Preset.PresetType tempuraType = Preset.PresetType.TempuraOilTemperature;
        // Each preset group is seeded only while it is empty, so a restart neither duplicates
        // defaults nor overwrites presets the user has edited.
        if (Preset.loadByType(usdaType).size() == 0) {
            Preset.createPresets(AFService.this, PresetDefaults.USDA_PRESETS, usdaType);
        }
        if (Preset.loadByType(tempuraType).size() == 0) {
            Preset.createPresets(AFService.this, PresetDefaults.TEMPURA_PRESETS, tempuraType);
        }
        if (Preset.loadTemperaturePresets().size() == 0) {
            Preset.createPresets(AFService.this, PresetDefaults.CUSTOM_PRESETS, Preset.PresetType.UserCustomPresets);
        }
    }

    /**
     * Does nothing unless the address is pending. Clearing shouldReconnect stops the manager from
     * reconnecting after the disconnect.
     */
    public void cancelPairing(String address) {
        if (pendingAddresses.contains(address)) {
            disconnect(address);
            pendingAddresses.remove(address);
            // getDeviceState is checked before it is dereferenced, because it may return null for
            // an unknown address.
            if (manager.getDeviceState(address) != null) {
                manager.getDeviceState(address).shouldReconnect = false;
            }
        }
    }

    /**
     * Cancels any pending pair timeout. An address that is not pending gets a connect call and a
     * 30000 ms ConnectTimeout; a pending address gets the task started after 500 ms. The task is
     * not queued here; enqueueTask adds it afterwards.
     */
    public final void waitForPairing(String address, final BleTask task) {
        final PairTimeout pairTimeout = pairTimeouts.get(address);
        handler.removeCallbacks(pairTimeout);
        if (!pendingAddresses.contains(address)) {
            manager.connect(address);
            final ConnectTimeout connectTimeout = new ConnectTimeout(address);
            handler.postDelayed(connectTimeout, 30000);
            connectTimeouts.put(address, connectTimeout);
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    task.start();
                }
            }, 500);
        }
        // Set in both branches, so tasks that arrive while the connection is being made are only
        // queued.
        currentTask = task;
    }

    /**
     * Finds the first queued task of the given class. If it is the head, runNextTask removes it
     * and starts the next task, and the connect timeout is cleared. If it is further back, it is
     * only removed from the list.
     */
    public final void cancelTask(String address, Class<? extends BleTask> taskClass) {
        if (taskQueues.get(address).size() != 0) {
            BleTask cancelledTask = null;
            for (final BleTask task : taskQueues.get(address)) {
                if (taskClass.isInstance(task)) {
                    cancelledTask = task;
                    if (currentTask == task) {
                        currentTask = null;
                    }
                    break;
                }
            }
            if (cancelledTask != null) {
                // Only the head has started, so only the head needs runNextTask to advance the
                // queue.
                if (taskQueues.get(address).indexOf(cancelledTask) == 0) {
                    runNextTask(cancelledTask);
                    final ConnectTimeout toCancel = connectTimeouts.remove(address);
                    if (toCancel != null) {
                        handler.removeCallbacks(toCancel);
                    }
                } else {
                    taskQueues.remove(address, cancelledTask);
                }
            }
        } else {
            Log.w("AFService", "no task is ongoing");
        }
    }

    /**
     * Applies the pairing logic only when no task is current. With no recent sync and an address
     * that is not pending, only a 30000 ms PairTimeout is armed; otherwise waitForPairing connects
     * or starts the task. Example: a last sync 3000 ms ago gives diff 3000 < 5000, so
     * waitForPairing is called.
     */
    public void enqueueTask(BleTask task, boolean front) {
        final String address = task.macAddress;
        if (currentTask == null) {
            final Date lastSyncDate = lastSyncTimes.get(address);
            final Date now = new Date();
            // A missing date yields 5000, which already meets the threshold. The value is
            // absolute, so a stored date in the future also counts by its distance.
            final long diff = lastSyncDate != null ? Math.abs(lastSyncDate.getTime() - now.getTime()) : 5000;
            if ((lastSyncDate == null || diff >= 5000) && !pendingAddresses.contains(address)) {
                PairTimeout pairTimeout = new PairTimeout(address);
                pairTimeouts.put(address, pairTimeout);
                handler.postDelayed(pairTimeout, 30000);
            } else {
                waitForPairing(address, task);
            }
        }
        // front inserts at index 1, behind the running head. Example: [A, B] plus C gives [A, C,
        // B]; an empty queue gets a plain append at index 0.
        if (front && taskQueues.get(address).size() != 0) {
            taskQueues.get(task.macAddress).add(1, task);
        } else {
            taskQueues.put(task.macAddress, task);
        }
    }

    /**
     * Queues a time read. The sensor time and the phone time match when they differ by less than
     * 900000 ms in either direction; a sensor that is 600000 ms ahead gives isTimeMatch true.
     */
    public void readTime(final String address) {
        final ReadTimeTask task = new ReadTimeTask(manager, address);
        task.callback = new BleTask.TaskCallback() {
            @Override
            public void onResponse(byte[] res) {
                final Sensor sensor = sensors.get(task.macAddress);
                // The first two bytes of the response are skipped and the rest is decoded as the
                // sensor's time.
                final Calendar sensorCalendar = ByteCodec.decodeTime(Arrays.copyOfRange(res, 2, res.length));
                final Calendar phoneCalendar = Calendar.getInstance();
                final boolean sync = Math.abs(sensorCalendar.getTime().getTime() - phoneCalendar.getTime().getTime()) < 900000;
                final Intent intent = new Intent("read time finished");
                intent.putExtra("macAddress", sensor.address);
                intent.putExtra("isTimeMatch", sync);
                intent.putExtra("time", sensorCalendar.getTime());
                broadcaster.sendBroadcast(intent);
                runNextTask(task);
            }

            @Override
            public void onError(String code) {
                Intent intent = new Intent("task error");
                // The error code is taken as the name of a string resource; its text becomes
                // "error reason". Task type 24 tells receivers which operation failed.
                int errorId = getResources().getIdentifier(code, "string", getPackageName());
                intent.putExtra("error reason", getString(errorId));
                intent.putExtra("macAddress", address);
                intent.putExtra("task type", 24);
                broadcaster.sendBroadcast(intent);
                // Both paths call runNextTask, so the queue advances whether the read succeeds or
                // fails.
                runNextTask(task);
            }
        };
        enqueueTask(task, false);
    }

    /**
     * Queues a read of the reset time at the back of the queue. Bytes 2 through 8 of the response,
     * seven bytes, are decoded as the time.
     */
    public void readResetTime(final String address) {
        final ReadResetTimeTask task = new ReadResetTimeTask(manager, address);

        task.callback = new BleTask.TaskCallback() {
            @Override
            public void onResponse(byte[] res) {
                Intent intent = new Intent("read reset time success");
                intent.putExtra("macAddress", address);
                final Calendar time = ByteCodec.decodeTime(Arrays.copyOfRange(res, 2, 9));
                intent.putExtra("time", time.getTime());
                broadcaster.sendBroadcast(intent);
                runNextTask(task);
            }

            @Override
            public void onError(String code) {
                Intent intent = new Intent("task error");
                int errorId = getResources().getIdentifier(code, "string", getPackageName());
                intent.putExtra("error reason", getString(errorId));
                intent.putExtra("macAddress", address);
                // Task type 2400 marks the failed operation as the reset-time read.
                intent.putExtra("task type", 2400);
                broadcaster.sendBroadcast(intent);
                runNextTask(task);
            }
        };
        enqueueTask(task, false);
    }

    /**
     * Queued with front=true, so it runs right after the current task, ahead of tasks queued
     * earlier.
     */
    public void setResetTime(final String address, int hour, int minute) {
        final SetResetTimeTask task = new SetResetTimeTask(manager, address, hour, minute);
        task.callback = new BleTask.TaskCallback() {
            @Override
            public void onResponse(byte[] res) {
                Intent intent = new Intent("set reset time success");
                intent.putExtra("macAddress", address);
                broadcaster.sendBroadcast(intent);
                runNextTask(task);
            }

            @Override
            public void onError(String code) {
                Intent intent = new Intent("task error");
                intent.putExtra("macAddress", address);
                int errorId = getResources().getIdentifier(code, "string", getPackageName());
                intent.putExtra("error reason", getString(errorId));
                // Task type 90 marks the failed operation as the reset-time write.
                intent.putExtra("task type", 90);
                broadcaster.sendBroadcast(intent);
                runNextTask(task);
            }
        };
        enqueueTask(task, true);
    }

    /**
     * Posts the work instead of running it inline, so it runs after the calling callback returns.
     * When the queue empties, it reverses the disable done in startWorking.
     */
    public void runNextTask(BleTask task) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final String address = task.macAddress;
                // Removes one occurrence of the finished task from the address's list.
                taskQueues.remove(address, task);
                if (taskQueues.get(address).size() > 0) {
                    BleTask next = taskQueues.get(address).get(0);
                    startWorking(next);
                    currentTask = next;
                } else {
                    currentTask = null;
                    // Pending addresses keep their link; other addresses are disconnected once
                    // their queue is empty.
                    if (!pendingAddresses.contains(address)) {
                        disconnect(address);
                    }
                    manager.enableAutoConnect();
                }
            }

        });
    }

    /**
     * Clears the address's connect timeout and disables auto connect while the task runs. It
     * starts the task after 500 ms, but the "start working" broadcast goes out at once.
     */
    public final void startWorking(BleTask task) {
        Runnable runnable = connectTimeouts.get(task.macAddress);
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            connectTimeouts.remove(task.macAddress);
        }
        manager.disableAutoConnect();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                task.start();
            }
        }, 500);
        final Intent startWorkingIntent = new Intent("start working");
        startWorkingIntent.putExtra("macAddress", task.macAddress);
        broadcaster.sendBroadcast(startWorkingIntent);
    }

    /**
     * Queued at the front of the queue. Success unmutes the sensor and an error mutes it, so muted
     * reflects the result of the last search.
     */
    public void searchSensor(final String address) {
        final SearchTask task = new SearchTask(manager, address);
        task.callback = new BleTask.TaskCallback() {
            @Override
            public void onResponse(byte[] res) {
                final Sensor sensor = sensors.get(address);
                sensor.muted = false;
                Intent intent = new Intent("search success");
                intent.putExtra("macAddress", address);
                broadcaster.sendBroadcast(intent);
                runNextTask(task);
            }

            @Override
            public void onError(String code) {
                sensors.get(address).muted = true;
                Intent intent = new Intent("task error");
                intent.putExtra("macAddress", address);
                int errorId = getResources().getIdentifier(code, "string", getPackageName());
                intent.putExtra("error reason", getString(errorId));
                // Task type 300 marks the failed operation as the search.
                intent.putExtra("task type", 300);
                broadcaster.sendBroadcast(intent);
                runNextTask(task);
            }
        };
        enqueueTask(task, true);
    }

    /**
     * Formats both dates with the pattern held in the ddMMyyyy string resource before sending them
     * as extras.
     */
    public void broadcastDownloadFinished(Sensor sensor, Date firstDate, Date lastDate) {
        final DateFormat dateFormat = new SimpleDateFormat(getString(R.string.ddMMyyyy));
        final String lastdate = dateFormat.format(lastDate);
        final String firstdate = dateFormat.format(firstDate);
        final Intent endIntent = new Intent("download finished");
        endIntent.putExtra("macAddress", sensor.address);
        endIntent.putExtra("firstdate", firstdate);
        endIntent.putExtra("lastdate", lastdate);
        broadcaster.sendBroadcast(endIntent);
    }

    public Sensor getSensor(String address) {
        return sensors.get(address);
    }

    /**
     * Keeps sensors whose type is not 4 and orders them by SENSOR_ORDER; getSortedPendingSensors
     * keeps only type 4.
     */
    public ArrayList<Sensor> getSortedActiveSensors() {
        final ArrayList<Sensor> result = new ArrayList<Sensor>();
        for (Sensor sensor : sensors.values()) {
            if (sensor.sensorType != 4) {
                result.add(sensor);
            }
        }
        Collections.sort(result, SENSOR_ORDER);
        return result;
    }

    public ArrayList<Sensor> getSortedPendingSensors() {
        final ArrayList<Sensor> result = new ArrayList<Sensor>();
        for (Sensor sensor : sensors.values()) {
            if (sensor.sensorType == 4) {
                result.add(sensor);
            }
        }
        Collections.sort(result, SENSOR_ORDER);
        return result;
    }

    /**
     * Reads candidates, not sensors, and keeps those whose type is not 4; getCandidateSensors
     * keeps only type 4.
     */
    public ArrayList<Sensor> getNonCandidateSensors() {
        ArrayList<Sensor> result = new ArrayList<Sensor>();
        for (Sensor sensor : candidates.values()) {
            if (sensor.sensorType != 4) {
                result.add(sensor);
            }
        }
        return result;
    }

    public ArrayList<Sensor> getCandidateSensors() {
        ArrayList<Sensor> result = new ArrayList<Sensor>();
        for (Sensor sensor : candidates.values()) {
            if (sensor.sensorType == 4) {
                result.add(sensor);
            }
        }
        return result;
    }

    /**
     * Updates the alias and saves the sensor.
     */
    public boolean renameSensor(Sensor sensor, String alias) {
        // The result is always true, whatever save does.
        sensor.alias = alias;
        sensor.save();
        return true;
    }

    /**
     * Skipped while manager is null; otherwise the names reach the manager as the "device key"
     * list in a state Bundle.
     */
    public void sendDeviceKeys() {
        if (manager != null) {
            final Bundle state = new Bundle();
            state.putStringArrayList("device key", new ArrayList<String>(Arrays.asList(SENSOR_NAMES)));
            manager.restoreState(state);
        }
    }

    /**
     * Clears both download lists and queues a DownloadTask at the front, with a DownloadHandler as
     * its listener.
     */
    public void startDownload(final String address) {
        pendingDownloads.clear();
        activeDownloads.clear();
        final DownloadTask task = new DownloadTask(manager, address);
        task.listener = new DownloadHandler(AFService.this, address, task);
        enqueueTask(task, true);
    }

    /**
     * The listener of a DownloadTask. The task reports through its service and address, and the
     * daily pass leaves its oldest date here for the hourly pass that follows.
     */
    public static class DownloadHandler implements DownloadTask.DownloadCallback {
        public AFService service;
        public String macAddress;
        public DownloadTask task;
        public Date dailyStartDate;

        public DownloadHandler(AFService service, String macAddress, DownloadTask task) {
            this.service = service;
            this.macAddress = macAddress;
            this.task = task;
        }

        @Override
        public void onResponse(byte[] data) {
        }

        @Override
        public void onError(String code) {
        }
    }

    /**
     * A failed download leaves the queue, so the next task of the address can run.
     */
    public void onDownloadFailed(String address) {
        // If the download is at the head, cancelTask starts the next task; if it is further back,
        // it is only removed.
        cancelTask(address, DownloadTask.class);
    }

    /**
     * Stops the running task of the address without a report: its timeouts are removed and the
     * link with its queued operations is dropped. The caller clears the task queue.
     */
    public void abortTask(String address) {
        // Removes the timeout callbacks of every queued task, not only the head. DownloadTask also
        // has its pending timeout cancelled.
        for (BleTask task : taskQueues.get(address)) {
            task.handler.removeCallbacks(task.timeoutTask);
            if (task instanceof DownloadTask) {
                ((DownloadTask) task).cancelPendingTimeout();
            }
        }
        if (!pendingAddresses.contains(address)) {
            disconnect(address);
        }
        manager.enableAutoConnect();
    }

    /**
     * Sets the reminder of kind 24 to noon tomorrow. Example: a call at 18:30 sets 12:00:00 on the
     * next day; seconds are zeroed and milliseconds are left as they are.
     */
    public final void scheduleNoonReminder(String address) {
        final Reminder reminder = Reminder.findOrCreate(address, 24);
        final Calendar fireTime = Calendar.getInstance();
        fireTime.add(Calendar.DAY_OF_MONTH, 1);
        fireTime.set(Calendar.HOUR_OF_DAY, 12);
        fireTime.set(Calendar.MINUTE, 0);
        fireTime.set(Calendar.SECOND, 0);
        reminder.fireTime = fireTime.getTime();
        reminder.save();
        ReminderScheduler.getInstance(this).schedule(reminder);
    }

    /**
     * Returns false when the address is not paired. Otherwise ends a probe's link and clears its
     * queue, timers, rules and reminders.
     */
    public boolean unpairSensor(String address) {
        // cancelPairing runs before the queue is cleared, so a pending address is disconnected and
        // its reconnect flag is cleared first.
        if (sensors.containsKey(address)) {
            cancelPairing(address);
            if (taskQueues.get(address).size() != 0) {
                taskQueues.get(address).clear();
            }
            final Sensor sensor = sensors.remove(address);
            sensor.paired = false;
            sensor.save();
            // Removes each timer from its map and from the handler, so a timer cannot run later
            // for a sensor that is no longer in sensors.
            handler.removeCallbacks(noDataTimers.remove(address));
            handler.removeCallbacks(outOfRangeTimers.remove(address));
            broadcaster.sendBroadcast(new Intent("unpaired"));
            notifier.rulesByAddress.removeAll(address);
            final ArrayList<Reminder> reminders = Reminder.findAllByAddress(address);
            final ReminderScheduler scheduler = ReminderScheduler.getInstance(this);
            for (Reminder r : reminders) {
                scheduler.cancel(r);
                // Each reminder is cancelled with the scheduler and then deleted by its rid.
                DatabaseManager.instance.getWritableDb().delete("reminder",
                    "rid = ?", new String[]{Long.toString(r.reminderId)});
            }
            return true;
        }

        return false;
    }

    /**
     * Ignores packets with mode -99. A sensor of type -1 takes its type from the first packet
     * whose code is not -1. dirty only moves from false to true. Both timers are re-armed on every
     * packet: with packets every 5 s neither timer runs; after a 12 s gap the NoDataTimer has run,
     * and after a 20 s gap the OutOfRangeTimer has too.
     */
    public final void updateSensorData(final Sensor sensor, final SensorData sensorData) {
        if (sensorData.mode != -99) {
            if (sensor.sensorType == -1 && sensorData.sensorCode != -1) {
                sensor.setSensorType(sensorData.sensorCode);
                sensor.save();
            }
            if (!sensor.dirty) {
                sensor.dirty = sensorData.flagBit;
            }
            // The existing timer is reused, so the map entry and the posted runnable stay the same
            // object and removeCallbacks can find it.
            OutOfRangeTimer timer = outOfRangeTimers.get(sensor.address);
            if (timer != null) {
                handler.removeCallbacks(timer);
            } else {
                timer = new OutOfRangeTimer(sensor.address, sensorData.sensorCode);
                outOfRangeTimers.put(sensor.address, timer);
            }
            handler.postDelayed(timer, 20000);
            NoDataTimer noDataTimer = noDataTimers.get(sensor.address);
            if (noDataTimer != null) {
                handler.removeCallbacks(noDataTimer);
            } else {
                noDataTimer = new NoDataTimer(sensor.address, sensorData.sensorCode);
                noDataTimers.put(sensor.address, noDataTimer);
            }
            handler.postDelayed(noDataTimer, 10000);
            // Sensor type 7 merges new packets into the existing data instead of replacing it
            if (sensorData.sensorCode == 7 && sensor.data != null) {
                final SensorData current = sensor.data;
                current.timestamp = sensorData.timestamp;
                // Mode 2 updates only the alt fields. Every other mode updates the main readings
                // and recomputes the heat index from them.
                if (sensorData.mode == 2) {
                    current.altTemp = sensorData.altTemp;
                    current.altMinTemp = sensorData.altMinTemp;
                    current.altMaxTemp = sensorData.altMaxTemp;
                } else {
                    current.temperature = sensorData.temperature;
                    current.minTemp = sensorData.minTemp;
                    current.maxTemp = sensorData.maxTemp;
                    current.humidity = sensorData.humidity;
                    current.minHumidity = sensorData.minHumidity;
                    current.maxHumidity = sensorData.maxHumidity;
                    current.flags = sensorData.flags;
                    current.alertFlag = sensorData.alertFlag;
                    current.computeHeatIndex();
                }
                // Resets the -1 that NoDataTimer sets, marking the merged data as current again.
                current.initialized = 1;
            } else {
                sensor.data = sensorData;
            }
            final Intent intent = new Intent("sensor data changed");
            intent.putExtra("macAddress", sensor.address);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Cancels the two scheduled reminders for the sensor's dirty state, deletes its stored
     * records, clears lastUpdate, sets the noon reminder for tomorrow and broadcasts "download
     * accepted".
     */
    public void acceptDownload(String address) {
        final Sensor sensor = sensors.get(address);
        final ArrayList<SensorRecord> records = SensorRecord.findAllByAddress(address);
        final ReminderScheduler scheduler = ReminderScheduler.getInstance(this);
        // The reminder kinds depend on dirty: 4 and 6 when dirty, 27 and 29 otherwise.
        final Reminder firstReminder = Reminder.findOrCreate(sensor.address, sensor.dirty ? 4 : 27);
        final Reminder secondReminder = Reminder.findOrCreate(sensor.address, sensor.dirty ? 6 : 29);
        // Only scheduled reminders are cancelled; findOrCreate may return new ones that were never
        // scheduled.
        if (firstReminder.scheduled) {
            scheduler.cancel(firstReminder);
        }
        if (secondReminder.scheduled) {
            scheduler.cancel(secondReminder);
        }
        for (SensorRecord record : records) {
            record.delete();
        }
        sensor.lastUpdate = null;
        sensor.save();
        scheduleNoonReminder(sensor.address);
        broadcaster.sendBroadcast(new Intent("download accepted"));
    }

    /**
     * Builds the filter for receivers that follow live data, missing data, out-of-range,
     * unpairing, errors and search results.
     */
    public static IntentFilter buildOutOfRangeFilter() {
        final IntentFilter filter = new IntentFilter("device out of range");
        filter.addAction("sensor data changed");
        filter.addAction("no data for sensor");
        filter.addAction("unpaired");
        filter.addAction("task error");
        filter.addAction("search success");
        return filter;
    }

    /**
     * Builds the filter for download receivers, covering progress, completion, failure, task start
     * and timeouts.
     */
    public static IntentFilter buildDownloadFilter() {
        IntentFilter filter = new IntentFilter("download finished");
        filter.addAction("start working");
        filter.addAction("timeout");
        filter.addAction("progress changed");
        filter.addAction("download target chagned");
        filter.addAction("download failed");
        return filter;
    }

    /**
     * Like buildOutOfRangeFilter, plus the "finished" and "updated" timer actions sent by the
     * listener set in onCreate.
     */
    public static IntentFilter buildSensorFilter() {
        final IntentFilter filter = new IntentFilter("device out of range");
        filter.addAction("sensor data changed");
        filter.addAction("no data for sensor");
        filter.addAction("unpaired");
        filter.addAction("task error");
        filter.addAction("search success");
        filter.addAction("finished");
        filter.addAction("updated");
        return filter;
    }

    /**
     * Builds the filter for receivers that follow pairing: task start, errors, search success and
     * timeouts.
     */
    public static IntentFilter buildPairedFilter() {
        final IntentFilter filter = new IntentFilter("paired");
        filter.addAction("task error");
        filter.addAction("time sync success");
        filter.addAction("search success");
        filter.addAction("start working");
        filter.addAction("timeout");
        return filter;
    }

    /**
     * Orders sensors by productName ascending and breaks ties by alias, ignoring case. If either
     * productName is null, only aliases are compared. Example: product names "B" and "A" give 1,
     * so "A" sorts first; equal names with aliases "beta" and "Alpha" give a positive result.
     */
    public static final Comparator<Sensor> SENSOR_ORDER = new Comparator<Sensor>() {
        @Override
        public int compare(Sensor lhs, Sensor rhs) {
            int result;
            if (rhs.productName != null && lhs.productName != null) {
                result = rhs.productName.compareTo(lhs.productName) > 0 ? -1: lhs.productName.compareTo(rhs.productName) > 0 ? 1: lhs.alias.compareToIgnoreCase(rhs.alias);
            } else {
                result = lhs.alias.compareToIgnoreCase(rhs.alias);
            }
            return result;
        }
    };
    /**
     * Writes two uppercase hex digits per element; negative values wrap to their unsigned byte, so
     * {10, -1} gives "0AFF". A null element throws on unboxing.
     */
    public static String toHexString(Byte[] byteArray) {
        final StringBuilder builder = new StringBuilder();
        for (byte b: byteArray) {
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }
}
