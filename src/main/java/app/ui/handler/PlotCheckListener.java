package app.ui.handler;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.database.TemperatureDisplay;

import hk.com.obmero.weather.activity.SelectPlotsActivity;

public class PlotCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final SelectPlotsActivity activity;
    public final DeviceConfig config;
    public final CheckBox checkBox;
    public final int plotId;
    public final View rowView;

    public PlotCheckListener(SelectPlotsActivity activity, DeviceConfig config, int plotId, CheckBox checkBox, View rowView) {
        this.activity = activity;
        this.config = config;
        this.plotId = plotId;
        this.checkBox = checkBox;
        this.rowView = rowView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        // The plot id is fixed when the listener is created, and the setting is looked up by it.
        DeviceConfig.Setting item = this.config.settings.get(this.plotId);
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
            this.config.settings.get(this.plotId).value = TemperatureDisplay.colors[index];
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
