/*
 * Lets the user pick, for each active sensor, which current, maximum and minimum temperature or
 * humidity series to plot for the device named by the "address" intent extra. Once the service is
 * ready, onServiceReady loads the sensors and the stored PlotHistory rows for that address. It
 * turns them into one DeviceConfig per sensor, whose settings are keyed by a two-digit plot id.
 * PlotListAdapter binds each DeviceConfig to a row of check boxes and color swatches, and gives
 * every box a PlotCheckListener built on that same DeviceConfig object. onCompareClicked replaces
 * the stored rows with the enabled settings and closes the screen, while toUncheck discards the
 * edits and the color bookkeeping.
 */
package hk.com.obmero.weather.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.database.DatabaseManager;
import app.database.PlotHistory;
import app.database.TemperatureDisplay;
import app.database.Sensor;
import app.ui.handler.BaseServiceActivity;
import app.ui.handler.DeviceConfig;
import app.ui.handler.PlotCheckListener;

import hk.com.obmero.weather.R;

import java.util.ArrayList;

public class SelectPlotsActivity extends BaseServiceActivity {
	

	/**
	 * onCreate first looks these check boxes up in the activity layout; getView then overwrites
	 * them with the widgets of the row it bound last, so at any time they point at one row only.
	 */
	public CheckBox currentTempCheckBox1, maxTempCheckBox1, minTempCheckBox1;
	public CheckBox currentHumidCheckBox, maxHumidCheckBox, minHumidCheckBox;
	public CheckBox currentTempCheckBox2, maxTempCheckBox2, minTempCheckBox2;
	 
	 public PlotListAdapter adapter;
	 
	 /**
	  * Color swatch views for the same nine plots; like the check boxes, each holds the view from
	  * the most recently bound row.
	  */
	 public View currentTempView1,  maxTempView1,  minTempView1;
	 public View currentHumidView,  maxHumidView,  minHumidView;
	 public View currentTempView2,  maxTempView2,  minTempView2;

	public int colorIndex;

	/**
	 * One DeviceConfig per entry of sensors, at the same index; null until onServiceReady runs,
	 * and replaced wholesale by toUncheck.
	 */
	public ArrayList<DeviceConfig> sensorArray;
	/**
	 * Starts as an empty list so getCount returns 0, and getView is not reached before
	 * onServiceReady has filled both this list and sensorArray.
	 */
	public ArrayList<Sensor> sensors = new ArrayList<Sensor>();
	public ListView listView;
	/**
	 * Device address taken from the intent; it scopes which PlotHistory rows are loaded, deleted
	 * and saved.
	 */
	public String address;
	
	
	/**
	 * Sensor and alias of the row that getView bound last.
	 */
	public Sensor currentSensor;
	public String currentAlias;
	

	 // color index -> color in use
	public SparseArray<Boolean> selectedColors = new SparseArray<Boolean>(TemperatureDisplay.colors.length);
	
