/*
 * View contract for layouts; adds nothing beyond BaseView.
 */
package com.weather.today.forecast.channel.base;

public interface ViewContract extends BaseView {

}
