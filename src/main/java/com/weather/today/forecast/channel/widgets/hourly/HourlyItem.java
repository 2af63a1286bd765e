package com.weather.today.forecast.channel.widgets.hourly;

/**
 * One row of a widget list: an hour (temperature in tempMax) or a day (tempMax and tempMin).
 * Temperatures are Fahrenheit and time is in milliseconds.
 */
public class HourlyItem {
    public String icon;
    public long time;
    public double temperature;
    public double tempMax;
    public double tempMin;
}