	/**
	 * Linear search of the TemperatureDisplay palette for an exact color value; returns its
	 * position, or -1 when the color is not in the palette.
	 */
	public int indexOfColor(int color) {
		for(int i=0; i<TemperatureDisplay.colors.length; i++) {
			if (TemperatureDisplay.colors[i] == color) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the first palette position whose selectedColors entry is absent or false, or -1 when
	 * every position is marked true; for example, with entries 0 and 1 true and 2 absent it
	 * returns 2.
	 */
	public int firstUnusedIndex() {
		for(int i=0; i<TemperatureDisplay.colors.length; i++) {
			if (selectedColors.get(i) == null || !selectedColors.get(i)) {
				return i;
			}
		}
		return -1;
	}

	public SelectPlotsActivity() {
		super();
		
	}
	/**
	 * The bar is hidden while its custom view is installed and adjusted, then shown again; of the
	 * right-hand controls only the compare frame and the placeholder stay visible.
	 */
	@Override
	public void setupActionBar() {
		getActionBar().hide();
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		getActionBar().setCustomView(R.layout.custom_actionbar);
		((ImageView)findViewById(R.id.actionbar_right_but)).setVisibility(View.GONE);
		((ImageView)findViewById(R.id.actionbar_right_but2)).setVisibility(View.GONE);
		((FrameLayout)findViewById(R.id.frame_btn_compare)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.actionbar_right_but3)).setVisibility(View.GONE);
		findViewById(R.id.actionbar_placeholder).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.actionbar_title)).setText(R.string.actionbar_select_plots);
		getActionBar().show();
	}
	/**
	 * Rebuilds sensors and sensorArray from the service and the database, then refreshes the list
	 * if the adapter already exists.
	 */
	@Override
	public void onServiceReady() {
		service.sendDeviceKeys();
		sensors = service.getSortedActiveSensors();
		
		ArrayList<PlotHistory> plots = PlotHistory.loadForAddress(this.address);
		for(PlotHistory plot:plots) {
			// Marks each stored plot's palette position as taken; a color outside the palette is
			// recorded under key -1.
			int index = indexOfColor(plot.color);
			selectedColors.put(index, true);
		}
		
		ArrayList<DeviceConfig> items = new ArrayList<DeviceConfig>();
		// Builds one DeviceConfig per sensor, in the same order as sensors. Each stored plot whose
		// histAddress matches the sensor address is laid over it as an enabled setting carrying the
		// plot's color.
		for(int i=0; i<sensors.size(); i++) {
			DeviceConfig item = DeviceConfig.fromDevice(sensors.get(i));
			
			for(PlotHistory plot:plots) {
				if (plot.histAddress.equals(item.address)) {
					// plot id: tens digit is the data type (1 temperature, 2 humidity, 3 second temperature),
					// units digit is the plot type (1 current, 2 max, 3 min)
					int plotId;
					// For example, dataType 20 with plotType 300 gives plot id 23. Any dataType
					// other than 20 or 30 is treated as temperature (tens digit 1), and any
					// plotType other than 200 or 300 as current (units digit 1).
					switch (plot.dataType) {
					case 20:
						switch (plot.plotType) {
						case 200:
							plotId = 22;
							break;
						case 300:
							plotId = 23;
							break;
						default:
							plotId = 21;
							break;
						}
						break;
					case 30:
						switch (plot.plotType) {
						case 200:
							plotId = 32;
							break;
						case 300:
							plotId = 33;
							break;
						default:
							plotId = 31;
							break;
						}
						break;
					default:
						switch (plot.plotType) {
						case 200:
							plotId = 12;
							break;
						case 300:
							plotId = 13;
							break;
						default:
							plotId = 11;
							break;
						}
						break;
					}
					DeviceConfig.Setting setting = new DeviceConfig.Setting();
					setting.enabled = true;
					setting.value = plot.color;
					// Stored under the same plot id that getView reads for the check state and
					// swatch color, and that onCompareClicked maps back to database fields.
					item.settings.put(plotId, setting);
				}
			}
			items.add(item);
		}
		// Assigned only after every item is built, then the adapter is notified; getItem and
		// getView index this list in step with sensors.
		sensorArray = items;
		if (adapter != null)
			adapter.notifyDataSetChanged();
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selectplots);
		Intent intent = getIntent();
		address = intent.getStringExtra("address");

		currentTempCheckBox1 = (CheckBox) findViewById(R.id.checkbox_temp1_current);
		maxTempCheckBox1 = (CheckBox) findViewById(R.id.checkbox_temp1_max);
		minTempCheckBox1 = (CheckBox) findViewById(R.id.checkbox_temp1_min);
		currentHumidCheckBox = (CheckBox) findViewById(R.id.checkbox_humid_current);
		maxHumidCheckBox = (CheckBox) findViewById(R.id.checkbox_humid_max);
		minHumidCheckBox = (CheckBox) findViewById(R.id.checkbox_humid_min);
		currentTempCheckBox2 = (CheckBox) findViewById(R.id.checkbox_temp2_current);
		maxTempCheckBox2 = (CheckBox) findViewById(R.id.checkbox_temp2_max);
		minTempCheckBox2 = (CheckBox) findViewById(R.id.checkbox_temp2_min);
		
		 // The adapter is attached before the service is ready; with sensors still empty, the list
		 // starts with no rows.
		 listView = (ListView) findViewById(R.id.listview_selectplots);
		adapter = new PlotListAdapter();
		 listView.setAdapter(adapter);
	}

	/**
	 * Builds the listener that getView attaches to each box. It passes the activity, the row's
	 * DeviceConfig (the same object held in sensorArray), the plot id, and the box with its swatch
	 * view.
	 */
	public CompoundButton.OnCheckedChangeListener createCheckListener(final View view,
			final CheckBox cb, final DeviceConfig item, final int id) {
		return new PlotCheckListener(SelectPlotsActivity.this, item, id, cb, view);
	}


	// List adapter
	public class PlotListAdapter extends BaseAdapter {

		/**
		 * The row count comes from sensors while the row data comes from sensorArray;
		 * onServiceReady builds both with one entry per sensor at the same index.
		 */
		@Override
		public int getCount() {
			return sensors.size();
		}

		@Override
		public Object getItem(int position) {
			return sensorArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		/**
		 * Must agree with the layout choice in getView so that a recycled convertView always has
		 * the right cell: sensor type 1 maps to view type 2 (cell3 layout), type 3 to 1 (cell2),
		 * and every other type, 7 included, to 0 (cell1).
		 */
		@Override
		public int getItemViewType(int position) {
			Sensor device = sensors.get(position);
			
			switch (device.sensorType) {
			case 0:
			case 2:
				return 0;
			case 1:
				return 2;
			case 3:
				return 1;
			default:
				return 0;
			}		
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Also points the shared currentSensor and currentAlias fields at this row.
			currentSensor = sensors.get(position);
			currentAlias = currentSensor.alias;
			int sensorType = currentSensor.sensorType;
			
			DeviceConfig deviceConfig = sensorArray.get(position);
			int resources = 0;

			// A layout is inflated only when no recycled view is offered; a recycled view comes
			// from the same view type, and so from the same layout.
			if (convertView == null) {
				switch (sensorType) {
				case 1:
					resources = R.layout.selectplotscell3_adapter;
					break;
				case 3:
					resources = R.layout.selectplotscell2_adapter;
					break;
				default:
					resources = R.layout.selectplotscell1_adapter;
					break;
				}

				convertView = getLayoutInflater().inflate(resources, parent,
						false);
				
			}
			
			((TextView) convertView.findViewById(R.id.SelectPlot_name_sensor1))
					.setText(currentSensor.alias);
			
			
			// Type 7 binds the second temperature, humidity and first temperature groups, type 3
			// binds humidity and first temperature, and type 1 binds only the first temperature;
			// every other type keeps just the name.
			switch (sensorType) {
			case 7:
				currentTempCheckBox2 = (CheckBox) convertView.findViewById(R.id.checkbox_temp2_current);
				// Only the current-value box follows the sensor's dirty flag; the max and min
				// boxes are never enabled or disabled here.
				currentTempCheckBox2.setEnabled(currentSensor.dirty);
				maxTempCheckBox2 = (CheckBox) convertView.findViewById(R.id.checkbox_temp2_max);
				minTempCheckBox2 = (CheckBox) convertView.findViewById(R.id.checkbox_temp2_min);
				currentTempView2 = convertView.findViewById(R.id.view_temp2_current);
				maxTempView2 = convertView.findViewById(R.id.view_temp2_max);
				minTempView2 = convertView.findViewById(R.id.view_temp2_min);
				
				// clear
				currentTempCheckBox2.setOnCheckedChangeListener(null);
				maxTempCheckBox2.setOnCheckedChangeListener(null);
				minTempCheckBox2.setOnCheckedChangeListener(null);
				
				// The listeners were detached first, so these setChecked calls on a recycled view
				// do not fire the previous row's PlotCheckListener. Each id read here must be
				// present in settings, or the field access fails.
				currentTempCheckBox2.setChecked(deviceConfig.settings.get(31).enabled);
				currentTempView2.setBackgroundColor(deviceConfig.settings.get(31).value);
				maxTempCheckBox2.setChecked(deviceConfig.settings.get(32).enabled);
				maxTempView2.setBackgroundColor(deviceConfig.settings.get(32).value);
				minTempCheckBox2.setChecked(deviceConfig.settings.get(33).enabled);
				minTempView2.setBackgroundColor(deviceConfig.settings.get(33).value);
				
				
				// New listeners are attached only after the saved state is loaded, and are bound
				// to this row's config with plot ids 31 to 33.
				currentTempCheckBox2.setOnCheckedChangeListener(createCheckListener(currentTempView2,currentTempCheckBox2, deviceConfig, 31));
				maxTempCheckBox2.setOnCheckedChangeListener(createCheckListener(maxTempView2, maxTempCheckBox2, deviceConfig, 32));
				minTempCheckBox2.setOnCheckedChangeListener(createCheckListener(minTempView2,minTempCheckBox2, deviceConfig, 33));
				
				// fall through
			case 3:
				currentHumidCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox_humid_current);
				currentHumidCheckBox.setEnabled(currentSensor.dirty);
				maxHumidCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox_humid_max);
				minHumidCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox_humid_min);
				currentHumidView = convertView.findViewById(R.id.view_humid_current);
				maxHumidView = convertView.findViewById(R.id.view_humid_max);
				minHumidView = convertView.findViewById(R.id.view_humid_min);
				
				// clear
				currentHumidCheckBox.setOnCheckedChangeListener(null);
				maxHumidCheckBox.setOnCheckedChangeListener(null);
				minHumidCheckBox.setOnCheckedChangeListener(null);
				
				currentHumidCheckBox.setChecked(deviceConfig.settings.get(21).enabled);
				maxHumidCheckBox.setChecked(deviceConfig.settings.get(22).enabled);
				minHumidCheckBox.setChecked(deviceConfig.settings.get(23).enabled);
				currentHumidView
				.setBackgroundColor(deviceConfig.settings
						.get(21).value);
				maxHumidView.setBackgroundColor(deviceConfig.settings
						.get(22).value);
				minHumidView.setBackgroundColor(deviceConfig.settings
						.get(23).value);

				currentHumidCheckBox.setOnCheckedChangeListener(createCheckListener(currentHumidView, currentHumidCheckBox, deviceConfig, 21));
				maxHumidCheckBox.setOnCheckedChangeListener(createCheckListener(maxHumidView, maxHumidCheckBox, deviceConfig, 22));
				minHumidCheckBox.setOnCheckedChangeListener(createCheckListener(minHumidView, minHumidCheckBox, deviceConfig, 23));
				// fall through
			case 1:
				currentTempCheckBox1 = (CheckBox) convertView.findViewById(R.id.checkbox_temp1_current);
				currentTempCheckBox1.setEnabled(currentSensor.dirty);
				maxTempCheckBox1 = (CheckBox) convertView.findViewById(R.id.checkbox_temp1_max);
				minTempCheckBox1 = (CheckBox) convertView.findViewById(R.id.checkbox_temp1_min);
				
				currentTempView1 = convertView.findViewById(R.id.view_temp1_current);
				maxTempView1 = convertView.findViewById(R.id.view_temp1_max);
				minTempView1 = convertView.findViewById(R.id.view_temp1_min);
				
				// Same detach, load and reattach order as the other groups, here for plot ids 11
				// to 13.
				currentTempCheckBox1.setOnCheckedChangeListener(null);
				maxTempCheckBox1.setOnCheckedChangeListener(null);
				minTempCheckBox1.setOnCheckedChangeListener(null);
				
				currentTempCheckBox1.setChecked(deviceConfig.settings.get(11).enabled);
				maxTempCheckBox1.setChecked(deviceConfig.settings.get(12).enabled);
				minTempCheckBox1.setChecked(deviceConfig.settings.get(13).enabled);
				currentTempView1
				.setBackgroundColor(deviceConfig.settings
						.get(11).value);
				maxTempView1.setBackgroundColor(deviceConfig.settings
						.get(12).value);
				minTempView1.setBackgroundColor(deviceConfig.settings
						.get(13).value);

				currentTempCheckBox1.setOnCheckedChangeListener(createCheckListener(currentTempView1, currentTempCheckBox1, deviceConfig, 11));
				maxTempCheckBox1.setOnCheckedChangeListener(createCheckListener(maxTempView1, maxTempCheckBox1, deviceConfig, 12));
				minTempCheckBox1.setOnCheckedChangeListener(createCheckListener(minTempView1, minTempCheckBox1, deviceConfig, 13));
				break;
			default:
				// other sensor types show only the name
				return convertView;
			}

			return convertView;
		}

	}
	
	/**
	 * Replaces the stored plots for this address: every row loaded for it is deleted by pid, then
	 * one PlotHistory is saved per enabled setting of every sensor, and the activity finishes.
	 */
	public void onCompareClicked(View view) {
		// save setting to databases
		ArrayList<PlotHistory> plots = PlotHistory.loadForAddress(this.address);
		for(PlotHistory plot:plots) {
			DatabaseManager.instance.getWritableDb().delete("plotHistory", "pid = ?", new String[]{Long.toString(plot.pid)});
		}
		
		ArrayList<PlotHistory> newPlots = new ArrayList<PlotHistory>();
		for(int i=0; i<sensorArray.size(); i++) {
			DeviceConfig item = sensorArray.get(i);
			for (int j = 0; j < item.settings.size(); j++) {
				int plotId = item.settings.keyAt(j);
				DeviceConfig.Setting setting = item.settings.get(plotId);
				if (setting.enabled) {
					PlotHistory plot = new PlotHistory(this.address);
					// histAddress is the sensor the series comes from, while the constructor
					// argument is this screen's device address.
					plot.histAddress = item.address;
					// This reverses the mapping in onServiceReady. Units digit 1, 2 or 3 gives
					// plotType 100, 200 or 300, and tens digit 1, 2 or 3 gives dataType 10, 20 or
					// 30; for example, id 32 saves plotType 200 and dataType 30. An id outside
					// these nine leaves both fields as the PlotHistory constructor set them.
					switch (plotId) {
					case 11:
					case 21:
					case 31:
						plot.plotType = 100;
						break;
					case 12:
					case 22:
					case 32:
						plot.plotType = 200;
						break;
					case 13:
					case 23:
					case 33:
						plot.plotType = 300;
						break;
					}
					switch (plotId) {
					case 11:
					case 12:
					case 13:
						plot.dataType = 10;
						break;
					case 21:
					case 22:
					case 23:
						plot.dataType = 20;
						break;
					case 31:
					case 32:
					case 33:
						plot.dataType = 30;
						break;
					}
					// The setting value carries the plot color, as onServiceReady loaded it from
					// the stored row.
					plot.color = setting.value;
					newPlots.add(plot);
				}
			}
		}
		// All rows are built first and saved afterwards, in sensor order.
		for(PlotHistory plot:newPlots) {
			plot.save();
		}
		
		this.finish();
	}

	/**
	 * Drops every selection on screen: the colors are freed, and each sensor gets a fresh
	 * DeviceConfig from fromDevice with no stored plots laid over it. The database stays as it is
	 * until onCompareClicked.
	 */
	public void toUncheck(View view) {
		
		selectedColors.clear();
		
		// sensorArray
		sensorArray = new ArrayList<DeviceConfig>();
		
		for(int i=0; i<sensors.size(); i++) {
			DeviceConfig item = DeviceConfig.fromDevice(sensors.get(i));
			sensorArray.add(item);
		}
		adapter.notifyDataSetChanged();
	}

	
}
