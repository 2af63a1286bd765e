/*
 * Base view contract; adds nothing beyond MvpView.
 */
package com.weather.today.forecast.channel.base;

public interface BaseView extends MvpView {
}
