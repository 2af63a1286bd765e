/*
 * Turns each unit enum into its localized label from string resources, with one overload per enum,
 * and forwards a settings change to the widgets.
 */
package com.weather.today.forecast.channel.utils;

import android.content.Context;

import com.bisoft.live.weather.R;
import com.weather.today.forecast.channel.models.Precipitation;
import com.weather.today.forecast.channel.models.Pressure;
import com.weather.today.forecast.channel.models.WindSpeed;

public class AppUtils {

    public static String getUnitLabel(Context context, WindSpeed unit) {
        // A null unit throws from the switch instead of reaching the default.
        switch (unit) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            // Any wind unit not listed above, including one added later, gets the miles label.
            default:
                return context.getString(R.string.distance_mi);
        }
    }

    public static String getUnitLabel(Context context, Pressure unit) {
        switch (unit) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            // Pressure units other than mmHg, inHg and hPa get the mbar label.
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getUnitLabel(Context context, Precipitation unit) {
        // Compared with == rather than switched, so any unit other than in, even null, gets the
        // millimetre label.
        return context.getString(unit == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    /**
     * A unit or the time format changed: the widgets redraw with it.
     */
    public static void notifySettingsChanged(Context context) {
        WeatherUtils.updateWidgets(context);
    }
}
