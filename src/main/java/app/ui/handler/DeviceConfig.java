package app.ui.handler;

import android.util.SparseArray;

import app.database.Sensor;

public class DeviceConfig {
    public String deviceName;
    public int mode;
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

    /**
     * Type 1 gets keys 11–13 only; type 3 gets 21–23 and 11–13; any other type gets 31–33, 21–23
     * and 11–13. All start disabled with value 0.
     */
    public static DeviceConfig fromDevice(Sensor sensor) {
        DeviceConfig config = new DeviceConfig();
        // Holds the address, not a display name.
        config.deviceName = sensor.address;
        config.mode = sensor.sensorType;
        switch (config.mode) {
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
