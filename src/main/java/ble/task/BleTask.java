/*
 * Base class for one command sent to a device over BLE. A subclass sends its command in start,
 * arms a timeout on the shared Handler, and reports through the TaskCallback when its owner calls
 * onResponse, onWrite or cancelTimeout. The hooks here do nothing, so a subclass overrides only
 * the ones it uses.
 */
package ble.task;

import android.os.Handler;
import android.util.Log;

import ble.gatt.BaseBleManager;

public abstract class BleTask {
    public BaseBleManager gatt;
    public String macAddress;
    /**
     * new Handler() binds to the looper of the thread that builds the task, so every timeout
     * posted here runs on that thread.
     */
    public Handler handler = new Handler();
    public Runnable timeoutTask;
    public TaskCallback callback;

    public BleTask(BaseBleManager gatt, String macAddress) {
        this.gatt = gatt;
        this.macAddress = macAddress;
    }

    public void onResponse(byte[] data) {
    }

    public void onNotify(byte[] data) {
    }

    public void onWrite() {
    }

    public void start() {

    }

    public void cancelTimeout() {
        // Only removes whatever Runnable timeoutTask holds when called; nothing is reported here,
        // so reporting is left to the overrides.
        handler.removeCallbacks(timeoutTask);
    }

    public interface TaskCallback {
        void onResponse(byte[] response);

        void onError(String errorMessage);
    }

    /**
     * This is an inner class, so it reads the task's callback field when it fires, not when it is
     * posted; a callback set after start still receives the timeout error.
     */
    public class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            Log.wtf("AbstractBLETask", "task timed out");
            if (callback != null) {
                // The argument is a key, not display text: TaskResultCallback resolves error
                // reasons as string resource names.
                callback.onError("message_timed_out");
            }
        }
    }

}
