/*
 * Serializable wrapper for the forecast's list of days, one DataDay per day.
 */
package com.weather.today.forecast.channel.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

public class Daily implements Serializable {

    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
