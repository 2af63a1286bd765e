/*
 * Looks up a full-screen background drawable for a forecast icon code in a fixed table that is
 * filled once when the class loads.
 */
package com.weather.today.forecast.channel.utils;

import com.bisoft.live.weather.R;

import java.util.HashMap;
import java.util.Map;

public class BackgroundUtils {

    /**
     * Keys are the icon codes exactly as sent and match case-sensitively, so "Rain" finds nothing.
     */
    private static final Map<String, Integer> BACKGROUNDS = new HashMap<>();

    static {
        BACKGROUNDS.put("clear-day", R.drawable.bg_clear_day);
        BACKGROUNDS.put("clear-night", R.drawable.bg_clear_night);
        BACKGROUNDS.put("rain", R.drawable.bg_rain);
        BACKGROUNDS.put("snow", R.drawable.bg_snow);
        BACKGROUNDS.put("sleet", R.drawable.bg_sleet);
        BACKGROUNDS.put("wind", R.drawable.bg_wind);
        BACKGROUNDS.put("fog", R.drawable.bg_fog);
        BACKGROUNDS.put("cloudy", R.drawable.bg_cloudy);
        BACKGROUNDS.put("partly-cloudy-day", R.drawable.bg_partly_cloudy_day);
        BACKGROUNDS.put("partly-cloudy-night", R.drawable.bg_partly_cloudy_night);
        BACKGROUNDS.put("hail", R.drawable.bg_hail);
        BACKGROUNDS.put("thunderstorm", R.drawable.bg_thunderstorm);
    }

    /**
     * Full-screen background for the forecast's icon code; an unknown or empty code gets the
     * default background.
     */
    public static int getBackgroundResource(String icon) {
        // A null icon is checked first, and get gives null for a missing key; both fall through to
        // bg1, e.g. "tornado" gives bg1.
        Integer res = icon == null ? null : BACKGROUNDS.get(icon);
        return res == null ? R.drawable.bg1 : res;
    }
}
