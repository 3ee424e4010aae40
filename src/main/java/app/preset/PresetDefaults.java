/*
 * Defines the seed tables for Preset.createPresets: three read-only maps from string resource ids
 * to default high values, one per preset group. LinkedHashMap keeps insertion order, so presets
 * are created in the listed order and receive ascending ids.
 */
package app.preset;

import hk.com.obmero.weather.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PresetDefaults {

    public static final Map<Integer, Double> USDA_PRESETS;
    public static final Map<Integer, Double> TEMPURA_PRESETS;
    public static final Map<Integer, Double> CUSTOM_PRESETS;
    /**
     * These values are shared by several USDA entries, and fixUsdaPresets repeats the first two,
     * so they must change together.
     */
    private static final double high7AndEarlier = 62.7778;
    private static final double high6AndLater = 71.1111;
    private static final double high8And9 = 73.8889;
    private static final double high5 = 76.6667;
    static {
        Map<Integer, Double> usdaPresets = new LinkedHashMap<>();
        usdaPresets.put(R.string.usda_preset_name_6, high7AndEarlier);
        usdaPresets.put(R.string.usda_preset_name_5, high6AndLater);
        usdaPresets.put(R.string.usda_preset_name_4, high5);
        usdaPresets.put(R.string.usda_preset_name_9, high6AndLater);
        usdaPresets.put(R.string.usda_preset_name_7, high7AndEarlier);
        usdaPresets.put(R.string.usda_preset_name_1, high6AndLater);
        usdaPresets.put(R.string.usda_preset_name_8, high8And9);
        usdaPresets.put(R.string.usda_preset_name_3, high5);
        usdaPresets.put(R.string.usda_preset_name_2, high8And9);
        // Wrapped read-only so callers cannot alter the seeds; only this block holds the mutable
        // backing map.
        USDA_PRESETS = Collections.unmodifiableMap(usdaPresets);

        Map<Integer, Double> tempuraPresets = new LinkedHashMap<>();
        tempuraPresets.put(R.string.tempura_preset_name_1, 170d);
        tempuraPresets.put(R.string.tempura_preset_name_2, 170d);
        tempuraPresets.put(R.string.tempura_preset_name_3, 180d);
        tempuraPresets.put(R.string.tempura_preset_name_4, 160d);
        tempuraPresets.put(R.string.tempura_preset_name_5, 170d);
        TEMPURA_PRESETS = Collections.unmodifiableMap(tempuraPresets);

        Map<Integer, Double> customPresets  = new LinkedHashMap<>();
        customPresets.put(R.string.custom_preset_name_1, 70d);
        CUSTOM_PRESETS = Collections.unmodifiableMap(customPresets);
    }
}
