/*
 * Checks that one WeatherDataLoader can carry an hourly request and a forecast request at the same
 * time and report both to its listener without an error. StubServers is started and stopped inside
 * the test, and DrawerSettingsTest.waitFor pumps the looper until two answers arrive.
 */
package com.weather.today.forecast.channel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weather.today.forecast.channel.fragments.DrawerSettingsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataLoaderTest {

    /**
     * The listener appends each callback's RequestType here, so the lists show how many requests
     * ended and how.
     */
    private final List<RequestType> answered = new ArrayList<>();
    private final List<RequestType> failed = new ArrayList<>();

    private final WeatherListener listener = new WeatherListener() {
        @Override
        public void onSuccess(RequestType requestType, String result, String message) {
            answered.add(requestType);
        }

        @Override
        public void onError(RequestType requestType, int volleyError, String message) {
            failed.add(requestType);
        }
    };

    @Test
    public void aForecastIsFetchedWhileTheSameLoaderFetchesADaysHours() {
        StubServers.start();
        try {
            WeatherDataLoader loader = new WeatherDataLoader(listener);
            loader.requestHourlyWeather(21.03, 105.85, 1700000000L);
            loader.getWeatherData(21.03, 105.85, 0L);
            // Two answers of any type pass the wait; only the forecast's type is then checked by
            // name, and the empty failure list shows that neither request errored.
            assertTrue(DrawerSettingsTest.waitFor(() -> answered.size() == 2));
            assertTrue(answered.contains(RequestType.WEATHER_REQUEST));
            assertEquals(0, failed.size());
        } finally {
            StubServers.stop();
        }
    }
}
