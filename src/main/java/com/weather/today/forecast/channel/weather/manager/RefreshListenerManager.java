/*
 * Static entry points to AdHolder.refreshRegistry. register ignores a listener it already holds
 * and keeps the registration order; unregister of a listener not held changes nothing.
 */
package com.weather.today.forecast.channel.weather.manager;

import com.weather.today.forecast.channel.weather.AdHolder;
import com.weather.today.forecast.channel.weather.listeners.refresh.WeatherRefreshListener;

/**
 * Joins a refresh listener to AdHolder.refreshRegistry.
 */
public class RefreshListenerManager {

    public static void register(WeatherRefreshListener listener) {
        AdHolder.refreshRegistry.register(listener);
    }

    public static void unregister(WeatherRefreshListener listener) {
        AdHolder.refreshRegistry.unregister(listener);
    }
}
