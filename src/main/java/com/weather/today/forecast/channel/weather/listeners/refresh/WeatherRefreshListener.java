package com.weather.today.forecast.channel.weather.listeners.refresh;

/**
 * Registered with AdHolder.refreshRegistry. Implementers override the callbacks they react to.
 */
public interface WeatherRefreshListener {
    default void onRefresh() {
    }

    default void onDataRefresh() {
    }
}
