/*
 * Loads forecast data on two independent channels: requestWeather for the forecast and
 * requestHourlyWeather for a given time. Each channel has its own in-flight flag, its own Volley
 * tag ("GET_WEATHER_DATA" plus its RequestType) and its own 10-second timeout runnable on a lazily
 * created Handler. getWeatherData and getWeatherDataIfStale skip the network while the last server
 * call is recent. Each outcome reaches the WeatherListener. Success needs a body containing
 * "timezone" and "hourly", and every failure is reported as -101.
 */
package com.weather.today.forecast.channel.network;

import android.os.Handler;
import android.util.Log;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.BaseApplication;

public class WeatherDataLoader
{
	private WeatherListener listener;
	/**
	 * The type also forms the Volley tag, so two loaders with the same type share a tag and cancel
	 * each other's requests.
	 */
	private RequestType requestType = RequestType.WEATHER_REQUEST;
	private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
	private Handler timeoutHandler;
	private Handler hourlyTimeoutHandler;
	private boolean requesting = false;
	private boolean requestingHourly = false;
	/**
	 * Captured when a request starts and returned as the onSuccess message for that request.
	 */
	private String cacheKey="";
	
	public WeatherDataLoader(WeatherListener listener)
	{
		this.listener = listener;
	}
	
	public WeatherDataLoader(RequestType requestType, WeatherListener listener)
	{
		this.listener = listener;
		this.requestType = requestType;
	}
	
	public void setCacheKey(String cacheKey) {
		this.cacheKey = cacheKey;
	}
	
	/**
	 * Lets a caller reset the in-flight flag; setting it to false lets requestWeather start again
	 * while an earlier call is still outstanding.
	 */
	public void setRequesting(boolean requesting) {
		this.requesting = requesting;
	}
	
	Runnable timeoutTask = new Runnable()
	{
		
		@Override
		public void run()
		{
			// The response callback clears requesting but leaves this task posted, so the flag is
			// what keeps a late timeout silent.
			if(requesting){
				DebugLog.loge("Cancel get weather data");
				requesting = false;
				BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA"+requestType.toString());
				if(listener != null)
					listener.onError(requestType, -101, "");
			}
		}
	};
	
	Runnable hourlyTimeoutTask = new Runnable()
	{
		
		@Override
		public void run()
		{
			if(requestingHourly){
				DebugLog.loge("Cancel get weather data hourly");
				requestingHourly = false;
				BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA"+hourlyRequestType.toString());
				if(listener != null)
					listener.onError(hourlyRequestType, -101, "");
			}
		}
	};
		
	public void getWeatherData(double latitude, double longitude, long timeCallServer)
	{
		DebugLog.loge("getWeatherData");
		// 900000 ms is 15 minutes. Example: a last call 10 minutes ago gives 600000 < 900000, so
		// the method reports -101 without any network call. A timeCallServer of 0 or less always
		// requests.
		if(timeCallServer > 0 && System.currentTimeMillis()-timeCallServer < 900000L){
						
			Log.d(this.getClass().getSimpleName(), 
					 "\nRETURN WHEN request lower 15 minutes:: " +
					 "\nCurrent Time: "+UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") +
					 "\nUpdated Time: "+UtilsLib.getDateTime(timeCallServer, "HH:mm:ss")
					 );
						
			if(listener != null)
				listener.onError(requestType, -101, "");

			return;
		}
		
		requestWeather(latitude, longitude);
	}
	
	public void getWeatherDataIfStale(double latitude, double longitude, long timeCallServer) {
		// Same check with 1800000 ms, that is 30 minutes.
		if(timeCallServer > 0 && System.currentTimeMillis()-timeCallServer < 1800000L) {
			Log.e(this.getClass().getSimpleName(), 
					"\nRETURN WHEN request lower 30 minutes:: " +
					"\nCurrent Time: "+UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") +
					"\nUpdated Time: "+UtilsLib.getDateTime(timeCallServer, "HH:mm:ss")
					);
			if(listener != null) 
				listener.onError(requestType, -101, "");
			return;
		}
		requestWeather(latitude, longitude);
	}
	
		
	private void requestWeather(double latitude, double longitude) {
		// A call made while a request is in flight is rejected with -101 rather than queued.
		if(requesting){
			if(listener != null)
				listener.onError(requestType, -101, "");
			return;
		}
		requesting = true;
		// Copied so a setCacheKey call during the request cannot change the key sent back with
		// this response.
		final String requestCacheKey = cacheKey;
		new VolleyRequester().sendRequest(UrlBuilder.buildForecastUrl(latitude, longitude), "GET_WEATHER_DATA"+requestType.toString(),
				true, new ResponseCallback() {
					
					@Override
					public void onResult(boolean status, Object object) {
						// The flag is cleared before the listener runs, so the listener can start
						// a new request from inside its callback.
						requesting = false;
						if(status){
							String string=String.valueOf(object);
							if(string!=null && !string.isEmpty() && string.contains("timezone") && string.contains("hourly")){
								if(listener != null)
									listener.onSuccess(requestType, string, requestCacheKey);
									return;
							}
						} 
						
						if(listener != null)
							listener.onError(requestType, -101, "");
					}
				});
		
		// The Handler is created on the first request, on the calling thread's Looper. Removing
		// the old timeout before posting restarts the 10-second window.
		if(timeoutHandler == null)
			timeoutHandler = new Handler();
		timeoutHandler.removeCallbacks(timeoutTask);
		timeoutHandler.postDelayed(timeoutTask, 10000L);
	}
	
	public void requestHourlyWeather(double latitude, double longitude, long time)
	{
		if(requestingHourly){
			if(listener != null)
				listener.onError(hourlyRequestType, -101, "");
			return;
		}
		requestingHourly = true;
		new VolleyRequester().sendRequest(UrlBuilder.buildHistoryUrl(latitude, longitude, time), "GET_WEATHER_DATA"+hourlyRequestType.toString(),
		true, new ResponseCallback() {
						
			@Override
			public void onResult(boolean status, Object object) {
				requestingHourly = false;
				if(status){
					String string=String.valueOf(object);
					if(string!=null && !string.isEmpty() && string.contains("timezone") && string.contains("hourly")){
						if(listener != null)
							listener.onSuccess(hourlyRequestType, string, String.valueOf(time));
							return;
					}
				} 
								
				if(listener != null)
					listener.onError(hourlyRequestType, -101, "");
			}
		});
		
		if(hourlyTimeoutHandler == null)
			hourlyTimeoutHandler = new Handler();
		hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutTask);
		hourlyTimeoutHandler.postDelayed(hourlyTimeoutTask, 10000L);
	}
}
