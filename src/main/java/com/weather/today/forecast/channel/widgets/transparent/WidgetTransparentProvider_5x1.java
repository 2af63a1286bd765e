/*
 * Renders the one-row 5x1 transparent weather widget with the same flow as the 4x4 provider.
 * updateAppWidget resolves the address through the pager it creates on first use, a
 * WeatherLoadTask loads the WeatherEntity off the main thread, and renderWidget fills the views
 * when it finishes. Only the address, date, summary text and icon, current, high and low
 * temperatures and local time are shown, so no list templates or list binding happen here. Missing
 * data gives dashes and may start a refresh; a missing address gives buildFallbackViews.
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
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.widgets.WidgetAddressManager;
import com.weather.today.forecast.channel.widgets.WidgetPrefs;
import com.weather.today.forecast.channel.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Inherits pager, temperatureUnit, timeFormat and the helper methods from BaseWidgetProvider, and
 * keeps the base daily service class because it does not override it.
 */
public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {
    /**
     * Holds only the latest task; an earlier task is not cancelled and still renders its own
     * widget.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetServiceClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    public int getLayoutId(Context context) {
        // The first height check that holds wins, in the order full, minimum, enough; the plain
        // 5x1 layout is the default and is also used by buildFallbackViews.
        return hasFullHeight(context) ? R.layout.view_widget_transparent_5x1_note8 : hasMinimumHeight(context) ? R.layout.view_widget_transparent_5x1_s8 : hasEnoughHeight(context) ? R.layout.view_widget_transparent_5x1_hl : R.layout.view_widget_transparent_5x1;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on first use and kept, because the load task reads it on a worker thread.
        if (this.pager == null) {
            this.pager = new WidgetAddressManager();
        }
        // The saved position plus the widget id select the address this widget shows.
        int position = WidgetPrefs.getWidgetPosition(context, appWidgetId);
        Address address = this.pager.resolveAddress(context, position, appWidgetId);
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // With no address, no task starts and the fallback views are pushed directly.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildFallbackViews(context, appWidgetId));
            return;
        }
        // The latitude/longitude key drives both the cache lookup in the task and the loaded-keys
        // check in renderWidget.
        String addressKey = WeatherUtils.getLocationKey(Double.valueOf(address.getGeometry().getLocation().getLat()), Double.valueOf(address.getGeometry().getLocation().getLng()));
        this.loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, address, addressKey);
        // The string argument is ignored; renderWidget runs on the main thread after loading.
        this.loadTask.execute(new String[]{""});
    }

    /**
     * Fills rv from weatherEntity, or with dashes when it is null. It then wires the refresh
     * control and the tap to settings and pushes the views.
     */
    private void renderWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv, Address address, String addressKey, WeatherEntity weatherEntity) {
        boolean isRefreshing = false;
        rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // This device-zone header is replaced in both branches below.
        rv.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));
        if (weatherEntity != null) {
            int offsetTime = 0;
            try {
                // Hours as text become milliseconds, so "-3" gives -10,800,000. A parse failure
                // leaves 0 and skips the zone lookup.
                offsetTime = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
                int newOffsetTime;
                // Use the device time zone for the current address, otherwise the location's, including daylight saving
                if (address.isCurrentAddress) {
                    newOffsetTime = TimeZone.getDefault().getRawOffset();
                    // The offset is the raw offset plus DST savings when the current instant is in
                    // daylight time.
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        newOffsetTime += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offsetTime != newOffsetTime) {
                        offsetTime = newOffsetTime;
                    }
                } else {
                    // An unknown zone ID resolves to GMT, giving 0.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    newOffsetTime = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        newOffsetTime += timeZone.getDSTSavings();
                    }
                    if (offsetTime != newOffsetTime) {
                        offsetTime = newOffsetTime;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // The header switches to the location's zone once data is present.
            rv.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weatherEntity.getTimezone()));
            rv.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            rv.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // For "C", values are rounded before and after WeatherUtils.toCelsius. High and low
            // come from the first daily entry, so an empty daily list throws here.
            if (this.temperatureUnit.equals("C")) {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // 12h splits hour:minute and AM/PM across two views; 24h blanks the marker.
            if (this.timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offsetTime, "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(offsetTime, "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offsetTime, "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }
            // Refresh in the background when the data is older than 30 minutes
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000 && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
        } else {
            // A refresh starts only for a never-loaded key with a network; isRefreshing then shows
            // the animated icon regardless of the pending flag.
            if (!WidgetPrefs.loadedKeys.contains(addressKey) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                isRefreshing = true;
            }
            // Without data, the date and time follow the device clock.
            rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            rv.setTextViewText(R.id.tv_summary, "--");
            rv.setTextViewText(R.id.tv_temp, "--");
            rv.setTextViewText(R.id.tv_temp_max, "--");
            rv.setTextViewText(R.id.tv_temp_min, "--");
            rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (this.timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }
        }
        // Set after both branches, so refresh works whether or not data loaded.
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_REFRESH"));
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // Exactly one of the two refresh views is made visible, chosen by the pending flag.
        if (WidgetPrefs.isPending(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Overrides the pending check when this call itself just started a refresh.
        if (isRefreshing) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // The per-widget action keeps intents distinct under Intent equality, so with request code
        // 0 and FLAG_UPDATE_CURRENT one widget's pending intent does not overwrite another's
        // extras.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        rv.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Shown when no address resolves: the "location not found" label, dashes and the device time.
     * Its tap opens settings with the widget id as an extra, and without FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildFallbackViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (this.timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            rv.setTextViewText(R.id.tv_time_type, "");
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        rv.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return rv;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Carries all of renderWidget's arguments, so the result is drawn into the same views for the
     * same widget.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread after doInBackground returns.
            onWeatherLoaded(weatherEntity);
        }

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId, RemoteViews views, Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        protected WeatherEntity loadWeather(String... params) {
            // Reads the outer provider's pager, set before the task starts; a null result is shown
            // as placeholders.
            return WidgetTransparentProvider_5x1.this.pager.getWeatherEntity(this.context, this.location);
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            WidgetTransparentProvider_5x1.this.renderWidget(this.context, this.manager, this.widgetId, this.views, this.address, this.location, weatherEntity);
        }
    }
}
