/*
 * Runs on the activity's handler and asks the service of the listener's activity to search for the
 * listener's address.
 */
package hk.com.obmero.weather.activity;

/*
 * Posted by RetryClickListener.onClick; starts the search again.
 */
public class DelayedConnect implements Runnable {
    public final RetryClickListener listener;

    public DelayedConnect(RetryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.activity.service.searchSensor(listener.address);
    }
}
