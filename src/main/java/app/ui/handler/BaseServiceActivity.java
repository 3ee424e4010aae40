/*
 * Base activity that binds to AFService in onCreate, unbinds in onDestroy, and gives the bound
 * instance to subclasses through onServiceReady. While resumed, it listens on the local broadcast
 * manager for Bluetooth, notification and reminder events. A disabled adapter opens the system
 * enable prompt, and notification or reminder messages appear as alert dialogs. It also installs a
 * custom action bar and forces the resource configuration to the device's stable density.
 */
package app.ui.handler;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ble.gatt.BaseBleService;

import hk.com.obmero.weather.ObmeRoApplication;
import hk.com.obmero.weather.R;
import hk.com.obmero.weather.service.AFService;

public abstract class BaseServiceActivity extends FragmentActivity {
    /**
     * Null until onServiceConnected runs, so subclasses should use it only from onServiceReady
     * onward.
     */
    public AFService service;
    public LocalBroadcastManager broadcastManager;

    /**
     * On disconnect nothing is cleared, so service keeps its last value.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a BaseBleService.LocalBinder whose service field is an AFService,
            // or this cast throws ClassCastException.
            BaseServiceActivity.this.service = (AFService)((BaseBleService.LocalBinder)service).service;
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    /**
     * Registered only between onResume and onPause, so these dialogs appear only while this
     * activity is in front.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "error reason" extra may be absent; only the value "not enabled" leads to a
            // request.
            if (intent.getAction().equals("Bluetooth error")) {
                String reason = intent.getStringExtra("error reason");
                if (reason != null) {
                    if (reason.equals("not enabled")) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // A negative request code means no result reaches onActivityResult, so the
                        // outcome of the enable prompt is not tracked.
                        startActivityForResult(enableBtIntent, -1);
                    }
                }
            } else if (intent.getAction().equals("notif fired")) {
                String text = intent.getStringExtra("message");
                // Defaults to -1 when the sender gave no id; the confirm button cancels the
                // notification with this id through the notifier's service.
                final int id = intent.getIntExtra("id", -1);
                String devicename = intent.getStringExtra("devicename");

                new AlertDialog.Builder(BaseServiceActivity.this)
                        .setTitle(devicename)
                        .setMessage(text)
                        .setPositiveButton(R.string.alert_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((NotificationManager) service.notifier.service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
                            }
                        })
                        .show();
            } else if (intent.getAction().equals("reminder received")) {
                String text = intent.getStringExtra("message");
                String title = intent.getStringExtra("title");
                new AlertDialog.Builder(BaseServiceActivity.this)
                        .setTitle(title)
                        .setMessage(text)
                        .setPositiveButton(R.string.alert_confirm, null)
                        .show();
            } else if (intent.getAction().equals("hDisconnected")) {

            } else if (intent.getAction().equals("hConnected")) {

            }
        }
    };

    /**
     * Called from onServiceConnected right after service is set, once each time the connection is
     * established.
     */
    public abstract void onServiceReady();

    @Override
    public void attachBaseContext(Context base) {
        // Wraps the base context with ObmeRoApplication.applyLanguage before the activity loads
        // resources, so strings come from that language.
        super.attachBaseContext(ObmeRoApplication.applyLanguage(base));
    }

    /**
     * The title view is looked up only after setCustomView inflates custom_actionbar, and the
     * title string is parsed as HTML.
     */
    public void setupActionBar () {
        getActionBar().hide();
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        getActionBar().setDisplayShowCustomEnabled(true);
        getActionBar().setCustomView(R.layout.custom_actionbar);
        TextView title = (TextView) this.findViewById(R.id.actionbar_title);
        title.setText(Html.fromHtml(this.getString(R.string.home_title)));
        getActionBar().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding is asynchronous, so service is still null when onCreate returns;
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(new Intent(this, AFService.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Must be set here, because onResume and onPause both use it to register and unregister
        // the receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setupActionBar();

        Resources res = getResources();
        Configuration config;
        config = res.getConfiguration();

        // stabilize the density of different screens
        int devicedensity = res.getDisplayMetrics().densityDpi;

        // When the current density differs from DENSITY_DEVICE_STABLE, for example 480 against a
        // stable 420, the configuration is rewritten to 420 so resources scale as on the stable
        // setting.
        if (devicedensity != DisplayMetrics.DENSITY_DEVICE_STABLE)
        {
            config.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            res.updateConfiguration(config, res.getDisplayMetrics()); // Change to new dpi density

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Pairs with the bind in onCreate.
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is never left registered across
        // pauses.
        broadcastManager.unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Lists the five actions the receiver tests for; the last two are accepted but do nothing.
        IntentFilter filter = new IntentFilter("Bluetooth error");
        filter.addAction("notif fired");
        filter.addAction("reminder received");
        filter.addAction("hDisconnected");
        filter.addAction("hConnected");
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
