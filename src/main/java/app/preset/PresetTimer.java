/*
 * Drives a TimerState from CountDownTimer: each tick decrements remainingSeconds and notifies the
 * listener with the device address, and finishing restores the initial length and clears
 * countDown, so isRunning turns false.
 */
package app.preset;

import android.os.CountDownTimer;

public class PresetTimer extends CountDownTimer {

    public final TimerState state;
    public final String address;

    public PresetTimer(TimerState state, long millisInFuture, long countDownInterval, String address) {
        super(millisInFuture, countDownInterval);
        this.state = state;
        this.address = address;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Counts one second per tick whatever countDownInterval was passed.
        state.remainingSeconds--;
        if (state.listener != null) {
            state.listener.onTimerChanged(address);
        }
    }

    @Override
    public void onFinish() {
        state.remainingSeconds = state.initialSeconds;
        state.countDown = null;
        if (state.listener != null) {
            state.listener.onTimerFinished(address);
        }
    }
}
