/*
 * Receives the radar type a user has chosen from the picker.
 */
package com.weather.today.forecast.channel.radar;

import com.weather.today.forecast.channel.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
