package com.weather.today.forecast.channel.utils;

/**
 * ISO 3166 alpha-2 codes of the countries whose default units are not metric.
 */
public class CountryUnits {

    public static final String[] FAHRENHEIT_COUNTRIES = {"US", "BS", "BZ", "KY", "PW", "LR", "FM", "MH"};

    public static final String[] IMPERIAL_COUNTRIES = {"US", "LR", "MM"};
}
