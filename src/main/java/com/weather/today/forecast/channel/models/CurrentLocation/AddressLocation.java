/*
 * Both fields start empty, not null: an empty string and an empty list.
 */
package com.weather.today.forecast.channel.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One result of a reverse-geocoding answer.
 */
public class AddressLocation implements Serializable {

    public String formatted_address = "";
    public ArrayList<Components> address_components = new ArrayList<>();
}
