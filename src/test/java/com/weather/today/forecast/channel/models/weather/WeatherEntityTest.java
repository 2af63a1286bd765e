package com.weather.today.forecast.channel.models.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WeatherEntityTest {

    static final String FORECAST = "{\"latitude\":48.85,\"longitude\":2.35,\"timezone\":\"Europe/Paris\",\"offset\":5.5,"
            + "\"currently\":{\"time\":1700000000,\"summary\":\"Light Rain\",\"icon\":\"rain\",\"precipIntensity\":0.02,"
            + "\"precipProbability\":0.35,\"precipType\":\"rain\",\"temperature\":50.5,\"apparentTemperature\":48.1,"
            + "\"dewPoint\":44.2,\"humidity\":0.8,\"pressure\":1012.3,\"windSpeed\":7.4,\"windBearing\":220,"
            + "\"cloudCover\":0.9,\"uvIndex\":1,\"ozone\":300.1},"
            + "\"hourly\":{\"summary\":\"Rain\",\"icon\":\"rain\",\"data\":[{\"time\":1699999200,\"icon\":\"rain\",\"temperature\":49.9,\"ozone\":301.5},"
            + "{\"time\":1700002800,\"icon\":\"cloudy\",\"temperature\":51}]},"
            + "\"daily\":{\"summary\":\"Rain\",\"icon\":\"rain\",\"data\":[{\"time\":1699916400,\"sunriseTime\":1699944000,"
            + "\"sunsetTime\":1699978000,\"moonPhase\":0.52,\"precipProbability\":0.7,\"temperatureMin\":41.2,"
            + "\"temperatureMax\":53.6,\"apparentTemperatureMax\":52.0}]}}";

    @Test
    public void forecastIsReadIntoTheModelsAndCachedByPlace() {
        WeatherEntity entity = WeatherUtils.parseWeather(FORECAST);
        assertEquals("Europe/Paris", entity.getTimezone());
        assertEquals(5.5f, Float.parseFloat(entity.getOffset()), 0);
        Currently currently = entity.getCurrently();
        assertEquals(1700000000L, currently.getTime());
        assertEquals(0.35f, Float.parseFloat(currently.getPrecipProbability()), 0);
        assertEquals(220, currently.getWindBearing(), 0);
        assertEquals(2, entity.getHourly().getData().size());
        assertEquals(51, entity.getHourly().getData().get(1).getTemperature(), 0);
        DataDay today = entity.getDaily().getData().get(0);
        assertEquals(0.52, Double.parseDouble(today.getMoonPhase()), 0);
        assertEquals(1699978000L, today.getSunsetTime());
        assertEquals(53.6, today.getTemperatureMax(), 0);

        // The detail screens get the lists through a Bundle.
        Bundle args = new Bundle();
        args.putSerializable("KEY_DAY", entity.getDaily().getData());
        assertEquals(today.getTemperatureMin(), ((ArrayList<DataDay>) args.getSerializable("KEY_DAY")).get(0).getTemperatureMin(), 0);

        // Cached by "lat,lng" with the fetch time the 15/30-minute freshness checks compare.
        Context context = RuntimeEnvironment.getApplication();
        String key = WeatherUtils.getLocationKey(48.85, 2.35);
        entity.setUpdatedTime(1234L);
        ApplicationModules.getInstants().saveWeatherData(context, key, entity);
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(context, "48.85,2.35");
        assertEquals(1234L, cached.getUpdatedTime());
        assertEquals("rain", cached.getHourly().getData().get(0).getIcon());
        assertEquals(301.5, cached.getHourly().getData().get(0).getOzone(), 0);
        assertNull(ApplicationModules.getInstants().getWeatherData(context, WeatherUtils.getLocationKey(2.35, 48.85)));
    }
}
