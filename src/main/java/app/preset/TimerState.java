/*
 * Holds a countdown's remaining and initial seconds, the running CountDownTimer if there is one,
 * and a listener captured from TimerListenerHolder when the object is built; a non-null countDown
 * is what marks it as running.
 */
package app.preset;

import android.os.CountDownTimer;

public class TimerState {
    public int remainingSeconds;
    public int initialSeconds;
    public boolean expired = false;
    public CountDownTimer countDown;
    public TimerState.TimerListener listener;
    public interface TimerListener {
        void onTimerChanged(String address);
        void onTimerFinished(String address);
    }

    public static TimerState ofSeconds(int seconds) {
        TimerState state = new TimerState();
        state.remainingSeconds = seconds;
        state.initialSeconds = seconds;
        return state;
    }

    public boolean isRunning() {
        return this.countDown != null;
    }

    public void setInitialSeconds(int initialSeconds) {
        int oldInitialSeconds = this.initialSeconds;
        this.initialSeconds = initialSeconds;
        // Remaining time follows the new length only when idle and untouched; e.g. initial 60,
        // remaining 60, set to 90 gives remaining 90, but remaining 45 stays 45.
        if (!this.isRunning() && remainingSeconds == oldInitialSeconds) {
            this.remainingSeconds = initialSeconds;
        }
    }

    public TimerState() {
        // timer doesnt handle events, pass the event to the current listener
        if (TimerListenerHolder.instance == null) {
            TimerListenerHolder.instance = new TimerListenerHolder();
        }
        // Copied once, so a listener placed in the holder later does not reach timers built
        // earlier.
        this.listener = TimerListenerHolder.instance.listener;
    }

    public String formatTime() {
        // For example, 3725 seconds gives 01:02:05; hours are not capped at 24.
        int hours = remainingSeconds / (60 * 60);
        int minutes = (remainingSeconds % (60 * 60)) / 60;
        int seconds = remainingSeconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
}
