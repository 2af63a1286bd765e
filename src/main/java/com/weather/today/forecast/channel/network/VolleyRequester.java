/*
 * Sends GET requests through the application-wide Volley queue and returns the results to
 * callbacks. All four senders decode the raw bytes as UTF-8, turn caching off and add the request
 * under a tag. When showDialog is true, they first cancel queued requests with the same tag, so
 * only the newest request per tag stays active. They differ in what they report. sendRequest
 * passes a decoded body or the VolleyError to a ResponseCallback. sendRequestWithErrors and
 * sendRequestWithTag map Volley errors to numeric codes for a WeatherListener.
 * sendRequestWithContext passes the undecoded body.
 */
package com.weather.today.forecast.channel.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.utility.DebugLog;
import com.weather.today.forecast.channel.BaseApplication;
import com.weather.today.forecast.channel.utils.WeatherUtils;

public class VolleyRequester {

	/**
	 * On success the callback gets the decoded text, or "" if decoding returns null. On failure it
	 * gets the VolleyError object itself, so callers that String.valueOf it see the exception
	 * text.
	 */
	public void sendRequest(final String url, final String tag,
			final boolean showDialog, final ResponseCallback callback) {
		StringRequest stringRequest = new StringRequest(
				Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						response = WeatherUtils.decodeResponse(response);
						DebugLog.logd("response: " + response);
						if (callback != null)
							callback.onResult(
									true,
									response == null ? "" : response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						if (callback != null)
							callback.onResult(false, e);
					}
					
				}) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {

				String parsed;
				try {
					// The charset is fixed to UTF-8 rather than read from the response headers.
					parsed = new String(response.data, "UTF-8");
					return Response.success(parsed,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception e) {
					return null;
				}
			}
		};
		
		// The timeout is 5000 ms, with zero retries and no backoff multiplier, so a slow server
		// fails after one attempt.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0,
				0.0f));
		stringRequest.setShouldCache(false);
		
		try
		{
			// Cancelling by tag before adding means a repeated call with the same tag replaces the
			// earlier request; Volley does not deliver callbacks for cancelled requests.
			if (showDialog)
				BaseApplication.getInstance().getRequestQueue()
						.cancelAll(tag);
			// If getting the queue or adding the request throws, the exception is dropped and no
			// callback is ever called.
			BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
		}
		catch(Exception e)
		{
		}

	}

	/**
	 * Like sendRequest, but it reports to a WeatherListener. Success passes the decoded text as
	 * is, null included, with an empty message.
	 */
	public void sendRequestWithErrors(final String url,
			final String tag, final boolean showDialog,
			final WeatherListener listener, final RequestType requestType) {
		StringRequest stringRequest = new StringRequest(
				Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						response = WeatherUtils.decodeResponse(response);
						DebugLog.logd("response: "+response);
						if (listener != null) {
							listener.onSuccess(requestType,
									response, "");
							return;
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {

						Log.e("VolleyError", e.toString());
						if (listener != null) {
							// NoConnectionError is a subclass of NetworkError in Volley, so it
							// must be tested before NetworkError to keep its own code. The codes
							// are 408 timeout, 201 no connection, 401 auth failure, 100 server
							// error, 102 other network error, 103 parse error and -101 anything
							// else.
							if (e instanceof TimeoutError) {
								listener.onError(requestType,408,"Network Error");
								
							} else if (e instanceof NoConnectionError) {
								listener.onError(requestType,201, "Network Error");
							} else if (e instanceof AuthFailureError) {
								listener.onError(requestType, 401, "Network Error");
							} else if (e instanceof ServerError) {
								listener.onError(requestType,100, "Network Error");
							} else if (e instanceof NetworkError) {
								listener.onError(requestType,102, "Network Error");
							} else if (e instanceof ParseError) {
								listener.onError(requestType,103, "Network Error");
							} else {
								listener.onError(requestType, -101, "Network Error");
							}
						}
					}
				}) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {

				String parsed;
				try {
					parsed = new String(response.data, "UTF-8");
					return Response.success(parsed,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception e) {
					return null;
				}
			}
		};

		stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0,
				0.0f));
		stringRequest.setShouldCache(false);
		
		try
		{
			if (showDialog)
				BaseApplication.getInstance().getRequestQueue()
						.cancelAll(tag);
			BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
		}
		catch(Exception e)
		{
		}

	}
	
	/**
	 * sendTag is the queue tag used for cancelling and enqueuing. tag is only echoed back as the
	 * onSuccess message, so the caller can tell which request a result belongs to.
	 */
	public void sendRequestWithTag(final String url,
			final String sendTag, final boolean showDialog,
			final WeatherListener listener, final RequestType requestType, final String tag) {
		StringRequest stringRequest = new StringRequest(
				Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {

						// The response is decoded twice, once for the log and once for the
						// listener.
						DebugLog.logd("response: "+WeatherUtils.decodeResponse(response));
						if (listener != null) {
							listener.onSuccess(requestType,
									WeatherUtils.decodeResponse(response), tag);
							return;
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {

						Log.e("VolleyError", e.toString());
						if (listener != null) {
							if (e instanceof TimeoutError) {
								listener.onError(requestType,408,"Network Error");
								
							} else if (e instanceof NoConnectionError) {
								listener.onError(requestType,201, "Network Error");
							} else if (e instanceof AuthFailureError) {
								listener.onError(requestType, 401, "Network Error");
							} else if (e instanceof ServerError) {
								listener.onError(requestType,100, "Network Error");
							} else if (e instanceof NetworkError) {
								listener.onError(requestType,102, "Network Error");
							} else if (e instanceof ParseError) {
								listener.onError(requestType,103, "Network Error");
							} else {
								listener.onError(requestType, -101, "Network Error");
							}
						}
					}
				}) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {

				String parsed;
				try {
					parsed = new String(response.data, "UTF-8");
					return Response.success(parsed,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception e) {
					return null;
				}
			}
		};

		stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0,
				0.0f));
		stringRequest.setShouldCache(false);
		
		try
		{
			if (showDialog)
				BaseApplication.getInstance().getRequestQueue()
						.cancelAll(sendTag);
			BaseApplication.getInstance().addToRequestQueue(stringRequest, sendTag);
		}
		catch(Exception e)
		{
		}

	}


	/**
	 * This sender passes the body through without decoding. It reports a null or empty body as
	 * failure with the text "Server error", and it turns errors into their String.valueOf text.
	 */
	public void sendRequestWithContext(final Context context, final String url, final String tag,
			final boolean showDialog, final ResponseCallback callback) {
		StringRequest stringRequest = new StringRequest(
				Request.Method.GET, url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (response != null && !response.isEmpty()) {
							if (callback != null)
								callback.onResult(true, response);
						} else if (callback != null)
							
							callback.onResult(false, "Server error");

					}
				},  new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						if (callback != null)
							callback.onResult(false, String.valueOf(e));
					}
					
				}) {
			@Override
			protected Response<String> parseNetworkResponse(NetworkResponse response) {

				String parsed;
				try {
					parsed = new String(response.data, "UTF-8");
					return Response.success(parsed,
							HttpHeaderParser.parseCacheHeaders(response));
				} catch (Exception e) {
					return null;
				}
			}
		};
		// No retry policy is set here, so Volley's default policy applies, unlike the 5-second,
		// no-retry policy of the other senders.
		stringRequest.setShouldCache(false);
		
		try
		{
			if (showDialog)
				BaseApplication.getInstance().getRequestQueue()
						.cancelAll(tag);
			BaseApplication.getInstance().addToRequestQueue(stringRequest, tag);
		}
		catch(Exception e)
		{
		}

	}
}
