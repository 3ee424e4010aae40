/*
 * Customises a Caldroid month calendar so each day cell shows its age relative to now and to the
 * sensor's last update. It also shows whether daily or hourly records exist that day for the
 * address held in the shared extra data. The fragment supplies a weekday header tinted by a static
 * colour and one DayCellAdapter per month page. Every page receives the same extraData map, from
 * which it reads the address and the first selected date. Each adapter keeps a date-to-cell map so
 * setSelectedDate can toggle cells already on screen without a full redraw.
 */
package app.graph;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.database.Sensor;
import app.database.SensorRecord;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.roomorama.caldroid.CalendarHelper;
import com.roomorama.caldroid.WeekdayArrayAdapter;

import util.codec.ByteCodec;

import hirondelle.date4j.DateTime;

import hk.com.obmero.weather.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CalendarPage extends CaldroidFragment {

	// Text colour of the weekday names above the grid.
	public static int weekdayTextColor = Color.LTGRAY;

	@Override
	public WeekdayArrayAdapter getNewWeekdayAdapter(int themeResource) {
		// The colour is read on each getView call, so a change to weekdayTextColor shows on
		// weekday cells drawn after it.
		return new WeekdayArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, getDaysOfWeek(), themeResource) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setTextColor(weekdayTextColor);
				return view;
			}
		};
	}

	@Override
	public CaldroidGridAdapter getNewDatesGridAdapter(int month, int year) {
		// Each month page gets the fragment's own extraData map, so a put on that map, as in
		// CalendarFragment.refreshData, is seen by all pages.
		return new DayCellAdapter(getActivity(), month, year, getCaldroidData(), extraData);
	}

	public static class DayCellAdapter extends CaldroidGridAdapter {
		/**
		 * Date whose cell background is marked selected; compared with equals against each cell's
		 * date in getView.
		 */
		public Date selectedDate;

		/**
		 * Cells currently bound, keyed by the date they show; getView keeps at most one entry per
		 * cell view.
		 */
		public Map<Date, View> dateViews = new HashMap<>();

		public DayCellAdapter(Context context, int month, int year,
							  Map<String, Object> caldroidData, Map<String, Object> extraData) {
			super(context, month, year, caldroidData, extraData);
			Date selectedDate = (Date) extraData.get("keyForDate");
			// Starts from the date under "keyForDate"; on this first call the field is still null,
			// so the equality check is skipped and no previous cell is cleared.
			setSelectedDate(selectedDate);
		}

		public void customizeTextView(int position, TextView cellView) {
			cellView.setTextColor(0xFF000000);
			DateTime dateItem = datetimeList.get(position);

			// Days from neighbouring months that fill out the grid are drawn grey instead of
			// black.
			if (dateItem.getMonth().intValue() != month) {
				cellView.setTextColor(resources.getColor(R.color.caldroid_darker_gray));
			}

			cellView.setText("" + dateItem.getDay());
		}

		public void setSelectedDate(Date selectedDate) {
			// Refresh cell color of deselected date
			Date previDate = this.selectedDate;
			// Choosing the date that is already selected returns early and changes nothing.
			if (this.selectedDate != null) {
				if (selectedDate.equals(this.selectedDate)) {
					return;
				}
			}

			this.selectedDate = selectedDate;

			// Only cells present in dateViews are toggled here; cells bound later take their state
			// in getView from this.selectedDate.
			View view = dateViews.get(selectedDate);
			if (view != null) {
				((ImageView)view.findViewById(R.id.background)).setSelected(true);
			}

			// Get cell object
			view = dateViews.get(previDate);
			if (view != null) {
				((ImageView)view.findViewById(R.id.background)).setSelected(false);
			}
		}

		@Override
		public View getView(int position, View cellView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Date date = CalendarHelper.convertDateTimeToDate(datetimeList.get(position));
			Date currentTime = new Date();

			if (cellView == null) {
				cellView = inflater.inflate(R.layout.calendar_grid, parent, false);
			}

			// Each cell is recorded under its date so setSelectedDate can reach it later. A
			// recycled cell is stored again under its new date, and its old date is dropped.
			dateViews.values().remove(cellView);
			dateViews.put(date, cellView);

			// Set color of the dates in previous / next month
			DateTime dateItem = datetimeList.get(position);
			String address = (String)extraData.get("keyForAddress");

			// In-month days are coloured by age: under 7 days before now gives the hour colour,
			// under 30 days the day colour, and older days keep the normal colour. For example, a
			// day 10 days back misses the 7-day limit but passes the 30-day one, so it gets the
			// day colour.
			if (dateItem.getMonth().intValue() != month) {
				cellView.setBackgroundColor(context.getResources().getColor(R.color.calendar_other_background));
			} else {
				cellView.setBackgroundColor(context.getResources().getColor(R.color.calendar_normal_background));
				Sensor matchSensor = Sensor.findByAddress(address);
				// With a known last update, only days strictly after it and before now are
				// coloured; without one, any past day within the limits is.
				if (matchSensor.lastUpdate != null) {
					if (date.before(currentTime) && date.after(matchSensor.lastUpdate)) {
						if (Math.abs(date.getTime() - currentTime.getTime()) < 1000L * 60 * 60 * 24 * 7) {
							cellView.setBackgroundColor(context.getResources().getColor(R.color.calendar_hour_avail_background));
						} else if ((Math.abs(date.getTime() - currentTime.getTime())) < 1000L * 60 * 60 * 24 * 30) {
							cellView.setBackgroundColor(context.getResources().getColor(R.color.calendar_day_avail_background));
						}
					}
				} else {
					if (date.before(currentTime)) {
						if (Math.abs(date.getTime() - currentTime.getTime()) < 1000L * 60 * 60 * 24 * 7) {
							cellView.setBackgroundColor(context.getResources().getColor(R.color.calendar_hour_avail_background));
						} else if ((Math.abs(date.getTime() - currentTime.getTime())) < 1000L * 60 * 60 * 24 * 30) {
							cellView.setBackgroundColor(context.getResources().getColor(R.color.calendar_day_avail_background));
						}
					}
				}
			}

			ImageView cellBackground = cellView.findViewById(R.id.background);
			TextView dateText = cellView.findViewById(R.id.dateText);
			ImageView dailyIndicator = cellView.findViewById(R.id.day_record_identifier);
			ImageView hourlyIndicator = cellView.findViewById(R.id.hour_record_identifier);

			if (this.selectedDate != null && date.equals(this.selectedDate)) {
				cellBackground.setSelected(true);
			} else {
				cellBackground.setSelected(false);
			}

			// Set date cell for the grid
			this.customizeTextView(position, dateText);

			// update indicators
			Calendar startCal = Calendar.getInstance();
			startCal.setTime(date);
			// Both lookups span from the cell's date to ByteCodec.endOfDay of it; startCal is
			// rebuilt before the second lookup.
			Calendar endCal = ByteCodec.endOfDay(startCal);
			ArrayList<SensorRecord> dailyRecords = SensorRecord.findDailyInRange(address, startCal.getTime(), endCal.getTime());
			startCal = Calendar.getInstance();
			startCal.setTime(date);
			endCal = ByteCodec.endOfDay(startCal);
			ArrayList<SensorRecord> hourlyRecords = SensorRecord.findHourlyInRange(address, startCal.getTime(), endCal.getTime());

			// INVISIBLE rather than GONE keeps each indicator's space, so cells without records
			// keep the same layout.
			dailyIndicator.setVisibility((dailyRecords.size() > 0) ? View.VISIBLE : View.INVISIBLE);
			hourlyIndicator.setVisibility((hourlyRecords.size() > 0) ? View.VISIBLE : View.INVISIBLE);

			return cellView;
		}
	}
}
