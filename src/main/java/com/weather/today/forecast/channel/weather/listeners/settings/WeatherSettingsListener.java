package com.weather.today.forecast.channel.weather.listeners.settings;

/**
 * Registered with AdHolder.settingsRegistry. AdHolder's notifiers call the refresh method that
 * matches the setting just saved; implementers override the ones they show.
 */
public interface WeatherSettingsListener {
    void onSettingsChanged();

    void onTimeFormatChanged();

    default void refreshTemperatureUnits() {
    }

    default void refreshPrecipitationUnit() {
    }

    default void refreshPressureUnit() {
    }

    default void refreshWindUnit() {
    }

    default void refreshSunTimes() {
    }

    default void refreshDateText() {
    }

    default void refreshWeatherIcon() {
    }

    default void updateHourTimeLabel() {
    }

    default void onResumeView() {
    }
}
