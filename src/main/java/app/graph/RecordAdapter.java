/*
 * Turns a list of sensor records into list rows, with the layout and fields chosen by sensor type
 * and by whether a record is hourly or daily. getItemViewType maps each pair to one of six view
 * types, and getView inflates the matching layout only when no recycled view is given. Hourly rows
 * show HH:mm and current readings; daily rows show a resource-defined date pattern with max and
 * min readings. Type 1 rows show temperature only, type 3 adds humidity, and other types also show
 * the second temperature.
 */
package app.graph;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.database.SensorRecord;
import app.database.TemperatureDisplay;

import hk.com.obmero.weather.ObmeRoApplication;
import hk.com.obmero.weather.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecordAdapter extends BaseAdapter {
    public LayoutInflater inflater = null;
    /**
     * Read on every call; callers replace it and then call notifyDataSetChanged.
     */
    public ArrayList<SensorRecord> records = null;
    public int headerType = 0;

    public RecordAdapter(LayoutInflater inflater, int headerType, ArrayList<SensorRecord> records) {
        super();
        this.records = records;
        this.headerType = headerType;
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Other types give 0 for daily and 1 for hourly, type 1 gives 4 and 5, and type 3 gives 2
        // and 3. For example, an hourly record with headerType 3 maps to 3, which getView inflates
        // as cell_indoor_hour.
        boolean isDaily = !records.get(position).hourRecord;

        switch(headerType) {
            default:
                return isDaily ? 0 : 1;
            case 1:
                return isDaily ? 4 : 5;
            case 3:
                return isDaily ? 2 : 3;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must cover the values 0 to 5 from getItemViewType; the list recycles a view only into a
        // row of the same type, so any convertView already has the right layout.
        return 6;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if(convertView == null) {
            int layout = 0;

            switch(getItemViewType(position)) {
                case 0:
                default:
                    layout = R.layout.cell_inoutdoor_day;
                    break;
                case 1:
                    layout = R.layout.cell_inoutdoor_hour;
                    break;
                case 2:
                    layout = R.layout.cell_indoor_day;
                    break;
                case 3:
                    layout = R.layout.cell_indoor_hour;
                    break;
                case 4:
                    layout = R.layout.cell_singletemp_day;
                    break;
                case 5:
                    layout = R.layout.cell_singletemp_hour;
                    break;
            }

            // The parent is passed for layout parameters only; the list view attaches the row
            // itself.
            vi = inflater.inflate(layout, parent, false);
        }

        SensorRecord record = records.get(position);
        // Every temperature and humidity value below is formatted through this shared
        // TemperatureDisplay instance.
        TemperatureDisplay instance = TemperatureDisplay.instance;

        TextView timeTv = vi.findViewById(R.id.cell_timeTv);

        if(record.hourRecord) {
            Date date = record.dateCreated;
            timeTv.setText(new SimpleDateFormat("HH:mm").format(date));
            // Type 1 skips humidity and the second temperature; type 3 skips only the second
            // temperature.
            if(headerType != 1) {
                if(headerType != 3) {
                    ((TextView)vi.findViewById(R.id.cell_temp2CurTv)).setText(instance.formatTempWithUnit(record.currentTemp2));
                }
                ((TextView)vi.findViewById(R.id.cell_humidCurTv)).setText(instance.formatHumidity(record.currentHumidity));
            }

            ((TextView)vi.findViewById(R.id.cell_tempCurTv)).setText(instance.formatTempWithUnit(record.currentTemp));
        } else {
            Date date = record.dateCreated;
            // The daily date pattern comes from the string resource R.string.dM through the
            // application context, so it can differ between locales.
            timeTv.setText(new SimpleDateFormat(ObmeRoApplication.appContext.getString(R.string.dM)).format(date));
            if(headerType != 1) {
                if(headerType != 3) {
                    TextView temp2MaxTv = vi.findViewById(R.id.cell_temp2MaxTv);
                    TextView temp2MinTv = vi.findViewById(R.id.cell_temp2MinTv);
                    temp2MaxTv.setText(instance.formatTempWithUnit(record.maxTemp2));
                    temp2MinTv.setText(instance.formatTempWithUnit(record.minTemp2));
                }

                TextView humidMaxTv = vi.findViewById(R.id.cell_humidMaxTv);
                TextView humidMinTv = vi.findViewById(R.id.cell_humidMinTv);
                humidMaxTv.setText(instance.formatHumidity(record.maxHumidity));
                humidMinTv.setText(instance.formatHumidity(record.minHumidity));
            }

            TextView tempMaxTv = vi.findViewById(R.id.cell_tempMaxTv);
            TextView tempMinTv = vi.findViewById(R.id.cell_tempMinTv);
            tempMaxTv.setText(instance.formatTempWithUnit(record.maxTemp));
            tempMinTv.setText(instance.formatTempWithUnit(record.minTemp));
        }

        return vi;
    }
}
