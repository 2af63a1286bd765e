/*
 * Robolectric tests for WeatherUtils, TimeFormatter and BackgroundUtils. The areas covered are
 * unit conversions, wind speed in each stored unit, formatting times at a location's offset or
 * zone, condition codes mapped to icons, labels and backgrounds, and the round trip of the proxy
 * encoding. Settings are written through SharedPreference and PreferenceHelper within a test and
 * are read back by the methods under test.
 */
package com.weather.today.forecast.channel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bisoft.live.weather.R;
import com.utility.SharedPreference;
import com.weather.today.forecast.channel.database.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void forecastUnitsAreConvertedToTheChosenUnits() {
        // 212 °F is 100 °C. 0 °F is -17.78 °C, which rounds to -18.
        assertEquals(100, Math.round(WeatherUtils.toCelsius(212)));
        assertEquals(-18, Math.round(WeatherUtils.toCelsius(0)));
        // 1013.25 hPa is 760 mmHg and 29.92 inHg. 1 inch is 25.4 mm.
        assertEquals(760, Math.round(WeatherUtils.toMmHg(1013.25)));
        assertEquals(29.92, WeatherUtils.toInHg(1013.25), 0.01);
        assertEquals(25.4, WeatherUtils.toMm(1), 1e-9);

        // Wind: km/h while unset, then each setting, and the forecast's mph for Mph or anything unknown.
        assertEquals("16 km/h", WeatherUtils.formatWindSpeed(context, 10));
        // From 10 mph: 4.47 m/s rounds to 4, 8.69 knots to 9, and 14.67 ft/s to 15. Unset, it is
        // 16.09 km/h, shown as "16 km/h".
        String[][] cases = {{"Ms", "4 m/s"}, {"Knot", "9 " + context.getString(R.string.distance_knot)}, {"Fts", "15 ft/s"}, {"Mph", "10 mph"}, {"bogus", "10 mph"}};
        for (String[] c : cases) {
            SharedPreference.setString(context, "WIND_SPEED_UNIT", c[0]);
            // The unit name is the failure message, so a broken case names itself.
            assertEquals(c[0], c[1], WeatherUtils.formatWindSpeed(context, 10));
        }
    }

    @Test
    public void timesAreShownAtTheLocationOffsetInTheChosenFormats() {
        // US locale keeps AM/PM markers and day names in English.
        Locale.setDefault(Locale.US);
        int hour = 3600000;
        // The offset in ms is added to the epoch instant. +7 h gives 07:00, and -5 h reaches 19:00
        // on the day before.
        assertEquals("07:00", TimeFormatter.formatTime(0L, 7 * hour, "HH:mm"));
        assertEquals("19:00", TimeFormatter.formatTime(0L, -5 * hour, "HH:mm"));
        // The context variant uses 24-hour time until KEY_FORMAT_TIME_12H is "true". Then 13:30
        // becomes "01:30 PM".
        assertEquals("13:30", TimeFormatter.formatTime(30 * 60000L, 13 * hour, context));
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        assertEquals("01:30 PM", TimeFormatter.formatTime(30 * 60000L, 13 * hour, context));

        SharedPreference.setString(context, "DATE_FORMAT", "yyyy-MM-dd");
        // One hour before the epoch falls on the previous day in the chosen pattern.
        assertEquals("1969-12-31", TimeFormatter.formatDate(0L, -hour, context));
        SharedPreference.setString(context, "DATE_FORMAT", "SYSTEM_DATE_FORMAT");
        // The system choice yields some non-empty pattern instead of a fixed one.
        assertFalse(TimeFormatter.getDatePattern(context).isEmpty());

        // The epoch instant in UTC is a Thursday, and "EEE" gives its short name.
        assertEquals("Thu", WeatherUtils.formatTime(0L, "UTC", "EEE"));
        // Seconds, not milliseconds: 86400 s is Friday 00:00 UTC, still Thursday in Los Angeles.
        assertEquals("Thursday", WeatherUtils.formatDayLabel(86400L, "America/Los_Angeles", context));
    }

    @Test
    public void conditionCodesAndLevelsGetTheirLabelsAndArt() {
        // Unknown and empty codes fall back to the same cloudy icon.
        assertEquals(R.drawable.ic_cloudy_max, WeatherUtils.getIconResource("unknown-code"));
        assertEquals(R.drawable.ic_cloudy_max, WeatherUtils.getIconResource(""));
        assertNotEquals(WeatherUtils.getIconResource("rain"), WeatherUtils.getIconResource("snow"));
        // With the summary "Humid and Overcast" and code "cloudy", the humidity icon is chosen.
        assertEquals(R.drawable.humidity, WeatherUtils.getWeatherIcon("Humid and Overcast", "cloudy"));
        assertEquals(R.drawable.bg1, BackgroundUtils.getBackgroundResource("unknown-code"));
        assertNotEquals(R.drawable.bg1, BackgroundUtils.getBackgroundResource("clear-night"));

        // A known summary is rewritten in sentence case. An unknown sentence comes back as given.
        assertEquals("Partly cloudy", WeatherUtils.translateSummary("Partly Cloudy", context));
        assertEquals("Rain until evening.", WeatherUtils.translateSummary("Rain until evening.", context));
        assertTrue(WeatherUtils.isPrecipTypeEmpty(context, null));
        assertFalse(WeatherUtils.isPrecipTypeEmpty(context, "rain"));
        assertEquals("Snow", WeatherUtils.getPrecipTypeName(context, "snow"));
        // A known precipitation type gets a capitalised label. An unknown one is returned
        // unchanged.
        assertEquals("hail", WeatherUtils.getPrecipTypeName(context, "hail"));

        // 0.5 is full moon. 0.99, near the cycle's end, already reads as new moon. 0.75 is last
        // quarter.
        assertEquals("Full moon", WeatherUtils.getMoonPhaseName(0.5, context));
        assertEquals("New moon", WeatherUtils.getMoonPhaseName(0.99, context));
        assertEquals("Last quarter", WeatherUtils.getMoonPhaseName(0.75, context));
        // 7.4 rounds to 7, labelled High. 11 is Extreme.
        assertEquals("7 (High)", WeatherUtils.formatUvIndex(context, 7.4));
        assertEquals("Extreme", WeatherUtils.getUvLabel(context, 11));
        // 350° lies within the north sector, and 225° is south-west.
        assertEquals("N", WeatherUtils.getWindDirection(350, context));
        assertEquals("SW", WeatherUtils.getWindDirection(225, context));
    }

    @Test
    public void proxyEncodingRoundTripsAndPlainJsonPassesThrough() {
        // The request mixes URL punctuation, negative decimals and a non-ASCII letter. The encoded
        // form may hold only letters, digits, underscore and hyphen, and must decode back to the
        // exact text.
        String request = "version=1&request=https://example.org/forecast/1.5,-2.25?x=é";
        String encoded = WeatherUtils.encodeParam(request);
        assertTrue(encoded.matches("[A-Za-z0-9_-]+"));
        assertEquals(request, WeatherUtils.decodeResponse(encoded));
        // A body that is already plain JSON is returned unchanged.
        assertEquals("{\"latitude\":1}", WeatherUtils.decodeResponse("{\"latitude\":1}"));
    }
}
