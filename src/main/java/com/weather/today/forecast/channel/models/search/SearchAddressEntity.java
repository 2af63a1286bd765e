/*
 * Serializable search hit: address and country names with latitude and longitude, defaulting to
 * empty and zero.
 */
package com.weather.today.forecast.channel.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {

    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
