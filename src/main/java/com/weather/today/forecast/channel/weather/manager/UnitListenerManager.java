/*
 * Static entry points to AdHolder.unitRegistry, whose listeners
 * AdHolder.WeatherUpdater.onUnitChanged calls. A duplicate registration is ignored, and removing a
 * listener not held does nothing.
 */
package com.weather.today.forecast.channel.weather.manager;

import com.weather.today.forecast.channel.weather.AdHolder;
import com.weather.today.forecast.channel.weather.listeners.unit.WeatherUnitListener;

/**
 * Joins a unit listener to AdHolder.unitRegistry.
 */
public class UnitListenerManager {

    public static void register(WeatherUnitListener listener) {
        AdHolder.unitRegistry.register(listener);
    }

    public static void unregister(WeatherUnitListener listener) {
        AdHolder.unitRegistry.unregister(listener);
    }
}
