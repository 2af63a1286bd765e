package com.weather.today.forecast.channel.weather.listeners;

/**
 * The adapters keep a reference of this type; no callback is made through it.
 */
public interface ForecastClickListener {
}
