/*
 * Serializable set of boolean preferences for clock format, Fahrenheit, lock screen and two
 * notification kinds, all off by default.
 */
package com.weather.today.forecast.channel.models;

import java.io.Serializable;

public class Settings implements Serializable {

    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
}
