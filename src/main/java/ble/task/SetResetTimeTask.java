/*
 * Writes a stored hour and minute to the device as an eight-byte command on fff3, then waits up to
 * 5 s for a reply. The reply is passed unchanged to the callback, and auto-connect, turned off in
 * start, is turned back on only on that path.
 */
package ble.task;

import ble.gatt.BaseBleManager;
import util.codec.ByteCodec;

/**
 * Sends an hour and a minute. Each passes through ByteCodec.encodeNumber into a single byte.
 */
public class SetResetTimeTask extends BleTask {
    /**
     * Read only in start, so changes made before start change the bytes sent; no range check is
     * made here.
     */
    public int hour;
    public int minute;

    public SetResetTimeTask(BaseBleManager gatt, String address, int hour, int minute) {
        super(gatt, address);
        this.hour = hour;
        this.minute = minute;
    }

    @Override
    public void onResponse(byte[] data) {
        // Clearing the timer first keeps a timeout error from following a delivered reply.
        handler.removeCallbacks(timeoutTask);
        if (callback != null) {
            callback.onResponse(data);
        }
        // A timeout or a cancel does not reach this line, so auto-connect is turned back on only
        // after a reply.
        gatt.enableAutoConnect();
    }

    /**
     * Reports the disconnected key after removing the timer, so the caller gets a single error.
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
        gatt.disableAutoConnect();
        timeoutTask = new BleTask.TimeoutRunnable();
        // The timer is armed before the write, so the 5 s also cover the time the write itself
        // takes.
        handler.postDelayed(timeoutTask, 5000);
        // Layout: 0xd1 0xff, three zero bytes, the encoded hour, the encoded minute,
        // then a trailing zero.
        gatt.writeCharacteristic(
                macAddress, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff3-0000-1000-8000-00805f9b34fb",
                new byte[]{
                        (byte) 0xd1, (byte) 0xff, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                        ByteCodec.encodeNumber(hour),
                        ByteCodec.encodeNumber(minute),
                        (byte) 0x00});
    }

    @Override
    public void onNotify(byte[] data) {
    }


    @Override
    public void onWrite() {

    }
}
