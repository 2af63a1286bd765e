package com.weather.today.forecast.channel.models.weather;

/**
 * One hour of the forecast: the fields of Currently, in its units, and the ozone.
 */
public class DataHour extends Currently {

    private double ozone;

    public double getOzone() {
        return ozone;
    }
}
