/*
 * Callback giving a success flag and a result object.
 */
package com.weather.today.forecast.channel.network;

public interface ResponseCallback {
	public void onResult(boolean status, Object object);
}
