/*
 * Serializable wrapper for the forecast's list of hours, one DataHour per hour.
 */
package com.weather.today.forecast.channel.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Hourly implements Serializable {

    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
