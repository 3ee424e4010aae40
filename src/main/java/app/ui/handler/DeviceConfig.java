/*
 * Builds an initial settings table for a sensor, keyed by integer setting ids, with every entry
 * disabled and a value of 0. Which ids exist depends on the sensor type.
 */
package app.ui.handler;

import android.util.SparseArray;

import app.database.Sensor;

public class DeviceConfig {
    public String address;
    public int sensorType;
    /**
     * Keyed by setting id; fromDevice fills groups 11–13, 21–23 and 31–33.
     */
    public SparseArray<Setting> settings = new SparseArray<Setting>();

    public static class Setting {
        public Setting() {

        }

        public Setting(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean enabled;
        public int value;
    }

    public static DeviceConfig fromDevice(Sensor sensor) {
        DeviceConfig config = new DeviceConfig();
        config.address = sensor.address;
        config.sensorType = sensor.sensorType;
        // Trace: type 1 gets only 11, 12 and 13; type 3 gets 21–23 and 11–13; any other type, e.g.
        // 2, gets 31–33, then 21–23, then 11–13, nine entries.
        switch (config.sensorType) {
            case 1:
                break;
            default:
                config.settings.put(31, new DeviceConfig.Setting(false));
                config.settings.put(32, new DeviceConfig.Setting(false));
                config.settings.put(33, new DeviceConfig.Setting(false));
                // falls through
            case 3:
                config.settings.put(21, new DeviceConfig.Setting(false));
                config.settings.put(22, new DeviceConfig.Setting(false));
                config.settings.put(23, new DeviceConfig.Setting(false));
        }
        // added for all types
        config.settings.put(11, new DeviceConfig.Setting(false));
        config.settings.put(12, new DeviceConfig.Setting(false));
        config.settings.put(13, new DeviceConfig.Setting(false));
        return config;
    }
}
