/*
 * Sends a two-byte read command (0xd1 0xfe) to fff3 after stopping the scan, and passes the raw
 * reply to the callback. A 5-second TimeoutRunnable reports "message_timed_out" if no reply comes.
 */
package ble.task;

import ble.gatt.BaseBleManager;

public class ReadResetTimeTask extends BleTask {

    public ReadResetTimeTask(BaseBleManager gatt, String address) {
        super(gatt, address);
    }

    @Override
    public void onResponse(byte[] data) {
        // The timer is cleared before the callback runs, so a late timeout cannot report an error
        // after the success.
        handler.removeCallbacks(timeoutTask);
        if (callback != null) {
            callback.onResponse(data);
        }
        // Auto-connect is turned back on only after a reply; start does not turn it off.
        gatt.enableAutoConnect();
    }

    /**
     * A cancel is reported as a disconnect, using the resource key that TaskResultCallback-style
     * handlers resolve.
     */
    public void cancelTimeout() {
        super.cancelTimeout();
        handler.removeCallbacks(timeoutTask);
        if (callback != null) {
            callback.onError("message_disconnected");
        }
    }

    @Override
    public void start() {
        gatt.stopScan();
        timeoutTask = new BleTask.TimeoutRunnable();
        handler.postDelayed(timeoutTask, 5000);
        gatt.writeCharacteristic(
                macAddress, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff3-0000-1000-8000-00805f9b34fb",
                new byte[]{(byte) 0xd1, (byte) 0xfe});
    }

    public void onNotify(byte[] data) {
    }


    @Override
    public void onWrite() {

    }

}
