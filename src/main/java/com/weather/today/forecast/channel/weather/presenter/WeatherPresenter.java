package com.weather.today.forecast.channel.weather.presenter;

import com.weather.today.forecast.channel.network.WeatherListener;

/**
 * Created by BaseWeatherFragment with itself as the listener of the requests it makes.
 */
public class WeatherPresenter {

    private WeatherListener listener;

    public WeatherPresenter(WeatherListener listener) {
        this.listener = listener;
    }
}
