/*
 * Sends the phone's current local date and time as an eight-byte command on fff3 and reports
 * success to the callback with an empty array when any reply arrives. The timeout is armed after
 * the write. Auto-connect is not changed by this task.
 */
package ble.task;

import ble.gatt.BaseBleManager;
import util.codec.ByteCodec;

import java.util.Calendar;

public class SetTimeTask extends BleTask {
    public SetTimeTask(BaseBleManager gatt, String address) {
        super(gatt, address);
    }

    @Override
    public void onResponse(byte[] data) {
        handler.removeCallbacks(timeoutTask);
        if (callback != null) {
            // The reply's content is dropped; callers learn only that an answer came.
            callback.onResponse(new byte[]{});
        }
    }

    public void cancelTimeout() {
        super.cancelTimeout();
        handler.removeCallbacks(timeoutTask);
        if (callback != null) {
            callback.onError("message_disconnected");
        }
    }

    public void start() {
        // Uses the default time zone, so the device is set to the phone's local time.
        Calendar calendar = Calendar.getInstance();
        byte[] bytes = new byte[8];
        bytes[0] = (byte) 0xd1;
        bytes[1] = (byte) 0x00;
        // Only the offset from 2000 is sent, one encoded byte per field.
        bytes[2] = ByteCodec.encodeNumber(calendar.get(Calendar.YEAR) - 2000);
        // Calendar months start at 0, so Calendar.MARCH (2) is sent as 3.
        bytes[3] = ByteCodec.encodeNumber(calendar.get(Calendar.MONTH) + 1);
        bytes[4] = ByteCodec.encodeNumber(calendar.get(Calendar.DATE));
        // HOUR_OF_DAY gives 0 to 23, so the hour is sent in 24-hour form.
        bytes[5] = ByteCodec.encodeNumber(calendar.get(Calendar.HOUR_OF_DAY));
        bytes[6] = ByteCodec.encodeNumber(calendar.get(Calendar.MINUTE));
        bytes[7] = ByteCodec.encodeNumber(calendar.get(Calendar.SECOND));
        gatt.writeCharacteristic(
                macAddress, "0000fff0-0000-1000-8000-00805f9b34fb", "0000fff3-0000-1000-8000-00805f9b34fb",
                bytes);
        // Armed only after writeCharacteristic returns.
        timeoutTask = new BleTask.TimeoutRunnable();
        handler.postDelayed(timeoutTask, 5000);
    }

    @Override
    public void onNotify(byte[] data) {
    }


    @Override
    public void onWrite() {

    }


}
