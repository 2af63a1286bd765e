package com.weather.today.forecast.channel.base;

/**
 * Marker interface for views that can be attached to a presenter.
 */
public interface MvpView {
}
