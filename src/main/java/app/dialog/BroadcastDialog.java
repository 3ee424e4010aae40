/*
 * Builds a registration dialog whose content, title and row of outlined buttons come from Builder,
 * and which also reacts to local broadcasts. Builder.build creates the dialog and a receiver that
 * looks up each incoming action in buttonListeners. It stores that receiver on the dialog with a
 * filter of those actions. The dialog registers the pair with LocalBroadcastManager in onStart and
 * unregisters it in onStop, so listeners run only while the dialog is started.
 */
package app.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

public class BroadcastDialog extends RegistrationDialog {

    /**
     * Set by Builder.build; onStart registers this receiver with this filter and onStop removes
     * it, so both must be set before the first start.
     */
    public BroadcastReceiver receiver;
    public IntentFilter filter;
    public Context context;

    public BroadcastDialog(Context context, Options options) {
        super(context);
        this.context = context;
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(receiver);
    }

    /**
     * Display options for the dialog; no caller sets any, so it has no members.
     */
    public static class Options {
    }

    public interface OnActionListener {
        public abstract void onAction(RegistrationDialog registrationDialog, Bundle data);
    }

    public static class Builder {
        public Context context;
        public View contentView;
        public String title;

        /**
         * Keyed by intent action; the filter is built from these keys once in build, so actions
         * added after build are not received by that dialog.
         */
        public Map<String, OnActionListener> buttonListeners = Maps.newHashMap();

        /**
         * Kept in insertion order, which is the order of the buttons in the row.
         */
        public List<ButtonEntry> buttons = Lists.newArrayList();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addButton(String label, OnButtonClickListener listener) {
            buttons.add(new ButtonEntry(label, listener));
            return this;
        }

        public RegistrationDialog build() {
            final BroadcastDialog dialog = new BroadcastDialog(context, null);

            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // An action with no entry is ignored; the listener gets the broadcast's
                    // extras, which can be null when the intent carries none.
                    OnActionListener listener = buttonListeners.get(action);
                    if (listener != null) {
                        listener.onAction(dialog, intent.getExtras());
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            for (String action : buttonListeners.keySet()) {
                filter.addAction(action);
            }

            dialog.receiver = receiver;
            dialog.filter = filter;

            dialog.setTitle(title);

            if (this.contentView != null) {
                // Drops whatever the layout put in the content area so the given view is its only
                // child, which getContentView relies on.
                dialog.contentContainer.removeAllViews();
                dialog.contentContainer.addView(this.contentView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // ButtonRow and OutlinedButton are inner classes of RegistrationDialog, so they are
            // created through this dialog instance and their clicks report this dialog.
            RegistrationDialog.ButtonRow buttonRow = dialog.new ButtonRow(this.context);
            for (ButtonEntry buttonEntry : buttons) {
                RegistrationDialog.OutlinedButton button = dialog.new OutlinedButton(this.context);
                button.setText(buttonEntry.label);
                button.setOnClickListener(buttonEntry.listener);
                buttonRow.addButton(button);
            }
            dialog.buttonContainer.removeAllViews();
            dialog.buttonContainer.addView(buttonRow, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            return dialog;
        }
    }
}
