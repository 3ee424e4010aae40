package app.graph;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base for fragments that reload when a "download accepted" broadcast arrives. Subclasses also
 * react to a sensor change through onAddressChanged.
 */
public abstract class RefreshFragment extends Fragment {

    public BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("download accepted")) {
                onDataChanged();
            }
        }
    };
    public b.g.a.a_2 broadcastManager;

    @Override
    public void B() {
        // The receiver registered in z is removed here before super.B() runs.
        broadcastManager.d(refreshReceiver);
        super.B();
    }

    @Override
    public void z(Bundle savedInstanceState) {
        super.z(savedInstanceState);

        // Register for the particular broadcast based on ACTION string
        broadcastManager = b.g.a.a_2.a(e());
        IntentFilter filter = new IntentFilter();
        filter.addAction("download accepted");
        broadcastManager.b(refreshReceiver, filter);
    }

    public abstract void onDataChanged();
    public abstract void onAddressChanged(String address);
}
