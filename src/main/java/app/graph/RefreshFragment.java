/*
 * Base for fragments that reload when a local broadcast with action "download accepted" arrives
 * and that respond to a change of sensor address. The receiver is registered with the activity's
 * LocalBroadcastManager in onCreate and removed in onDestroy. Each matching broadcast calls the
 * subclass's onDataChanged.
 */
package app.graph;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class RefreshFragment extends Fragment {

    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored.
            if (intent.getAction().equals("download accepted")) {
                onDataChanged();
            }
        }
    };
    /**
     * Set in onCreate and used again in onDestroy, so subclasses must call super.onCreate, as
     * CalendarFragment and ListFragment both do.
     */
    public LocalBroadcastManager broadcastManager;

    @Override
    public void onDestroy() {
        // The receiver registered in onCreate is removed here before super.onDestroy() runs.
        broadcastManager.unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Register for the particular broadcast based on ACTION string
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("download accepted");
        broadcastManager.registerReceiver(refreshReceiver, filter);
    }

    /**
     * Subclasses reload their records for the current address here.
     */
    public abstract void onDataChanged();
    /**
     * Subclasses switch to the new address and rebuild whatever depends on it.
     */
    public abstract void onAddressChanged(String address);
}
