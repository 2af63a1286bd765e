package com.weather.today.forecast.channel.weather.listeners;

/**
 * Lock-screen on/off, mirrored between the home screen and the drawer. source is "LOCK_HOME" or
 * "LOCK_SETTINGS".
 */
public interface LocationListener {
    void onLockChanged(boolean enabled, String source);
}
