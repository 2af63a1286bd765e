/*
 * Screen contract for the radar presenter: show a radar URL, show unit settings, and accept radar
 * type choices.
 */
package com.weather.today.forecast.channel.radar;

import com.weather.today.forecast.channel.base.MvpView;
import com.weather.today.forecast.channel.models.AppSettings;

public interface RadarView extends MvpView, RadarTypeListener {
    void showRadarUrl(String url);
    void showSettings(AppSettings appSettings);
}
