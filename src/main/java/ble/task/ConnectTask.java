/*
 * Runs once a device has connected. It turns on notifications for the fff4 characteristic, starts
 * the first queued task for that device if its queue has one, and, when the device is in the
 * service's pending set, writes a two-byte command to fff3 two seconds later on the service
 * handler.
 */
package ble.task;

import hk.com.obmero.weather.service.AFService;

import java.util.List;

public class ConnectTask implements Runnable {

    public final AFService service;
    public final String address;
    public final String macAddress;

    public ConnectTask(AFService service, String address, String macAddress) {
        this.service = service;
        this.address = address;
        this.macAddress = macAddress;
    }

    @Override
    public void run() {
        // Notifications are enabled by address, while the queue lookup, the pending check and the
        // delayed write use macAddress; the constructor takes the two separately.
        service.manager.setNotification(
                address,
                "0000fff0-0000-1000-8000-00805f9b34fb",
                "0000fff4-0000-1000-8000-00805f9b34fb",
                true);
        List<BleTask> tasks = service.taskQueues.get(macAddress);
        // An absent or empty queue starts nothing. Only the head of the queue is started here.
        if (tasks != null && tasks.size() != 0) {
            BleTask task = service.taskQueues.get(macAddress).get(0);
            service.startWorking(task);
        }
        if (service.pendingAddresses.contains(macAddress)) {
            // The delayed write is posted whether or not a task was just started, so the two can
            // overlap on the link.
            service.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    service.manager.writeCharacteristic(macAddress, "0000fff0-0000-1000-8000-00805f9b34fb",
                            "0000fff3-0000-1000-8000-00805f9b34fb",
                            new byte[]{(byte) 0xd6, (byte) 0x00});
                }
            }, 2000);
        }
    }
}
