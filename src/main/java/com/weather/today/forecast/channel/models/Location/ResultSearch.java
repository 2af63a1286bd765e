package com.weather.today.forecast.channel.models.Location;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A geocoding answer: results is null when the answer holds none.
 */
public class ResultSearch implements Serializable {

    private ArrayList<Address> results;

    public ArrayList<Address> getResults() {
        return results;
    }
}
