/*
 * Downloads stored sensor records in numbered packets. start sends the daily request. Each
 * onResponse stores a packet by its sequence byte, rearms a 5-second silence timeout and
 * broadcasts progress until sequence 255 arrives. parsePackets then rebuilds records from the
 * stored packets. finish passes them to the service's lists and, for a dirty sensor, sends the
 * hourly request so a second pass runs through the same onResponse path. Missing packets trigger
 * up to two re-requests; a timeout, a disconnect or exhausted retries end in fail, which
 * broadcasts the error.
 */
package ble.task;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import app.database.Sensor;
import app.database.SensorRecord;
import ble.gatt.BaseBleManager;
import hk.com.obmero.weather.service.AFService;
import util.codec.ByteCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class DownloadTask extends BleTask {
    /**
     * Keyed by sequence number (1 to 255); the first copy of each sequence is kept, so re-requests
     * only fill the gaps.
     */
    public SparseArray<byte[]> packets = new SparseArray<>();
    public DownloadCallback listener = null;
    /**
     * Set from the header packet and used only as the progress maximum; it stays -1 until sequence
     * 1 arrives.
     */
    public int expectedCount = -1;
    // 31: daily records, 24: hourly records
    public int mode;
    /**
     * Counts re-requests after missing data; two are allowed before the transfer fails.
     */
    public int retryCount = 0;
    /**
     * Holds the single pending silence timeout so that cancelPendingTimeout can remove it before a
     * new one is armed.
     */
    public Runnable pendingTimeout;
    public Handler packetTimeoutHandler = new Handler();

    public DownloadTask(BaseBleManager gatt, String address) {
        super(gatt, address);
    }

    @Override
    public void onResponse(byte[] data) {
        // Every packet resets the 5 s timer, so the timeout measures silence between packets, not
        // the length of the whole transfer.
        cancelPendingTimeout();
        pendingTimeout = new DownloadTimeout();
        packetTimeoutHandler.postDelayed(pendingTimeout, 5000);
        // The first byte must echo the request byte for the current mode (0xd3 daily, 0xd4
        // hourly); any other value fails the whole transfer.
        if ((data[0] & 0xff) != (mode == 31 ? 0xd3 : 0xd4)) {
            Log.e("DownloadTask", "invalid data received");
            fail("Download failed. Received data format is incorrect.");
        } else {
            int sequence = data[1] & 0xff;
            if (sequence == 1) {
                // Byte 4 of the header is a record count; hourly packets carry three records each.
                expectedCount = data[4] & 0xff;
                if (mode == 24) {
                    // For example, a count of 70 hourly records gives 70 / 3 + 1 = 24 as the
                    // progress maximum.
                    expectedCount = expectedCount / 3 + 1;
                }
            }
            // A repeated sequence from a re-request is dropped and the stored packet is kept.
            if (packets.get(sequence) == null) {
                packets.put(sequence, data);
            } else {
                Log.e("DownloadTask", "already downloaded");
            }
            // sequence 255 marks the last packet of the transfer
            if (sequence != 255) {
                if (this.listener != null) {
                    AFService.DownloadHandler downloadHandler = (AFService.DownloadHandler) this.listener;
                    // Progress is the raw sequence number, so the header counts as step 1 and the
                    // maximum can be -1 if no header has arrived.
                    Intent intent = new Intent("progress changed");
                    intent.putExtra("macAddress", downloadHandler.macAddress);
                    intent.putExtra("progress", sequence);
                    intent.putExtra("max", expectedCount);
                    downloadHandler.service.broadcaster.sendBroadcast(intent);
                }
            } else {
                try {
                    // Cleared before finish because finish may send the hourly request and post
                    // its own timeout without cancelling first; this leaves only that new one
                    // pending.
                    cancelPendingTimeout();
                    finish(parsePackets());
                } catch (DownloadTask.DataMissingException ex) {
                    ex.printStackTrace();

                    // retryCount 0 and 1 lead to a re-request; the third failed parse reports the
                    // data-lost error.
                    if (retryCount < 2) {
                        cancelPendingTimeout();
                        pendingTimeout = new DownloadTimeout();
                        packetTimeoutHandler.postDelayed(pendingTimeout, 5000);
                        // Re-sends the request for the same mode. Because packets is not cleared,
                        // the repeated transfer only needs to supply the missing sequences.
                        gatt.writeCharacteristic(
                                macAddress,
                                "0000fff0-0000-1000-8000-00805f9b34fb",
                                "0000fff3-0000-1000-8000-00805f9b34fb",
                                new byte[]{(byte) (mode == 31 ? 0xd3 : 0xd4), 0});
                        retryCount++;
                    } else {
                        fail(errorMessage(404));
                    }
                }
            }
        }
    }

    @Override
    public void cancelTimeout() {
        // Unlike the base class, this override also ends the transfer, reporting it as
        // disconnected (code 39).
        super.cancelTimeout();
        cancelPendingTimeout();
        fail(errorMessage(39));
    }

    @Override
    public void start() {
        // Auto-connect stays off while the transfer runs; fail and finish turn it back on when a
        // listener is set.
        gatt.disableAutoConnect();
        // Every download starts with the daily records; the hourly pass is only started from
        // finish.
        mode = 31;
        cancelPendingTimeout();
        pendingTimeout = new DownloadTimeout();
        packetTimeoutHandler.postDelayed(pendingTimeout, 5000);
        gatt.writeCharacteristic(
                macAddress,
                "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff3-0000-1000-8000-00805f9b34fb",
                new byte[]{(byte) 0xd3, (byte) 0x00});
    }

    @Override
    public void onNotify(byte[] data) {

    }

    /**
     * Safe to call repeatedly: after the first call pendingTimeout is null and nothing more is
     * removed.
     */
    public final void cancelPendingTimeout() {
        if (pendingTimeout != null) {
            packetTimeoutHandler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    public void fail(String errorMessage) {
        // A failed transfer waits for no more packets, so no later timeout reports it again.
        cancelPendingTimeout();
        // With no listener, fail only clears the timeout: no broadcast is sent and auto-connect is
        // not restored.
        if (listener != null) {
            // The listener must be an AFService.DownloadHandler; any other DownloadCallback makes
            // this cast throw ClassCastException.
            AFService.DownloadHandler downloadHandler = (AFService.DownloadHandler) listener;
            Intent intent = new Intent("download failed");
            intent.putExtra("macAddress", downloadHandler.macAddress);
            intent.putExtra("error message", errorMessage);
            downloadHandler.service.broadcaster.sendBroadcast(intent);
            downloadHandler.service.onDownloadFailed(downloadHandler.macAddress);
            gatt.enableAutoConnect();
        }
    }

    public void finish(ArrayList<SensorRecord> records) {
        if (listener != null) {
            // The local copy is taken before task.mode can be switched to 24 below, so the daily
            // branch is still followed to its end.
            int mode = this.mode;
            AFService.DownloadHandler downloadHandler = (AFService.DownloadHandler) listener;
            // An empty list, such as the one parsePackets returns when the first packet is not
            // sequence 1, only broadcasts a failure: the next task is not run and onDownloadFailed
            // is not called.
            if (records.size() == 0) {
                Intent intent = new Intent("download failed");
                intent.putExtra("macAddress", downloadHandler.macAddress);
                intent.putExtra("error message", "Error : Empty result");
                downloadHandler.service.broadcaster.sendBroadcast(intent);
            } else {
                Log.e("AFService", "download finished " + mode);
                Sensor sensor = downloadHandler.service.sensors.get(downloadHandler.macAddress);
                // records are parsed from the newest date backwards
                SensorRecord newest = records.get(0);
                SensorRecord oldest = records.get(records.size() - 1);
                String address = downloadHandler.macAddress;
                // Stored records of the same kind whose dates fall between the oldest and newest
                // downloaded dates go to pendingDownloads; the new ones go to activeDownloads.
                ArrayList<SensorRecord> existing = mode == 31
                        ? SensorRecord.findDailyInRange(address, oldest.dateCreated, newest.dateCreated)
                        : SensorRecord.findHourlyInRange(address, oldest.dateCreated, newest.dateCreated);
                downloadHandler.service.pendingDownloads.addAll(existing);
                downloadHandler.service.activeDownloads.addAll(records);
                // A dirty sensor takes two passes, daily then hourly; otherwise the daily pass
                // alone ends the download.
                if (sensor.dirty) {
                    if (mode == 31) {
                        // Saved so that, after the hourly pass, the finished broadcast runs from
                        // the oldest daily date to the newest hourly date.
                        downloadHandler.dailyStartDate = oldest.dateCreated;
                        DownloadTask task = downloadHandler.task;
                        if (task.mode == 31) {
                            // continue with the hourly records, under a fresh timeout
                            task.mode = 24;
                            // The mode is switched before the timeout and the write, so the hourly
                            // reply (first byte 0xd4) passes the check in onResponse.
                            task.pendingTimeout = task.new DownloadTimeout();
                            task.packetTimeoutHandler.postDelayed(task.pendingTimeout, 5000);
                            task.gatt.writeCharacteristic(task.macAddress, "0000fff0-0000-1000-8000-00805f9b34fb",
                                    "0000fff3-0000-1000-8000-00805f9b34fb", new byte[]{(byte) 0xd4, 0});
                        }
                        // Receivers must register for this exact action string.
                        Intent intent = new Intent("download target chagned");
                        intent.putExtra("macAddress", downloadHandler.macAddress);
                        downloadHandler.service.broadcaster.sendBroadcast(intent);
                    } else if (mode == 24) {
                        // The hourly pass ends the download: the queue moves on and the full date
                        // span is broadcast.
                        downloadHandler.service.runNextTask(downloadHandler.task);
                        downloadHandler.service.broadcastDownloadFinished(sensor, downloadHandler.dailyStartDate,
                                newest.dateCreated);
                    }
                } else {
                    downloadHandler.service.runNextTask(downloadHandler.task);
                    downloadHandler.service.broadcastDownloadFinished(sensor, oldest.dateCreated, newest.dateCreated);
                }
            }
            // Runs after every outcome that has a listener, including the daily pass that has just
            // sent the hourly request.
            gatt.enableAutoConnect();
        }
    }

    /**
     * Codes in use are 48 for a timeout, 39 for a disconnect and 404 for retries that ran out; any
     * other code gives an empty string.
     */
    public String errorMessage(int code) {
        switch (code) {
            case 48:
                return "Error 48 : timed out";
            case 39:
                return "Error 39 : disconnected";
            case 404:
                return "Error : Data lost. Please check the connection.";
            default:
                return "";
        }
    }

    @Override
    public void onWrite() {

    }

    public interface DownloadCallback extends BleTask.TaskCallback {

    }

    /**
     * Fires after 5 s with no packet and ends the transfer with the timed-out message.
     */
    public class DownloadTimeout implements Runnable {

        @Override
        public void run() {
            DownloadTask.this.fail(errorMessage(48));
            DownloadTask.this.gatt.enableAutoConnect();
        }
    }

    /**
     * Thrown only by parsePackets, and caught in onResponse to decide between a re-request and
     * failure.
     */
    public class DataMissingException extends Exception {

    }

    /**
     * SparseArray keeps keys sorted, so packets are read in ascending sequence order. If the first
     * is not sequence 1, the loop stops and an empty list is returned. Each later packet below 255
     * must have sequence i + 1; any gap, or fewer packets than the header counts, throws
     * DataMissingException. Each record steps one day or hour back from the header date.
     */
    public ArrayList<SensorRecord> parsePackets() throws DataMissingException {

        ArrayList<SensorRecord> records = new ArrayList<>();
        Calendar calendar = null;
        int flags = -1;
        // Data packets that the header announces and have not been read yet.
        int missing = 0;

        // Sequence 255 is the largest key a byte can give, so the end marker is always read last
        // and produces no records.
        for (int i = 0; i < this.packets.size(); ++i) {
            int key = this.packets.keyAt(i);
            byte[] packet = this.packets.get(key);
            int sequence = packet[1] & 0xff;
            Log.wtf("DownloadTask", "sequence : " + sequence);

            if (i == 0) {
                // Breaking here leaves missing at 0, so no exception is thrown and the empty list
                // goes on to finish.
                if (sequence != 1) {
                    Log.e("DownloadTask", "The first data is not valid");
                    break;
                }

                // header packet: data flags and the date of the newest record
                flags = packet[3] & 7;
                // Byte 4 counts records: one a packet when daily, three when hourly.
                missing = mode == 31 ? packet[4] & 0xff : ((packet[4] & 0xff) + 2) / 3;
                // Daily records start at midnight. Hourly records take their starting hour from
                // byte 8.
                int hour = mode == 31 ? 0 : ByteCodec.decodeNumber(packet[8]);
                calendar = Calendar.getInstance();
                // Year bytes are stored as an offset from 2000, and months are reduced by one
                // because Calendar months start at 0.
                calendar.set(
                        ByteCodec.decodeNumber(packet[5]) + 2000,
                        ByteCodec.decodeNumber(packet[6]) - 1,
                        ByteCodec.decodeNumber(packet[7]),
                        hour, 0, 0);

                // Cleared so that record dates carry no leftover milliseconds from getInstance.
                calendar.set(Calendar.MILLISECOND, 0);
            } else if (sequence != 255) {
                // With the header at index 0, index i must hold sequence i + 1. For example, if 2,
                // 3 and 5 arrive without 4, index 3 holds 5 and the exception is thrown.
                if (sequence != i + 1) {
                    Log.e("DownloadTask", "package missing");
                    records.clear();
                    throw new DataMissingException();
                }
                // For example, a daily count of 5 sets missing to 5, and data packets 2 to 6 bring
                // it down to 0.
                missing--;

                // add rolls over day, month and year boundaries. For example, midnight on the 1st
                // minus one hour gives 23:00 on the last day of the month before.
                int calendarField = this.mode == 31 ? Calendar.DATE : Calendar.HOUR;
                if (this.mode == 31) {
                    SensorRecord record = new SensorRecord();
                    record.address = macAddress;
                    record.dateCreated = calendar.getTime();
                    // The date is taken before stepping back, so the first record carries the
                    // header date.
                    calendar.add(calendarField, -1);
                    record.maxTemp = ByteCodec.decodeTemperature(Arrays.copyOfRange(packet, 3, 5));
                    record.minTemp = ByteCodec.decodeTemperature(Arrays.copyOfRange(packet, 5, 7));
                    // Flag bit 2 marks humidity bytes 7 and 8. Bit 4 marks a second temperature
                    // pair in bytes 9 to 12.
                    if ((flags & 2) > 0) {
                        record.maxHumidity = ByteCodec.decodeHumidity(packet[7]);
                        record.minHumidity = ByteCodec.decodeHumidity(packet[8]);
                    }


                    if ((flags & 4) > 0) {
                        record.maxTemp2 = ByteCodec.decodeTemperature(Arrays.copyOfRange(packet, 9, 11));
                        record.minTemp2 = ByteCodec.decodeTemperature(Arrays.copyOfRange(packet, 11, 13));
                    }
                    record.hourRecord = false;
                    records.add(record);
                } else if (this.mode == 24) {
                    // each hourly packet holds three 5-byte records
                    for (int j = 0; j < 3; j++) {
                        // Offsets are 3, 8 and 13, so the records span bytes 3 to 7, 8 to 12 and
                        // 13 to 17. Each holds two temperature bytes, one humidity byte and two
                        // bytes for the second temperature.
                        int offset = j * 5 + 3;
                        SensorRecord record = new SensorRecord();
                        record.address = macAddress;
                        record.dateCreated = calendar.getTime();
                        calendar.add(calendarField, -1);
                        record.hourRecord = true;
                        record.currentTemp = ByteCodec.decodeTemperature(Arrays.copyOfRange(packet, offset, offset + 2));
                        // A decoded -999.0 means no reading, and the record is dropped. The
                        // calendar has already stepped back, so the times of later records stay
                        // aligned.
                        if (record.currentTemp != -999.0f) {
                            if ((flags & 2) > 0) {
                                record.currentHumidity = ByteCodec.decodeHumidity(packet[offset + 2]);
                            }
                            if ((flags & 4) > 0) {
                                record.currentTemp2 = ByteCodec.decodeTemperature(
                                        Arrays.copyOfRange(packet, offset + 3, offset + 5));
                            }
                            records.add(record);
                        }
                    }
                }
            }
        }
        // Packets lost just before the end marker leave no gap in the sequence, only a short count.
        if (missing > 0) {
            Log.e("DownloadTask", "package missing");
            records.clear();
            throw new DataMissingException();
        }
        // Cleared only on success; when an exception is thrown the packets are kept, so a
        // re-request can complete them.
        this.packets.clear();

        return records;
    }

}
