package com.weather.today.forecast.channel.models.weather;

import java.io.Serializable;

/**
 * A forecast as the weather server sends it (read with Gson, so the field names are its JSON
 * keys), plus two fields the app sets before caching it: the address it belongs to and when it
 * was fetched, in milliseconds.
 */
public class WeatherEntity implements Serializable {

    private String timezone;
    /** Hours from UTC, for example "5.5". */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
