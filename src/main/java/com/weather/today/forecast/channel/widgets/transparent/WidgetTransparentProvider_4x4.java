/*
 * Renders the 4x4 transparent weather widget. updateAppWidget resolves the widget's address
 * through the pager, then a WeatherLoadTask fetches the WeatherEntity off the main thread and
 * passes it to renderWidget when it finishes. renderWidget fills the views with current
 * conditions, the high and low from the first daily entry, the local time and the hourly and daily
 * list bindings, or with dashes when no entity came back; it may also start a background refresh.
 * When no address resolves, buildFallbackViews is pushed instead. The pager must exist before a
 * task runs, and updateAppWidget creates it on first use.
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
 * Layout choice, rendering and the load task are specific to this size; pager, temperatureUnit,
 * timeFormat and the helpers called here are inherited from BaseWidgetProvider.
 */
public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {
    /**
     * Holds only the most recent task; assigning a new one does not cancel an earlier one, so each
     * task still renders the widget it was created for.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetServiceClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    protected Class getDailyServiceClass() {
        return WidgetTransparentDailyService.class;
    }

    public int getLayoutId(Context context) {
        // The height checks run in order (full, minimum, enough) and the first one that holds
        // picks the layout, so a screen matching several checks gets the earliest; the plain 4x4
        // layout is the default. buildFallbackViews makes the same choice.
        return hasFullHeight(context) ? R.layout.view_widget_transparent_4x4_note8 : hasMinimumHeight(context) ? R.layout.view_widget_transparent_4x4_s8 : hasEnoughHeight(context) ? R.layout.view_widget_transparent_4x4_hl : R.layout.view_widget_transparent_4x4;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created once and kept, because the load task later reads this same pager on a worker
        // thread to fetch weather.
        if (this.pager == null) {
            this.pager = new WidgetAddressManager();
        }
        // The stored position together with the widget id selects which saved address this widget
        // shows.
        int position = WidgetPrefs.getWidgetPosition(context, appWidgetId);
        Address address = this.pager.resolveAddress(context, position, appWidgetId);
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // With no address there is nothing to load, so no task starts and the fallback views are
        // pushed at once.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildFallbackViews(context, appWidgetId));
            return;
        }
        // The key built from latitude and longitude serves as the cache lookup in the task and as
        // the loaded-keys check in renderWidget.
        String addressKey = WeatherUtils.getLocationKey(Double.valueOf(address.getGeometry().getLocation().getLat()), Double.valueOf(address.getGeometry().getLocation().getLng()));
        this.loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, rv, address, addressKey);
        // doInBackground runs on a worker thread and ignores the string argument; renderWidget
        // then runs on the main thread through onPostExecute.
        this.loadTask.execute(new String[]{""});
    }

    /**
     * Fills rv with real values when weatherEntity is non-null, or with dashes and device time
     * when it is null. After either branch it wires the refresh control, the list templates and
     * the tap to settings, then pushes the views to the widget manager.
     */
    private void renderWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews rv, Address address, String addressKey, WeatherEntity weatherEntity) {
        boolean isRefreshing = false;
        rv.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // This device-zone header is overwritten in both branches below.
        rv.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));
        if (weatherEntity != null) {
            int offsetTime = 0;
            try {
                // The entity's offset is hours as text, turned into milliseconds: "5.5" gives 5.5
                // × 3,600,000 = 19,800,000. If parsing throws, offsetTime stays 0 and the zone
                // lookup below is skipped.
                offsetTime = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
                int newOffsetTime;
                // Use the device time zone for the current address, otherwise the location's, including daylight saving
                if (address.isCurrentAddress) {
                    newOffsetTime = TimeZone.getDefault().getRawOffset();
                    // Daylight saving is checked at the current instant. For example, a raw offset
                    // of 3,600,000 plus 3,600,000 of summer savings gives 7,200,000.
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        newOffsetTime += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offsetTime != newOffsetTime) {
                        offsetTime = newOffsetTime;
                    }
                } else {
                    // TimeZone.getTimeZone falls back to GMT for an unknown ID, which gives an
                    // offset of 0.
                    TimeZone tz2 = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    newOffsetTime = tz2.getRawOffset();
                    if (tz2.inDaylightTime(Calendar.getInstance().getTime())) {
                        newOffsetTime += tz2.getDSTSavings();
                    }
                    if (offsetTime != newOffsetTime) {
                        offsetTime = newOffsetTime;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // With data present, the header uses the location's zone from the entity.
            rv.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weatherEntity.getTimezone()));
            rv.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            StringBuilder humidityBuilder = new StringBuilder();
            // Humidity arrives as a fraction: 0.63 becomes 63 and then "63%".
            humidityBuilder.append(String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0d)));
            humidityBuilder.append("%");
            rv.setTextViewText(R.id.tv_humidity, humidityBuilder.toString());
            rv.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            rv.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // The moon icon and the high and low all read the first daily entry; an empty daily
            // list or a non-numeric moon phase throws here.
            rv.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            // For "C", each value is rounded before and after WeatherUtils.toCelsius; any other
            // unit shows the rounded raw value.
            if (this.temperatureUnit.equals("C")) {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // 12h puts hour:minute and the AM/PM marker in separate views; 24h clears the marker
            // view. Both use the offset computed above.
            if (this.timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offsetTime, "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(offsetTime, "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offsetTime, "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }
            StringBuilder preType = new StringBuilder();
            // The bracketed precipitation name is added only when WeatherUtils reports a type.
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                preType.append("(");
                preType.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));
                preType.append(")");
            }
            try {
                preType.append(" ");
                // Probability is a fraction string, so "0.25" gives 25 because the int cast
                // truncates; null counts as "0". The space is appended before parsing, so a bad
                // number still yields " 0%".
                preType.append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100.0f));
            } catch (NumberFormatException e2) {
                preType.append("0");
            }
            preType.append("%");
            rv.setTextViewText(R.id.tv_rain_probability, preType.toString());
            rv.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
            // Refresh in the background when the data is older than 30 minutes
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000 && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }
            // These two calls run only when data is present, so the lists are not rebound in the
            // placeholder branch.
            bindRemoteViews(context, rv, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // A refresh starts only for a key that was never loaded and only with a network;
            // isRefreshing then forces the animated icon below even if the widget is not yet
            // marked pending.
            if (!WidgetPrefs.loadedKeys.contains(addressKey) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                isRefreshing = true;
            }
            // Without data, the date and time come from the device clock rather than a location
            // zone.
            rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            rv.setTextViewText(R.id.tv_summary, "--");
            rv.setTextViewText(R.id.tv_temp, "--");
            rv.setTextViewText(R.id.tv_temp_max, "--");
            rv.setTextViewText(R.id.tv_temp_min, "--");
            rv.setTextViewText(R.id.tv_wind, "--");
            rv.setTextViewText(R.id.tv_rain_probability, "--");
            rv.setTextViewText(R.id.tv_humidity, "--");
            rv.setTextViewText(R.id.tv_uv_index, "--");
            rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (this.timeFormat.equals("12h")) {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                rv.setTextViewText(R.id.tv_time_type, "");
            }
        }
        // Wiring happens after both branches, so the refresh control and the lists respond whether
        // or not data loaded.
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_REFRESH"));
        // Templates let each item in the hourly and daily lists fill in its own extras when
        // tapped.
        rv.setPendingIntentTemplate(R.id.widget_hourly_list, createActionIntent(context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_HOURLY_NEXT"));
        rv.setPendingIntentTemplate(R.id.widget_daily_list, createActionIntent(context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_DAILY_NEXT"));
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // Only one of the two refresh views is visible; the pending flag shows the animated one.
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
        // Using the widget id as the action keeps each widget's intent distinct under Intent
        // equality. With request code 0 and FLAG_UPDATE_CURRENT, this stops one widget's pending
        // intent from replacing another's extras.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        rv.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Used when no address resolves: shows the "location not found" label, dashes and the device
     * date and time. Its tap opens settings with the widget id as an extra instead of an address,
     * and without FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildFallbackViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
        rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setTextViewText(R.id.tv_wind, "--");
        rv.setTextViewText(R.id.tv_rain_probability, "--");
        rv.setTextViewText(R.id.tv_humidity, "--");
        rv.setTextViewText(R.id.tv_uv_index, "--");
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
        return 4;
    }

    /**
     * Keeps every argument renderWidget needs, so the loaded result is drawn into the same views
     * for the same widget.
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
            // AsyncTask calls this on the main thread, where the RemoteViews are pushed.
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
            // Uses the outer provider's pager, which updateAppWidget creates before starting the
            // task. The result may be null, which renderWidget shows as placeholders.
            return WidgetTransparentProvider_4x4.this.pager.getWeatherEntity(this.context, this.location);
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            WidgetTransparentProvider_4x4.this.renderWidget(this.context, this.manager, this.widgetId, this.views, this.address, this.location, weatherEntity);
        }
    }
}
