package com.weather.today.forecast.channel.weather.listeners.unit;

/**
 * Registered with AdHolder.unitRegistry; AdHolder.WeatherUpdater calls it when the temperature
 * unit changes.
 */
public interface WeatherUnitListener {
    void onUnitChanged();
}
