/*
 * Shows the stored presets in an expandable list of three groups (USDA, tempura oil and the user's
 * custom presets). Tapping a preset returns its id to the caller as the activity result.
 * Long-pressing an editable custom preset offers a delete. onCreate loads the three lists, and
 * both the adapter and the click handler map group positions to lists the same way: 1 is tempura,
 * 2 is custom, and anything else is USDA. A delete removes the database row, drops the preset from
 * customPresets and then notifies the adapter so the row disappears.
 */
package hk.com.obmero.weather.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.database.DatabaseManager;
import app.database.TemperatureDisplay;
import app.preset.Preset;
import app.ui.handler.BaseServiceActivity;

import hk.com.obmero.weather.R;

import java.util.ArrayList;

public class PresetListActivity extends BaseServiceActivity {

	/**
	 * Kept as a field so the delete dialog can call notifyDataSetChanged on the same adapter the
	 * list uses.
	 */
	public BaseExpandableListAdapter adapter;
	/**
	 * These empty lists are replaced in onCreate before the adapter is created, so the adapter
	 * never sees them.
	 */
	public ArrayList<Preset> usdaPresets = new ArrayList<>();
	public ArrayList<Preset> tempuraPresets = new ArrayList<>();
	public ArrayList<Preset> customPresets = new ArrayList<>();
	
	/**
	 * Writes the current unit symbol from TemperatureDisplay into every label given; an empty
	 * array changes nothing.
	 */
	public static void setUnitLabels(PresetListActivity context, TextView [] tvs) {
		String c = TemperatureDisplay.instance.unitSymbol();
		for(TextView tv : tvs) {
			tv.setText(c);
		}
	}
	
	/**
	 * An inner class, so it reads the activity's three lists directly; getChildrenCount and
	 * getChildView must agree on the group-to-list mapping or get() will run past the end of a
	 * list.
	 */
	public class PresetAdapter extends BaseExpandableListAdapter {

		public final int disabledColor;
		public final int blackColor;
		
		/**
		 * Both colours are resolved once, when onCreate builds the adapter, and reused for every
		 * row.
		 */
		PresetAdapter() {
			disabledColor = getResources().getColor(R.color.theme_disabled_color);
			blackColor = getResources().getColor(android.R.color.black);
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			// Reuses a recycled row when the list offers one, and inflates a new row only when
			// there is none.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.cell_preset_child, parent, false);
			}
			
			// Group 1 holds the tempura presets, group 2 the custom ones, any other the USDA ones
			ArrayList<Preset> currentList = null;
			switch(groupPosition) {
			case 1:
				currentList = tempuraPresets;
				break;
				
			case 2:
				currentList = customPresets;
				break;
				
			default:
				currentList = usdaPresets;
				break;
			}
			
			// childPosition is always below the size getChildrenCount reported for the same group.
			Preset preset = currentList.get(childPosition);
			
			TextView presetName = (TextView)convertView.findViewById(R.id.presetName);
			presetName.setText(preset.name);
			
			TextView timeValue = (TextView)convertView.findViewById(R.id.child_time_value);
			TextView maxTempValue = (TextView)convertView.findViewById(R.id.child_max_value);
			TextView maxTempUnit = (TextView)convertView.findViewById(R.id.child_max_unit);
			TextView minTempValue = (TextView)convertView.findViewById(R.id.child_min_value);
			TextView minTempUnit = (TextView)convertView.findViewById(R.id.child_min_unit);
			
			timeValue.setText(preset.definedTimer.formatTime());
			
			// Values go through TemperatureDisplay so they follow the selected unit, and
			// setUnitLabels below sets the matching symbol.
			maxTempValue.setText(TemperatureDisplay.instance.formatTemp(preset.highValue));
			
			minTempValue.setText(TemperatureDisplay.instance.formatTemp(preset.lowValue));
			
			setUnitLabels(PresetListActivity.this, new TextView [] {maxTempUnit, minTempUnit});
			// A threshold whose alert is switched on is drawn in black, and a switched-off one in
			// the theme's disabled colour.
			maxTempValue.setTextColor(preset.isHighOn ? blackColor : disabledColor);
			minTempValue.setTextColor(preset.isLowOn ? blackColor : disabledColor);
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			
			// Mirrors the mapping in getChildView, so positions 0 and any other value past 2
			// report the USDA count.
			switch(groupPosition) {
			case 1:
				return tempuraPresets.size();
				
			case 2:
				return customPresets.size();
			}
			return usdaPresets.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getGroupCount() {
			// The group count comes from Preset.TYPE_COUNT; any position other than 1 or 2 shows
			// USDA rows and title.
			return Preset.TYPE_COUNT; 
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.cell_preset_group, parent, false);
			}
			
			TextView groupName = (TextView) convertView.findViewById(R.id.presetGroupName);
			
