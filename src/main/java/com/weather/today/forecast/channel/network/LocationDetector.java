/*
 * Finds the device location through an IP lookup service that needs an API key. detectLocation
 * reads the stored key. If the key is empty and none has been fetched yet, requestApiKey downloads
 * one, stores it and calls detectLocation again. Otherwise it sends the lookup request. Each
 * request arms a 10-second timeout on a Handler; the timeout cancels the tagged Volley request and
 * reports error -101. Volatile flags shared by the callbacks and the timeouts record whether each
 * request is still outstanding, so a late timeout reports nothing.
 */
package com.weather.today.forecast.channel.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;
import com.weather.today.forecast.channel.BaseApplication;
import com.weather.today.forecast.channel.database.PreferenceHelper;

public class LocationDetector {

	/**
	 * Timeout for both requests: 10000 ms, that is 10 seconds.
	 */
	private static int timeoutMs = 10000;
	private WeatherListener listener;
	private boolean apiKeyRequested = false;
	private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
	private volatile boolean locating = false;
	private volatile boolean keyRequestIdle = true;
	private volatile boolean addressRequestIdle = true;
	/**
	 * Created in the constructor with the no-argument Handler, so it binds to the constructing
	 * thread's Looper, and the timeouts run there.
	 */
	private Handler handler;
	
	public LocationDetector(WeatherListener weatherListener){
		this.listener = weatherListener;
		handler = new Handler();
	}
	
	public boolean isLocating() {
		return locating;
	}
	
	public void detectLocation(final Context context) {
		if(context == null)
			return;

		String apiKey = PreferenceHelper.getApiKeyFindLocation(context);

		// apiKeyRequested is set once and never reset, so the key is fetched at most once per
		// instance; a later call with a still-empty key goes on and sends the lookup with that
		// empty key.
		if(apiKey.isEmpty() && !apiKeyRequested){
			requestApiKey(context);
			return;
		}

		DebugLog.loge("getAddressFromNetwork");

		addressRequestIdle = false;
		locating = true;
		new VolleyRequester().sendRequestWithContext(context, UrlBuilder.buildIpFindUrl(apiKey),
				"GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {

					@Override
					public void onResult(boolean status, Object object) {

						locating = false;
						addressRequestIdle = true;
						handler.removeCallbacks(addressTimeoutTask);
						handler.removeCallbacks(keyTimeoutTask);
						
						// Success needs both a true status and a body containing country_code;
						// anything else is reported as the same -101 failure.
						if(status && String.valueOf(object).contains("country_code")){
							listener.onSuccess(requestType, String.valueOf(object), "");
						}else{
							if (listener != null) {
								listener.onError(requestType, -101, "Detect current location failed.");
							}
						}
					}
				});
		
		// Any pending timeout is cleared before the address timeout is armed, so only the newest
		// request can time out.
		try {
			handler.removeCallbacks(addressTimeoutTask);
			handler.removeCallbacks(keyTimeoutTask);
			handler.postDelayed(addressTimeoutTask, timeoutMs);
		} catch (Exception e) {}
	}
	
	Runnable keyTimeoutTask = new Runnable()
	{		
		@Override
		public void run()
		{
			// Runs only if the key response has not arrived; the response callback sets
			// keyRequestIdle back to true.
			if(!keyRequestIdle){
				DebugLog.loge("Cancel get API key");
				keyRequestIdle = true;
				locating = false;
				BaseApplication.getInstance().getRequestQueue()
						.cancelAll("REQUEST_TAG_GET_KEY");
				if(listener != null)
					listener.onError(requestType, -101, "Detect current location failed.");
			}
		}
	};
	
	Runnable addressTimeoutTask = new Runnable()
	{
		
		@Override
		public void run()
		{
			if(!addressRequestIdle){
				DebugLog.loge("Cancel get location from network");
				addressRequestIdle = true;
				locating = false;
				BaseApplication.getInstance().getRequestQueue()
						.cancelAll("GET_ADDRESS_FROM_NETWORK");
				if(listener != null)
				listener.onError(requestType, -101, "Detect current location failed.");
			}
		}
	};
	
	
	private void requestApiKey(final Context context) {
		
		apiKeyRequested = true;
		keyRequestIdle = false;
		locating = true;
		
		new VolleyRequester().sendRequest(UrlBuilder.buildApiKeyUrl(), "REQUEST_TAG_GET_KEY",
				true, new ResponseCallback() {

					@Override
					public void onResult(boolean status, Object object) {
						
						keyRequestIdle = true;
						handler.removeCallbacks(addressTimeoutTask);
						handler.removeCallbacks(keyTimeoutTask);

						if (status) {
							String string= String.valueOf(object);
							DebugLog.loge("apiKey received");
							
									// An empty body, or text that looks like an error or exception
									// string, is treated as a failed key fetch.
									if (!string.isEmpty()
											&& !string.contains("com.android.volley") && !string.contains("Exception")) {

										String localKey = PreferenceHelper
												.getApiKeyFindLocation(context);

										// The key is written only when it differs from the stored
										// one.
										if ((!string.equals(localKey))) {
											PreferenceHelper.saveApiKeyFindLocation(
													context, string);
										}
										// Re-entering detectLocation is safe here because
										// apiKeyRequested is now true, so it cannot loop back into
										// requestApiKey.
										detectLocation(context);

									}else{
										if (listener != null){
											locating = false;
											listener.onError(requestType, -101, "Detect current location failed.");
										}
					
									}
							} else {
								locating = false;
								if (listener != null)
									listener.onError(requestType, -101, "Detect current location failed.");
									
							}
						}
					});
				try {
					handler.removeCallbacks(addressTimeoutTask);
					handler.removeCallbacks(keyTimeoutTask);
					handler.postDelayed(keyTimeoutTask, timeoutMs);
				} catch (Exception e) {}
	}
}
