/*
 * Builds the radar types for the drop menu in the order of RadarTypeUtils.TYPES, pairing each with
 * its title and its plain and active icons by position.
 */
package com.weather.today.forecast.channel.utils.radar;

import android.content.Context;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar types of the drop menu, the default type first.
 */
public class RadarTypeProvider {

    /**
     * Both icon arrays follow the TYPES order radar, rain, wind, temperature; a new type needs an
     * entry in each at the same index.
     */
    private static final int[] ICONS = {R.drawable.ic_radar_type_radar, R.drawable.ic_radar_type_rain,
            R.drawable.ic_radar_type_wind, R.drawable.ic_radar_type_temperature};
    private static final int[] ICONS_ACTIVE = {R.drawable.ic_radar_type_radar_active, R.drawable.ic_radar_type_rain_active,
            R.drawable.ic_radar_type_wind_active, R.drawable.ic_radar_type_temperature_active};

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        // The loop runs over TYPES, so the icon arrays must be at least as long.
        for (int i = 0; i < RadarTypeUtils.TYPES.length; i++) {
            String type = RadarTypeUtils.TYPES[i];
            types.add(new RadarType(RadarTypeUtils.getTitle(context, type), type, ICONS[i], ICONS_ACTIVE[i]));
        }
        return types;
    }
}
