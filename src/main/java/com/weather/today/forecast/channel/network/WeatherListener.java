/*
 * Listener for request results, told apart by RequestType.
 */
package com.weather.today.forecast.channel.network;

public interface WeatherListener
{
	void onSuccess(RequestType requestType, String result, String message);

	void onError(RequestType requestType, int volleyError, String message);
}
