/*
 * Precipitation units, each carrying its symbol string. getList builds a new list of display
 * labels in declaration order, mm then in, taking each constant's text from AppUtils.getUnitLabel
 * under the given context.
 */
package com.weather.today.forecast.channel.models;

import android.content.Context;


import com.weather.today.forecast.channel.utils.AppUtils;
import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value = "";

    public String getValue() {
        return value;
    }

    Precipitation(String value) {
        this.value = value;
    }

    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation type : Precipitation.values()) {
            list.add(AppUtils.getUnitLabel(context, type));
        }

        return list;
    }
}
