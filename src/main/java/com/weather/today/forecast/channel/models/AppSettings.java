package com.weather.today.forecast.channel.models;

/**
 * Unit choices; the constructor replaces both field defaults with its arguments.
 */
public class AppSettings {
    public String temperature = "C"; //Temperature: C or F, temperature C is default value
    public String windSpeed = WindSpeed.Kmh.toString(); //WindSpeed: Kmh is default value

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
