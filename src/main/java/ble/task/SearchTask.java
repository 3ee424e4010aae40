/*
 * Sends a one-byte command (0xd5) and counts the completed write, not a device response, as
 * success, passing an empty array to the callback. Responses and notifications are ignored.
 */
package ble.task;

import ble.gatt.BaseBleManager;

public class SearchTask extends BleTask {

    public SearchTask(BaseBleManager gatt, String address) {
        super(gatt, address);
    }

    @Override
    public void onResponse(byte[] data) {
    }

    @Override
    public void onNotify(byte[] data) {
    }

    public void onWrite() {
        // The timeout is cleared on write completion, so a device that never answers still counts
        // as found.
        handler.removeCallbacks(timeoutTask);
        if (callback != null) {
            callback.onResponse(new byte[]{});
        }
    }

    /**
     * The base call already removes the timer; this only adds the disconnected error.
     */
    public void cancelTimeout() {
        super.cancelTimeout();
        if (callback != null) {
            callback.onError("message_disconnected");
        }
    }

    @Override
    public void start() {
        gatt.disableAutoConnect();
        timeoutTask = new BleTask.TimeoutRunnable();
        gatt.writeCharacteristic(
                macAddress, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff3-0000-1000-8000-00805f9b34fb",
                new byte[]{(byte) 0xd5});
        // The timer is armed after writeCharacteristic returns, unlike the read tasks, which arm
        // it first.
        handler.postDelayed(timeoutTask, 5000);
    }

}
