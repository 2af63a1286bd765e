package com.weather.today.forecast.channel.utils.radar;

import android.content.Context;
import android.net.Uri;

import com.bisoft.live.weather.R;
import com.utility.SharedPreference;
import com.weather.today.forecast.channel.models.WindSpeed;
import com.weather.today.forecast.channel.utils.WeatherUtils;

/**
 * The radar overlay types: the stored type key, its title, the page's overlay name and the unit
 * the overlay shows. An unknown type has no overlay, title or unit ("").
 */
public class RadarTypeUtils {

    public static final String TYPE_RADAR = "RADAR";
    public static final String TYPE_RAIN = "RAIN";
    public static final String TYPE_WIND = "WIND";
    public static final String TYPE_TEMPERATURE = "TEMPERATURE";

    public static final String DEFAULT_TYPE = TYPE_RADAR;

    static final String[] TYPES = {TYPE_RADAR, TYPE_RAIN, TYPE_WIND, TYPE_TEMPERATURE};
    private static final String[] OVERLAY_NAMES = {"radar", "rain", "wind", "temp"};
    private static final int[] TITLES = {R.string.lbl_radar_type_radar, R.string.lbl_radar_type_rain,
            R.string.lbl_radar_type_wind, R.string.lbl_radar_type_temperature};

    private static int indexOf(String type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equalsIgnoreCase(type)) {
                return i;
            }
        }
        return -1;
    }

    public static String getTitle(Context context, String type) {
        int index = indexOf(type);
        return index < 0 ? "" : context.getString(TITLES[index]);
    }

    public static String getOverlayName(String type) {
        int index = indexOf(type);
        return index < 0 ? "" : OVERLAY_NAMES[index];
    }

    /**
     * The unit of the overlay from the app settings, or "" to leave the page's unit as it is.
     */
    public static String getMetric(Context context, String type) {
        if (TYPE_TEMPERATURE.equalsIgnoreCase(type)) {
            return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
        }
        if (TYPE_WIND.equalsIgnoreCase(type)) {
            String windSpeed = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            if (WindSpeed.Mph.toString().equals(windSpeed)) {
                return "mph";
            }
            if (WindSpeed.Ms.toString().equals(windSpeed)) {
                return "m/s";
            }
            if (WindSpeed.Knot.toString().equals(windSpeed)) {
                return "kt";
            }
            return WindSpeed.Kmh.toString().equals(windSpeed) ? "km/h" : "";
        }
        return "";
    }

    /**
     * The extra query parameters of the first page load: "" or "&metric=<unit>".
     */
    public static String getUrlParams(Context context, String type) {
        String metric = getMetric(context, type);
        return metric.isEmpty() ? "" : "&metric=" + Uri.encode(metric);
    }
}
