package com.weather.today.forecast.channel.utils;

public class AppConstants {

    /**
     * Date patterns offered in the settings, and matched against the system's format on first run.
     */
    public static final String[] DATE_FORMATS = {"MM/dd/yyyy", "dd/MM/yyyy", "yyyy/MM/dd", "MM-dd-yyyy",
            "dd-MM-yyyy", "yyyy-MM-dd", "dd.MM.yyyy", "MMM dd, yyyy", "dd MMM yyyy"};
}
