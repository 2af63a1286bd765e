/*
 * Holds the radar URL and coordinates given at construction and pushes display units and that URL
 * to the attached RadarView. refresh rebuilds the unit settings first and then sends the URL, so
 * the view receives its settings before the page address.
 */
package com.weather.today.forecast.channel.radar;

import android.content.Context;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.today.forecast.channel.base.BasePresenter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.models.AppSettings;
import com.weather.today.forecast.channel.models.WindSpeed;

public class RadarPresenter extends BasePresenter<RadarView> {

    private double longitude = 0.0;
    private double latitude = 0.0;
    private String url = "";
    private int pageIndex = 0;
    private String temperatureUnit = "";
    private String windSpeedUnit = "";
    private AppSettings attach;
    private Context context;

    /**
     * The coordinates arrive as Double and are unboxed into primitive fields, so passing null for
     * either one throws a NullPointerException.
     */
    RadarPresenter(Context context, String url, Double latitude, Double longitude) {
        super();
        this.context = context;
        this.url = url;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    void refresh() {
        loadSettings();
        sendRadarUrl();
    }

    private void sendRadarUrl() {
        // A null url sends nothing. Any exception raised while delivering it is logged and
        // swallowed, so refresh does not propagate it.
        try{
            if (url != null)
                getView().showRadarUrl(url);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void loadSettings() {
        // Temperature is reduced to the single letter F or C.
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

        // The wind unit comes from the stored preference and falls back to the string form of
        // WindSpeed.Kmh when nothing is saved.
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        attach = new AppSettings(temperatureUnit, windSpeedUnit);
        // Settings are always recomputed but are delivered only when a view is attached.
        if (getView() != null) {
            getView().showSettings(attach);
        }
    }
}
