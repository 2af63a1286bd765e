package com.weather.today.forecast.channel.weather.listeners.scroll;

/**
 * Registered with AdHolder.scrollRegistry. Implementers override the callbacks they react to.
 */
public interface WeatherScrollListener {
    default void onScrolled() {
    }

    default void onScrollStarted() {
    }

    default void onScrollStopped() {
    }
}
