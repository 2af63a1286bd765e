/*
 * Serializable search result set: a key string and a list of SearchAddressEntity results.
 */
package com.weather.today.forecast.channel.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {

    public String key = "";
    public List<SearchAddressEntity> results;
}
