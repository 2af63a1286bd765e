/*
 * Reports the radar type whose row the user tapped.
 */
package com.weather.today.forecast.channel.radar.dropmenu;

import com.weather.today.forecast.channel.models.radar.RadarType;

public interface RadarDropMenuListener {
    void onRadarTypeSelected(RadarType radarType);
}