			// Starts with the USDA title, which stays for position 0 and for any position other
			// than 1 or 2.
			int resId = R.string.usda_title;
			switch(groupPosition) {
			case 1:
				resId = R.string.tempura_title;
				break;
				
			case 2:
				resId = R.string.user_custom_title;
				break;
			}
			
			groupName.setText(getString(resId));
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// Every id is 0, so the ids cannot be stable.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Must return true or child taps would not reach the OnChildClickListener set in
			// onCreate.
			return true;
		}
		
	}
	
	
	/**
	 * Nothing to do here, because the lists come from Preset in onCreate and not from the service.
	 */
	@Override
	public void onServiceReady() {}
	
	@Override
	public void setupActionBar() {
		// The bar is hidden while it switches to the custom layout and is then shown again.
		getActionBar().hide();
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(R.layout.actionbar_preset_list);
		getActionBar().show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Loaded before the adapter is attached, so the first layout already has data.
		usdaPresets = Preset.loadByType(Preset.PresetType.USDATemperature);
		tempuraPresets = Preset.loadByType(Preset.PresetType.TempuraOilTemperature);
		customPresets = Preset.loadTemperaturePresets();

		setContentView(R.layout.activity_preset_list);

		ExpandableListView presetList = (ExpandableListView) findViewById(R.id.presetList);
		adapter = new PresetAdapter();
		presetList.setAdapter(adapter);
		presetList
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Same group-to-list mapping as the adapter, so the tapped row and the
						// chosen preset match.
						ArrayList<Preset> currentList = null;
						switch (groupPosition) {
						case 1:
							currentList = tempuraPresets;
							break;

						case 2:
							currentList = customPresets;
							break;

						default:
							currentList = usdaPresets;
							break;
						}

						Preset preset = currentList.get(childPosition);

						// The id is put on the intent that launched this activity and returned as
						// the result; PresetSettingsActivity reads it under "presetidkey" for its
						// request 303.
						getIntent().putExtra("presetidkey",
								preset.presetId);
						setResult(Activity.RESULT_OK, getIntent());
						
						// Closes the list right after a selection, so one tap picks exactly one
						// preset.
						finish();
						return true;
					}
				});

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		 // Puts the expand indicator near the right edge; for example, at 1080 pixels wide it
		 // spans pixels 730 to 930.
		 presetList.setIndicatorBoundsRelative(dm.widthPixels - 350,
		 dm.widthPixels - 150);
		
		// Long presses on rows now go through onCreateContextMenu.
		registerForContextMenu(presetList);
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		ExpandableListView.ExpandableListContextMenuInfo info = 
				(ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		
		int groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
		int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
		
		int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		switch (type) {
		case ExpandableListView.PACKED_POSITION_TYPE_GROUP:
			break;
			
		case ExpandableListView.PACKED_POSITION_TYPE_CHILD:
			// Only editable custom presets can be deleted
			if(groupPosition == 2) {
				// The delete menu is inflated only for an editable custom preset; otherwise the
				// menu stays empty and is not shown.
				Preset presetAtPos = customPresets.get(childPosition);
				if(presetAtPos.editable) {
					
					MenuInflater inflater = getMenuInflater();
				    inflater.inflate(R.menu.preset_list, menu);
					
				}
			}
			break;
			
		case ExpandableListView.PACKED_POSITION_TYPE_NULL:
			break;
		}
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		int menuId = item.getItemId();
		// Items other than delete go to the superclass.
		if(menuId != R.id.delete) {
			return super.onContextItemSelected(item);
		}
		
		ExpandableListView.ExpandableListContextMenuInfo info = 
				(ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
		
		// Only the child position is read, because the delete item exists only for rows in group
		// 2, the custom list.
		final int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
		
		
		new AlertDialog
        .Builder(this)
        .setTitle(R.string.alert_title)
        .setMessage(R.string.preset_delete_confirm)
        .setPositiveButton(R.string.alert_confirm,
        new DialogInterface.OnClickListener() {
           @Override
           public void onClick(DialogInterface dialog, int whichButton) {
        	   
        	   // The preset is looked up at the captured position only when the user confirms.
        	   Preset preset = customPresets.get(childPosition);
        	   // Removes the stored row whose pid equals this preset's id.
        	   DatabaseManager.instance.getWritableDb().delete("Preset", "pid = ?",
        			   new String[] { Long.toString(preset.presetId) });
        	   
        	   // Removed from the list too, so the list no longer shows it after
        	   // notifyDataSetChanged.
        	   customPresets.remove(preset);
        	   adapter.notifyDataSetChanged();
        	   
           }
        })
        .setNegativeButton(R.string.cancel_string, null)
        .show();
		
		
		// Returns true at once to consume the selection; the delete itself waits for the dialog's
		// confirm button.
		return true;
	}
	
}
