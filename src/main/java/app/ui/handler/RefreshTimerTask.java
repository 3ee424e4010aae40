/*
 * Timer job that runs on each tick. When the activity's needsRefresh flag is set, it posts an
 * AdapterRefreshTask to the UI thread and clears the flag, so one request causes one redraw.
 */
package app.ui.handler;

import hk.com.obmero.weather.activity.HighTempMainActivity;

import java.util.TimerTask;

public class RefreshTimerTask extends TimerTask {
    public final HighTempMainActivity activity;

    public RefreshTimerTask(HighTempMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (this.activity.needsRefresh) {
            this.activity.runOnUiThread(new AdapterRefreshTask(this.activity));
            this.activity.needsRefresh = false;
        }
    }
}
