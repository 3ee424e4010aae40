/*
 * Sends a two-byte read command (0xd1 0x01) to fff3 after stopping the scan, and passes the raw
 * reply to the callback. A 5-second TimeoutRunnable reports "message_timed_out" if no reply comes.
 */
package ble.task;

import ble.gatt.BaseBleManager;

public class ReadTimeTask extends BleTask {

    public ReadTimeTask(BaseBleManager gatt, String address) {
        super(gatt, address);
    }

    @Override
    public void onResponse(byte[] data) {
        // Unlike ReadResetTimeTask, auto-connect is turned back on before the callback runs, so
        // the callback already sees it enabled.
        gatt.enableAutoConnect();
        handler.removeCallbacks(timeoutTask);
        if (callback != null) {
            callback.onResponse(data);
        }
    }

    /**
     * Cancelling clears the timer and reports the disconnected key, so the caller gets exactly one
     * error and no timeout.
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
                new byte[]{(byte) 0xd1, (byte) 0x01});
    }

    public void onNotify(byte[] data) {
    }


    @Override
    public void onWrite() {

    }

}
