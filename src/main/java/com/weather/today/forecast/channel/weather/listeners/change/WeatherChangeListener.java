/*
 * Listener type held by AdHolder.changeRegistry, reached through onLocationChanged, which takes no
 * arguments.
 */
package com.weather.today.forecast.channel.weather.listeners.change;

public interface WeatherChangeListener {
    void onLocationChanged();
}
