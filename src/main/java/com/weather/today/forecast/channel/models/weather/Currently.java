package com.weather.today.forecast.channel.models.weather;

import java.io.Serializable;

/**
 * The weather now, read with Gson from the forecast (field names are its JSON keys). Times in epoch
 * seconds, temperatures in °F, wind in mph, pressure in mbar, precipitation in inches per hour;
 * humidity, cloud cover and precipitation probability are fractions 0..1, the probability read as text.
 */
public class Currently implements Serializable {

    private long time;
    private String summary;
    private String icon;
    private double precipIntensity;
    private String precipProbability;
    private String precipType;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }
}
