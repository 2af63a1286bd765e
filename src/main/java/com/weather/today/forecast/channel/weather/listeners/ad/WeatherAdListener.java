/*
 * Listener type held by AdHolder.adRegistry; onBannerClosed takes no arguments.
 */
package com.weather.today.forecast.channel.weather.listeners.ad;

public interface WeatherAdListener {
    void onBannerClosed();
}
