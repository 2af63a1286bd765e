/*
 * Draws a one-row transparent weather widget with current conditions, today's high and low, the
 * local time and the place name. updateAppWidget resolves the widget's address; with no address it
 * pushes the fallback views, otherwise WeatherLoadTask reads the cached weather off the main
 * thread, and renderWeather fills and pushes the views from onPostExecute. renderWeather also
 * starts a refresh when the cached weather is at least 30 minutes old, or is missing, and the
 * network is up. It shows the refresh animation instead of the button while a refresh is pending.
 * Tapping the widget body opens SettingActivity.
 */
package com.weather.today.forecast.channel.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.bisoft.live.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.activities.SettingActivity;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.widgets.WidgetAddressManager;
import com.weather.today.forecast.channel.widgets.WidgetPrefs;
import com.weather.today.forecast.channel.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {
	/**
	 * Replaced on every updateAppWidget call; each task keeps its own widget id and views, so
	 * earlier tasks still render their own widget.
	 */
	private WeatherLoadTask fetchTask = null;

	@Override
	public Class getWidgetServiceClass() {
		return WidgetTransparentProvider_4x1.class;
	}

	public int layoutFor(Context context) {
		// The first height check that passes picks the layout, so reordering these checks changes
		// which layout a screen gets.
		if (hasFullHeight(context)) {
			return R.layout.view_widget_transparent_4x1_note8;
		} else if (hasMinimumHeight(context)) {
			return R.layout.view_widget_transparent_4x1_s8;
		} else if (hasEnoughHeight(context)) {
			return R.layout.view_widget_transparent_4x1_hl;
		}
		return R.layout.view_widget_transparent_4x1;
	}

	@Override
	public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		// Created lazily on the first update and then shared with WeatherLoadTask, which loads
		// weather through it.
		if (pager == null) {
			pager = new WidgetAddressManager();
		}
		// The stored widget position is what resolveAddress uses to choose this widget's address.
		int width = WidgetPrefs.getWidgetPosition(context, appWidgetId);

		Address address = this.pager.resolveAddress(context, width, appWidgetId);
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutFor(context));

		// This header uses the device time zone; renderWeather later sets tv_widget_day from the
		// location's zone.
		views.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));
		if (address == null) {
			// With no address, the views built above are dropped and the fallback layout is pushed
			// instead.
			appWidgetManager.updateAppWidget(appWidgetId, buildFallbackViews(context, appWidgetId));
		} else {
			// This location key is what WeatherLoadTask looks weather up by, and what the
			// missing-data branch checks against loadedKeys.
			String latlng = WeatherUtils.getLocationKey(Double.valueOf(address.getGeometry()
					.getLocation().getLat()), Double.valueOf(address.getGeometry().getLocation().getLng()));

			fetchTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, latlng);
			// loadWeather ignores the argument; the result reaches renderWeather through
			// onPostExecute on the main thread.
			fetchTask.execute("");
		}
	}

	private void renderWeather(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address,
							   String addressKey, WeatherEntity weatherEntity) {
		boolean isLoading = false;
		views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
		int utcOffsetMillis = 0;
		if (weatherEntity != null) {
			try {
				// The parsed offset is kept only if the zone step below throws; otherwise the
				// zone's current offset replaces it.
				utcOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
				int timezoneOffset = 0;

				// The current address follows the device's zone, and a saved address uses the zone
				// id stored with the weather. For example, a raw offset of -18,000,000 ms in
				// daylight time gains 3,600,000 ms of DST savings, giving -14,400,000.
				// TimeZone.getTimeZone falls back to GMT for an unknown id.
				if (address.isCurrentAddress) {
					timezoneOffset = TimeZone.getDefault().getRawOffset();
					if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
						timezoneOffset += TimeZone.getDefault().getDSTSavings();
					}
					if (utcOffsetMillis != timezoneOffset) {
						utcOffsetMillis = timezoneOffset;
					}
				} else {
					TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
					timezoneOffset = timeZone.getRawOffset();
					if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
						timezoneOffset += timeZone.getDSTSavings();
					}
					if (utcOffsetMillis != timezoneOffset) {
						utcOffsetMillis = timezoneOffset;
					}
				}
			} catch (Exception e) {
				// Because both steps share one try, a parse failure leaves the offset at 0 and
				// skips the zone step.
				DebugLog.loge(e);
			}

			views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weatherEntity.getTimezone()));
			views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));

			views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
			// Set Up Temperature
			if (temperatureUnit.equals("C")) {
				// Celsius rounds the stored value, converts it and rounds again, while Fahrenheit
				// only rounds, so stored temperatures are treated as Fahrenheit. Daily entry 0
				// supplies today's high and low.
				views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
				views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
				views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
			} else {
				views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
				views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round((Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
				views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round((Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
			}

			if (timeFormat.equals("12h")) {
				// In 12-hour mode the hh:mm digits and the AM/PM marker go to separate views;
				// 24-hour mode blanks the marker view.
				views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(utcOffsetMillis, "hh:mm"));
				views.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(utcOffsetMillis, "a"));
			} else {
				views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(utcOffsetMillis, "HH:mm"));
				views.setTextViewText(R.id.tv_time_type, "");
			}

			// 30*60*1000 is 1,800,000 ms, so cached weather at least 30 minutes old starts a
			// refresh, but only with a network connection. The stale values stay on screen
			// meanwhile.
			if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30*60*1000) && UtilsLib.isNetworkConnect(context)) {
				startRefreshService(context, address, null);
			}

		} else {
			// Missing weather starts a refresh only if the key is not already in loadedKeys;
			// isLoading then forces the refresh animation on below.
			if (!WidgetPrefs.loadedKeys.contains(addressKey) && UtilsLib.isNetworkConnect(context)) {
				startRefreshService(context, address, null);
				isLoading = true;
			}

			// Without weather, the date and time come from the device clock rather than the
			// location's offset.
			views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
			views.setTextViewText(R.id.tv_summary, "--");
			views.setTextViewText(R.id.tv_temp, "--");
			views.setTextViewText(R.id.tv_temp_max, "--");
			views.setTextViewText(R.id.tv_temp_min, "--");
			views.setImageViewResource(R.id.iv_summary,R.drawable.ic_cloudy_max);
			if (timeFormat.equals("12h")) {
				views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
				views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
			} else {
				views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
				views.setTextViewText(R.id.tv_time_type, "");
			}
		}

		// Refresh button
		views.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(
				context, appWidgetId, "com.weather.today.forecast.channelWIDGET_REFRESH"));
		views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
				createActionIntent(context, 11, "fake"));
		// A pending refresh shows the animation in place of the button; isLoading below does the
		// same even when nothing is pending.
		if (WidgetPrefs.isPending(appWidgetId)) {
			views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.iv_refresh_widget,
					View.VISIBLE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation,
					View.GONE);
		}
		if (isLoading) {
			views.setViewVisibility(R.id.iv_refresh_widget,
					View.GONE);
			views.setViewVisibility(R.id.iv_refresh_widget_animation,
					View.VISIBLE);
		}

		Intent configIntent = new Intent(context, SettingActivity.class);
		// Using the widget id as the action keeps each widget's intent distinct, since
		// PendingIntent matching compares actions but not extras. With request code 0 and
		// FLAG_UPDATE_CURRENT, widgets would otherwise overwrite each other's extras.
		configIntent.setAction(String.valueOf(appWidgetId));
		configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
		// NEW_TASK is needed to start an activity from a non-activity context; together with it,
		// CLEAR_TASK clears any existing task before SettingActivity starts.
		configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Widget background activity
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Used when no address resolves: shows the not-found label, dashes for every reading, and the
	 * date and time from the device clock.
	 */
	public RemoteViews buildFallbackViews(Context context, int appWidgetId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), layoutFor(context));
		views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
		views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

		views.setTextViewText(R.id.tv_summary, "--");
		views.setTextViewText(R.id.tv_temp, "--");
		views.setTextViewText(R.id.tv_temp_max, "--");
		views.setTextViewText(R.id.tv_temp_min, "--");

		views.setImageViewResource(R.id.iv_summary,R.drawable.ic_cloudy_max);
		if (timeFormat.equals("12h")) {
			views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
			views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
		} else {
			views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
			views.setTextViewText(R.id.tv_time_type, "");
		}
		// Clicking the widget opens the settings screen
		Intent intent = new Intent(context, SettingActivity.class);
		intent.setAction(String.valueOf(appWidgetId));
		// Unlike renderWeather, this intent passes the widget id instead of a location name and
		// leaves out CLEAR_TASK.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Widget background activity
		final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

		return views;
	}

	@Override
	public int getRowCount() {
		return 1;
	}

	/**
	 * Carries the widget's views and address across the background load so that renderWeather can
	 * finish them on the main thread.
	 */
	private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {

		private Context context;
		private AppWidgetManager manager;
		private int widgetId;
		private RemoteViews views;
		private Address address;
		private String addressKey;

		public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views
				, Address address, String addressKey) {
			this.context = context;
			this.manager = manager;
			this.widgetId = widgetId;
			this.views = views;
			this.address = address;
			this.addressKey = addressKey;
		}

		@Override
		protected WeatherEntity doInBackground(String... params) {
			return loadWeather(params);
		}

		@Override
		protected void onPostExecute(WeatherEntity weatherEntity) {
			applyWeather(weatherEntity);
		}

		protected WeatherEntity loadWeather(String... params) {
			// Reads the weather stored under the location key; a null result sends renderWeather
			// into its missing-data branch.
			return pager.getWeatherEntity(context, addressKey);
		}

		protected void applyWeather(WeatherEntity weatherEntity) {
			renderWeather(context, manager, widgetId, views, address, addressKey, weatherEntity);
		}
	}
}
