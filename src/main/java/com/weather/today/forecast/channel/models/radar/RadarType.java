/*
 * One radar option: title, type string, and int icon values for normal and active states, all set
 * by the constructor.
 */
package com.weather.today.forecast.channel.models.radar;

public class RadarType {

    public String title = "";
    public String type = "";
    public int icon = 0;
    public int iconActive = 0;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
