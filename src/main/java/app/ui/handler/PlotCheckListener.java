package app.ui.handler;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.database.TemperatureDisplay;

import hk.com.obmero.weather.activity.SelectPlotsActivity;

public class PlotCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SelectPlotsActivity activity;
    public final DeviceConfig adapter;
    public final CheckBox checkBox;
    public final int position;
    public final View rowView;

    public PlotCheckListener(SelectPlotsActivity activity, DeviceConfig adapter, int position, CheckBox checkBox, View rowView) {
        this.activity = activity;
        this.adapter = adapter;
        this.position = position;
        this.checkBox = checkBox;
        this.rowView = rowView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        // The row position is fixed when the listener is created, and the item is looked up by
        // that position.
        DeviceConfig.Setting item = this.adapter.settings.get(this.position);
        this.activity.colorIndex = this.activity.firstUnusedIndex();
        item.enabled = checked;
        // Unchecking from inside this listener does not call it again, so the refused item is
        // disabled here. An unchecked item still runs the release branch below.
        if (this.activity.colorIndex == -1) {
            // no color slot left
            item.enabled = false;
            this.checkBox.setChecked(false);
        } else if (checked) {
            this.activity.colorIndex++;
            // The index is fetched again after the count goes up. The slot marked in use and the
            // row color both come from this second call.
            int index = this.activity.firstUnusedIndex();
            this.activity.selectedColors.put(index, true);
            this.rowView.setBackgroundColor(TemperatureDisplay.colors[index]);
            this.adapter.settings.get(this.position).value = TemperatureDisplay.colors[index];
            // The tag holds the color index as a string, so index 2 is stored as "2".
            this.rowView.setTag(index + "");
            this.checkBox.setSelected(checked);
        }
        if (!checked) {
            // The slot to free is found from the item's stored color, not from the row tag.
            int pos = this.activity.indexOfColor(item.value);
            this.activity.selectedColors.put(pos, false);
            this.activity.colorIndex--;
            this.checkBox.setSelected(checked);
        }
    }
}
