/*
 * Plain holder for a long name, short name and type strings.
 */
package com.weather.today.forecast.channel.models.CurrentLocation;

import java.util.ArrayList;

public class Components {

    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();

}
