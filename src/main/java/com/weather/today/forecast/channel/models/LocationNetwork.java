/*
 * Holds the IP lookup's country code, country, city and coordinates; only country_code is public,
 * and the rest are read through getters.
 */
package com.weather.today.forecast.channel.models;

import java.io.Serializable;

/**
 * The IP lookup's answer, fields named as its JSON keys.
 */
public class LocationNetwork implements Serializable {

    public String country_code;
    private String country;
    private String city;
    /**
     * Both coordinates stay 0 unless the answer sets them.
     */
    private double latitude;
    private double longitude;

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
