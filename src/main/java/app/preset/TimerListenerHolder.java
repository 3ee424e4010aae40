package app.preset;

// singleton to hold the listener for timer callbacks
public class TimerListenerHolder {
    /**
     * Created lazily by the first TimerState. States built while listener is still null keep null.
     */
    public static TimerListenerHolder instance;
    public TimerState.TimerListener listener;
}
