/*
 * Receives the result of one SetTimeTask and reports it by local broadcast. On success it also
 * asks the service to read the device's time. Both paths then call runNextTask with the same task,
 * so the queue moves on after success and after failure alike.
 */
package ble.task;

import android.content.Intent;

import hk.com.obmero.weather.service.AFService;

public class TaskResultCallback implements BleTask.TaskCallback {
    public final SetTimeTask task;
    public final AFService service;
    public final String macAddress;

    public TaskResultCallback(AFService service, String macAddress, SetTimeTask task) {
        this.service = service;
        this.macAddress = macAddress;
        this.task = task;
    }

    @Override
    public void onResponse(byte[] response) {
        // The read is requested before the success broadcast and before the queue moves on.
        service.readTime(macAddress);
        Intent intent = new Intent("time sync success");
        intent.putExtra("macAddress", macAddress);
        service.broadcaster.sendBroadcast(intent);
        service.runNextTask(task);
    }

    @Override
    public void onError(String errorReason) {
        Intent intent = new Intent("task error");
        intent.putExtra("macAddress", macAddress);
        // errorReason must name a string resource, as the "message_..." keys sent by the tasks do;
        // an unknown name gives id 0, and getString then throws Resources.NotFoundException.
        int id = service.getResources().getIdentifier(errorReason, "string", service.getPackageName());
        intent.putExtra("error reason", service.getString(id));
        intent.putExtra("task type", 3600);
        service.broadcaster.sendBroadcast(intent);
        // The queue moves on even after an error, so a failed time sync does not block later
        // tasks.
        service.runNextTask(task);
    }
}
