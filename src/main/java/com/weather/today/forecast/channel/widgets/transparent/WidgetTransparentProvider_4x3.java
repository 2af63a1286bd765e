/*
 * Renders the transparent 4x3 home-screen weather widget for one widget id. updateAppWidget picks
 * a layout by screen height and resolves the widget's saved address. With no address it pushes a
 * placeholder at once; otherwise it starts a WeatherLoadTask, which reads weather through the
 * address manager off the main thread and then calls bindWeatherViews. bindWeatherViews fills in
 * the text, icons, local time and click intents, then pushes the views. The pager, temperatureUnit
 * and timeFormat fields it reads are not declared here, so they come from the base provider.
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

public class WidgetTransparentProvider_4x3 extends BaseWidgetProvider {
    /**
     * Replaced on every update that has an address, so it refers only to the most recently started
     * load.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetServiceClass() {
        return WidgetTransparentProvider_4x3.class;
    }

    @Override
    protected Class getDailyServiceClass() {
        return WidgetTransparentDailyService.class;
    }

    public int getLayoutId(Context context) {
        // The checks run in a fixed order and the first match wins: if both hasFullHeight and
        // hasMinimumHeight are true, the note8 layout is used. The plain 4x3 layout is used only
        // when all three checks are false.
        return hasFullHeight(context)
                ? R.layout.view_widget_transparent_4x3_note8
                : hasMinimumHeight(context)
                ? R.layout.view_widget_transparent_4x3_s8
                : hasEnoughHeight(context)
                ? R.layout.view_widget_transparent_4x3_hl : R.layout.view_widget_transparent_4x3;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on first use because the load task also reads pager from its background thread.
        if (pager == null) {
            pager = new WidgetAddressManager();
        }
        int position = WidgetPrefs.getWidgetPosition(context, appWidgetId);
        Address address = pager.resolveAddress(context, position, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // This sets a device-time-zone header first; bindWeatherViews overwrites it with the
        // weather's own time zone once data arrives.
        String day = formatDateHeader(context, TimeZone.getDefault().getID());
        views.setTextViewText(R.id.tv_widget_day, day);
        if (address == null) {
            // The placeholder is built on a fresh RemoteViews, so the day text set on views above
            // is not shown in this branch.
            RemoteViews placeholderView = buildPlaceholderViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, placeholderView);
        } else {
            // The key built from latitude and longitude is used for the cache lookup and to check
            // WidgetPrefs.loadedKeys when no data comes back.
            String locationKey = WeatherUtils.getLocationKey(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, locationKey);
            loadTask.execute(new String[]{""});
        }
    }

    /**
     * Holds everything the binding step needs, so the same RemoteViews created in updateAppWidget
     * is filled in and pushed after the load.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String location;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int widgetId,
                               RemoteViews views,
                               Address address, String location) {
            this.context = context;
            this.manager = manager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.location = location;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a background thread. A null result is valid and leads bindWeatherViews into
            // its "--" branch.
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // Runs on the main thread after doInBackground returns, so all RemoteViews work and
            // the widget push happen there.
            showWeather(result);
        }

        protected WeatherEntity fetchWeather(String... strings) {
            return pager.getWeatherEntity(context, location);
        }

        protected void showWeather(WeatherEntity mWeatherEntity) {
            bindWeatherViews(context, manager, widgetId, views, address, location, mWeatherEntity);
        }
    }

    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                  RemoteViews views, Address address,
                                  String locationKey, WeatherEntity mWeatherEntity) {
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        boolean requestWeather = false;
        if (mWeatherEntity != null) {
            int offset = 0;
            try {
                // Converts the entity's offset in hours to milliseconds: "5.5" gives 5.5 ×
                // 3,600,000 = 19,800,000. The branches below then replace this value with one
                // taken from a time zone.
                offset = (int) (Float.parseFloat(mWeatherEntity.getOffset()) * 60 * 60 * 1000);
                // For the device's current address, the device zone is used. For example, a raw
                // offset of 3,600,000 during daylight time with 3,600,000 of DST savings gives
                // 7,200,000.
                if (address.isCurrentAddress) {
                    int systemOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        systemOffset = systemOffset + TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != systemOffset) {
                        offset = systemOffset;
                    }
                } else {
                    // Other addresses use the entity's time zone id. Java's TimeZone.getTimeZone
                    // returns GMT for an id it does not recognise, which gives an offset of 0.
                    TimeZone timeZone = TimeZone.getTimeZone(mWeatherEntity.getTimezone());
                    int timeZoneOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        timeZoneOffset = timeZoneOffset + timeZone.getDSTSavings();
                    }
                    if (offset != timeZoneOffset) {
                        offset = timeZoneOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            String day = formatDateHeader(context, mWeatherEntity.getTimezone());
            views.setTextViewText(R.id.tv_widget_day, day);

            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(mWeatherEntity.getCurrently().getSummary(), context));
            // Humidity is a fraction: 0.634 × 100 = 63.4, which rounds to 63 and shows as "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(mWeatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, mWeatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(mWeatherEntity.getCurrently().getSummary(), mWeatherEntity.getCurrently().getIcon()));
            // Entry 0 of the daily data is taken as today and also supplies the max and min
            // temperatures below.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(mWeatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // The temperature is rounded to a whole number before toCelsius and rounded again
            // after it. In the other branch the source value is only rounded.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(mWeatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(mWeatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(mWeatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // The 12-hour format puts the AM/PM marker in its own view. The 24-hour format clears
            // that view so no stale marker remains.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(offset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            StringBuilder builder = new StringBuilder();
            // The rain text is built as "(type) NN%". A probability of "0.5" gives "(<type name>)
            // 50%". A null probability counts as "0", and an unparseable one appends "0" after the
            // space already added, so both show " 0%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, mWeatherEntity.getCurrently().getPrecipType())) {
                builder.append("(");
                builder.append(WeatherUtils.getPrecipTypeName(context, mWeatherEntity.getCurrently().getPrecipType()));
                builder.append(")");
            }
            try {
                builder.append(" ");
                builder.append((int) (Float.parseFloat(mWeatherEntity.getCurrently().getPrecipProbability() == null ? "0" : mWeatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                builder.append("0");
            }
            builder.append("%");
            views.setTextViewText(R.id.tv_rain_probability, builder.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, mWeatherEntity.getCurrently().getWindSpeed()));

            // Data 30 minutes (1,800,000 ms) old or older triggers a refresh when a network is
            // available, but the older data is still shown now.
            long dur = System.currentTimeMillis() - mWeatherEntity.getUpdatedTime();
            if (dur >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            }

            // These calls run before the widget push at the end of this method.
            bindRemoteViews(context, views, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // With no data, a refresh starts only when this location key has not been loaded
            // before and a network is available. requestWeather then forces the spinner to show
            // below.
            if (!WidgetPrefs.loadedKeys.contains(locationKey)) { // not loaded
                if (UtilsLib.isNetworkConnect(context)) {
                    requestWeather = true;
                    startRefreshService(context, address, null);
                }
            }
            // The fallback uses device time with no offset, because no time zone is known without
            // weather data.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        views.setOnClickPendingIntent(R.id.iv_refresh_widget,
                createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_REFRESH"));

        // Both list templates use this widget's id, so clicks on list items are routed with the
        // right id.
        PendingIntent hourlyIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent dailyIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_DAILY_NEXT");

        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);

        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // The pending state decides which refresh icon shows. The requestWeather check that
        // follows can still switch to the animation when a refresh has just started, even if the
        // widget is not pending.
        if (WidgetPrefs.isPending(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (requestWeather) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intentClick = new Intent(context, SettingActivity.class);
        // With request code 0 shared across widgets, setting the action to the widget id keeps
        // each widget's PendingIntent separate. FLAG_UPDATE_CURRENT then refreshes its extras on
        // each update.
        intentClick.setAction(String.valueOf(appWidgetId));
        intentClick.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intentClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingClick = PendingIntent.getActivity(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingClick);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * Builds a "location not found" widget with "--" values and device-time clock text. Its click
     * sends the widget id rather than an address name to SettingActivity.
     */
    public RemoteViews buildPlaceholderViews(Context context, int appWidgetId) {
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

        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            rv.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intentClick = new Intent(context, SettingActivity.class);
        intentClick.setAction(String.valueOf(appWidgetId));
        // The widget id is passed as an extra here because there is no address to pass.
        intentClick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentClick.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingClick = PendingIntent.getActivity(context, 0, intentClick, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pendingClick);

        return rv;
    }

    @Override
    public int getRowCount() {
        // Number of rows this provider reports to the base provider.
        return 3;
    }
}
