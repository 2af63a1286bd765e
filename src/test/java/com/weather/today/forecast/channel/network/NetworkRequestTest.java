package com.weather.today.forecast.channel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.utils.WeatherUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServers;

/** The app's request code against the stand-in servers, up to what it hands its listener. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServers() {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    private static class Recorder implements WeatherListener {
        RequestType type;
        String result;
        String message;
        int error;

        @Override
        public void onSuccess(RequestType requestType, String result, String message) {
            this.type = requestType;
            this.result = result;
            this.message = message;
        }

        @Override
        public void onError(RequestType requestType, int volleyError, String message) {
            this.type = requestType;
            this.error = volleyError;
            this.message = message;
        }
    }

    /** Waits until the listener heard back, and expects a success. */
    private static void await(Recorder recorder) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (recorder.type == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull("no success, error " + recorder.error, recorder.result);
    }

    @Test
    public void weatherDataLoaderHandsTheForecastToItsListener() throws Exception {
        Recorder recorder = new Recorder();
        new WeatherDataLoader(recorder).getWeatherData(21.0285, 105.8542, 0L);
        await(recorder);

        assertEquals(RequestType.WEATHER_REQUEST, recorder.type);
        WeatherEntity weather = WeatherUtils.parseWeather(recorder.result);
        assertEquals("Asia/Ho_Chi_Minh", weather.getTimezone());
        assertEquals(7f, Float.parseFloat(weather.getOffset()), 0f);
        assertEquals(49, weather.getHourly().getData().size());
        assertEquals(8, weather.getDaily().getData().size());
    }

    @Test
    public void searchHandsTheGeocodingAnswerToItsListener() throws Exception {
        Recorder recorder = new Recorder();
        new VolleyRequester().sendRequestWithTag(UrlBuilder.buildGeocodeUrl("São Paulo"), "SEARCH_ADDRESS",
                true, recorder, RequestType.LOCATION_REQUEST, "São Paulo");
        await(recorder);

        assertEquals(RequestType.LOCATION_REQUEST, recorder.type);
        assertEquals("São Paulo", recorder.message);
        assertTrue(recorder.result, recorder.result.contains("\"formatted_address\":\"São Paulo, SP, Brazil\""));
    }

    @Test
    public void locationDetectorFetchesAKeyThenHandsTheIpLocationToItsListener() throws Exception {
        assertTrue(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());

        Recorder recorder = new Recorder();
        new LocationDetector(recorder).detectLocation(context);
        await(recorder);

        assertEquals(RequestType.CURRENT_LOCATION_IP, recorder.type);
        assertTrue(recorder.result, recorder.result.contains("\"country_code\":\"US\""));
        assertTrue(recorder.result, recorder.result.contains("\"city\":\"New York\""));
        assertFalse(PreferenceHelper.getApiKeyFindLocation(context).isEmpty());
    }
}
