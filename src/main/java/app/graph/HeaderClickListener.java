/*
 * Toggles the owner fragment's detail panel when a sensor header is clicked, using the panel's tag
 * to remember which header is shown. A click while the panel is hidden opens it for this sensor. A
 * click on the header already shown closes the panel and clears the selection. A click on another
 * header switches the panel and the highlighted name to this sensor.
 */
package app.graph;

import android.view.View;

import app.database.Sensor;

public class HeaderClickListener implements View.OnClickListener {
    public final WeatherGraphFragment owner;
    public final String tag;
    public final Sensor item;

    public HeaderClickListener(WeatherGraphFragment owner, String tag, Sensor item) {
        this.owner = owner;
        this.tag = tag;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // detailVisible, the panel's tag and selectedName are kept in step: all three are set on
        // show and cleared on hide.
        if(owner.detailVisible) {
            String oldSelected = (String)owner.detailLayout.getTag();

            if(tag.equals(oldSelected)) {
                owner.detailLayout.setVisibility(View.GONE);
                owner.detailLayout.setTag("");
                owner.selectedName = null;
                owner.detailVisible = false;
                owner.highlightedName.setVisibility(View.INVISIBLE);
            } else {
                // The panel stays visible here; only its contents and the highlighted name change.
                WeatherGraphFragment.hideHighlightedName(owner);
                String alias = item.alias;
                owner.highlightedName.setText(alias);
                owner.highlightedName.setVisibility(View.VISIBLE);

                owner.selectedName = tag;
                owner.detailLayout.setTag(tag);
                WeatherGraphFragment.showDetail(owner, item);
            }
        } else {
            // show

            String alias = item.alias;
            owner.highlightedName.setText(alias);
            owner.highlightedName.setVisibility(View.VISIBLE);

            owner.selectedName = tag;
            owner.detailLayout.setVisibility(View.VISIBLE);
            owner.detailLayout.setTag(tag);
            owner.detailVisible = true;
            WeatherGraphFragment.showDetail(owner, item);
        }
    }
}
