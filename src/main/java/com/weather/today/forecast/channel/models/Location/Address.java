/*
 * Serializable saved address with a geometry, formatted text, numeric id, country and city, plus
 * two flags. The daily news dialog reads getGeometry for coordinates, getFormatted_address for the
 * label, and isCurrentAddress to choose the device time zone over the forecast's zone.
 */
package com.weather.today.forecast.channel.models.Location;

import java.io.Serializable;

public class Address implements Serializable {

    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";
    private Geometry geometry;
    private String formatted_address;
    private int id;
    private boolean isAdView = false;

    public Address() {
    }

    /**
     * Sets only the formatted text and the ad flag; geometry stays null, id stays 0, and country
     * and city stay empty.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
