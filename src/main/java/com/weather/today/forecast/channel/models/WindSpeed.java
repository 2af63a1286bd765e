/*
 * Wind speed units, each carrying a value string equal to its constant name. getList builds a new
 * list of display labels in declaration order, Mph, Kmh, Ms, Knot, Fts, taking each constant's
 * text from AppUtils.getUnitLabel.
 */
package com.weather.today.forecast.channel.models;

import android.content.Context;


import com.weather.today.forecast.channel.utils.AppUtils;
import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value = "";

    public String getValue() {
        return value;
    }

    WindSpeed(String value) {
        this.value = value;
    }

    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed type : WindSpeed.values()) {
            list.add(AppUtils.getUnitLabel(context, type));
        }

        return list;
    }
}
