/*
 * Event constants; the single constant signals a weather news status change.
 */
package com.weather.today.forecast.channel.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
