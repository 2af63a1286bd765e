package com.weather.today.forecast.channel.weather;

import static org.junit.Assert.assertEquals;

import com.weather.today.forecast.channel.weather.listeners.settings.WeatherSettingsListener;
import com.weather.today.forecast.channel.weather.listeners.unit.WeatherUnitListener;
import com.weather.today.forecast.channel.weather.manager.UnitListenerManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdHolderTest {

    private final List<String> calls = new ArrayList<>();

    private class Screen implements WeatherSettingsListener, WeatherUnitListener {
        @Override
        public void onSettingsChanged() {
        }

        @Override
        public void onTimeFormatChanged() {
            calls.add("timeFormat");
        }

        @Override
        public void refreshTemperatureUnits() {
            calls.add("temperature");
        }

        @Override
        public void refreshSunTimes() {
            calls.add("sunTimes");
        }

        @Override
        public void refreshDateText() {
            calls.add("date");
        }

        @Override
        public void refreshWindUnit() {
            calls.add("wind");
        }

        @Override
        public void refreshWeatherIcon() {
            calls.add("background");
        }

        @Override
        public void onUnitChanged() {
            calls.add("unit");
        }
    }

    @Test
    public void settingChangesReachTheRegisteredScreensOnly() {
        Screen screen = new Screen();
        AdHolder.settingsRegistry.register(screen);
        AdHolder.settingsRegistry.register(screen);
        UnitListenerManager.register(screen);

        AdHolder.temperatureListener.onSettingChanged();
        AdHolder.dateTimeListener.onTimeFormatChanged();
        AdHolder.dateTimeListener.onSettingChanged();
        AdHolder.windSpeedListener.onSettingChanged();
        AdHolder.BackgroundUpdater.onBackgroundChanged();
        assertEquals(Arrays.asList("unit", "temperature", "timeFormat", "sunTimes", "date", "wind", "background"), calls);

        AdHolder.settingsRegistry.unregister(screen);
        UnitListenerManager.unregister(screen);
        calls.clear();
        AdHolder.WeatherUpdater.onUnitChanged();
        AdHolder.TimeFormatUpdater.onTimeFormatChanged();
        assertEquals(0, calls.size());
    }
}
