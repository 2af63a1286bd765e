/*
 * Pairs a minimum and maximum temperature as ints, set by the constructor.
 */
package com.weather.today.forecast.channel.models.radar;

public class RadarModel {

    public int minTemperature, maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
