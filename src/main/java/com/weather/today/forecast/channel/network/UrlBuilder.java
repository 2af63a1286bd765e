/*
 * Builds the request URLs used by the network layer. Every builder except buildIpFindUrl assembles
 * a plain query text holding version, type, app_id and the upstream request URL with its TOH_KEY
 * placeholder. That text goes through WeatherUtils.encodeParam and is appended as the single param
 * value to the same proxy endpoint. The builders differ only in the type value and in the upstream
 * URL.
 */
package com.weather.today.forecast.channel.network;

import com.utility.DebugLog;
import com.weather.today.forecast.channel.utils.WeatherUtils;

import java.text.DecimalFormat;

public class UrlBuilder
{
	public static String buildIpFindUrl(String apiKey)
	{
		String url = "";
		// This builder is the only one that calls its target directly, with the key passed in,
		// rather than through the proxy.
		url = "https://ipfind.co/me?auth="+apiKey;
		return url;
	}

	public static String buildApiKeyUrl() {	
		String text = "version=1" + "&"
				
				+ "type=" + "1"
				+ "&" 
				+
				"app_id="
				+ "com.weather.today.forecast.channel" + "&" + 
				"request=" + "https://ipfind.co/me?auth=TOH_KEY";
				
		String encodedText = WeatherUtils.encodeParam(text);
		// The log shows the text before encoding.
		DebugLog.logd("URL: " + text);
		String url = "https://api.weatherproxy.example/api.php?param="
				+ encodedText;
		return url.trim();
	}
	
	public static String buildReverseGeocodeUrl(double lat, double lon) {
		String url = "";
		DecimalFormat decimalFormat = new DecimalFormat("#.####");
		String sLat = decimalFormat.format(lat).replaceAll("\\,", ".");
		String sLon = decimalFormat.format(lon).replaceAll("\\,", ".");
		String text = "version=1" + "&"
				
				+ "type=" + "4"
				+ "&" + "app_id="
						+ "com.weather.today.forecast.channel"
				+ "&" + "request=" + "https://maps.googleapis.com/maps/api/geocode/json?"
				
				+ "latlng=" + lat+","+lon + "&" 
				
				+ "key=TOH_KEY";
				
		String encodedText = WeatherUtils.encodeParam(text);
		DebugLog.logd("URL: " + text);
		url = "https://api.weatherproxy.example/api.php?param="
				+ encodedText;
		return url.trim();
	}
	
	public static String buildGeocodeUrl(String place) {
		String url = "";
		String text = "version=1" + "&"
				
				+ "type=" + "4"
				+ "&" + "app_id="
						+ "com.weather.today.forecast.channel"
				+ "&" + "request=" + "https://maps.googleapis.com/maps/api/geocode/json?"
				
				+ "address=" + WeatherUtils.urlEncode(place) + "&" 
				
				+ "key=TOH_KEY";
				
		String encodedText = WeatherUtils.encodeParam(text);
		DebugLog.logd("URL: " + text);
		url = "https://api.weatherproxy.example/api.php?param="
				+ encodedText;
		return url.trim();
	}
	
	public static String buildForecastUrl(double lat, double lon) {
		String url = "";
		DecimalFormat decimalFormat = new DecimalFormat("#.00");
		String sLat = decimalFormat.format(lat).replaceAll("\\,", ".");
		String sLon = decimalFormat.format(lon).replaceAll("\\,", ".");
		String text = "version=1" + "&"
				
				+ "type=" + "2"
				+ "&" +
				"app_id="
						+ "com.weather.today.forecast.channel"
				+ "&" + "request=" + "https://api.forecast.io/forecast/"
				+ "TOH_KEY" + "/"
				+ lat + "," + lon;
		String encodedText = WeatherUtils.encodeParam(text);
		DebugLog.logd("URL: " + text);
		url = "https://api.weatherproxy.example/api.php?param="
				+ encodedText;
		return url.trim();
	}

	public static String buildHistoryUrl(double lat, double lon, long time)
	{

		String text = "version=1" + "&"
				+ "type=" + "5"
				+ "&" 
				+
						"app_id="
						+ "com.weather.today.forecast.channel"
				+ "&"
				+ "request=" + "https://api.forecast.io/forecast/" + "TOH_KEY"
				+ "/"
				+ lat
				+ ","
				+ lon
				+ ","
				+ time;
		String encodedText = WeatherUtils.encodeParam(text);
		DebugLog.logd("URL: " + text);
		String url = "https://api.weatherproxy.example/api.php?param=" + encodedText;
		return url.trim();

	}

}
