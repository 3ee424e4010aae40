/*
 * Replaces the main activity's device list with the service's sorted pending sensors and has the
 * adapter redraw. Adapter updates touch views, so RefreshTimerTask posts this to the UI thread.
 */
package app.ui.handler;

import hk.com.obmero.weather.activity.HighTempMainActivity;

public class AdapterRefreshTask implements Runnable {
    public final HighTempMainActivity activity;

    public AdapterRefreshTask(HighTempMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.devices = this.activity.service.getSortedPendingSensors();
        this.activity.adapter.notifyDataSetChanged();
    }
}
