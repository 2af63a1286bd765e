/*
 * Serializable record of one forecast day that has getters and no setters, so callers only read it
 * once it is built. The times are epoch seconds. Two values that look numeric, the precipitation
 * probability and the moon phase, are kept as text. The others are doubles or longs.
 */
package com.weather.today.forecast.channel.models.weather;

import java.io.Serializable;

/**
 * One day of the forecast, in the units of Currently. Sunrise and sunset in epoch seconds; the
 * moon phase is a fraction 0..1 read as text.
 */
public class DataDay implements Serializable {

    private long time;
    private String summary;
    private String icon;
    private double precipIntensity;
    /**
     * Text, unlike precipIntensity, so a caller must parse it before comparing or computing with
     * it.
     */
    private String precipProbability;
    private String precipType;
    /**
     * With sunsetTime this gives the day length in seconds as their difference; for example,
     * sunrise 21600 and sunset 64800 give 43200, which is 12 hours.
     */
    private long sunriseTime;
    private long sunsetTime;
    private String moonPhase;
    private double temperatureMin;
    private double temperatureMax;
    /**
     * Only the maximum apparent temperature is kept; there is no apparent minimum field.
     */
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    private double ozone;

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

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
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

    public double getOzone() {
        return ozone;
    }
}
