/*
 * Sets the manager's autoConnect flag to a fixed value when run. AndroidBleManager posts it after
 * a reconnect to restore the flag read earlier.
 */
package ble.gatt;

public class AutoConnectTask implements Runnable {

    public final AndroidBleManager manager;
    public final boolean enable;

    public AutoConnectTask(AndroidBleManager manager, boolean enable) {
        this.manager = manager;
        this.enable = enable;
    }

    @Override
    public void run() {
        manager.autoConnect = enable;
    }
}
