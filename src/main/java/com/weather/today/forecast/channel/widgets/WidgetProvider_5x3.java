/*
 * Draws the 5x3 home-screen weather widget. For each widget id, updateAppWidget resolves the
 * address through WidgetAddressManager and either shows the empty layout or starts a
 * WeatherLoadTask. That task reads stored weather off the main thread and passes it to
 * bindWeatherViews on the main thread. bindWeatherViews fills one RemoteViews with clock, date,
 * address and conditions, shifts times to the location's current UTC offset, and requests a
 * refresh when data is missing or stale. It then wires the next, previous, refresh, list and
 * open-settings taps and pushes the result to AppWidgetManager.
 */
package com.weather.today.forecast.channel.widgets;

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
import com.weather.today.forecast.channel.utils.BackgroundUtils;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x3 extends BaseWidgetProvider {

    /**
     * Returns this provider class itself, not a separate service class.
     */
    @Override
    public Class getWidgetServiceClass() {
        return WidgetProvider_5x3.class;
    }

    /**
     * Checks run from the tallest case down and the first match wins, so a screen passing several
     * checks gets the taller layout. The plain layout is the fallback.
     */
    public int getLayoutId(Context context) {
        if (hasFullHeight(context)) {
            return R.layout.view_widget_5x3_note8;
        } else if(hasMinimumHeight(context)) {
            return R.layout.view_widget_5x3_s8;
        } else if (hasEnoughHeight(context)) {
            return R.layout.view_widget_5x3_hl;
        } else {
            return R.layout.view_widget_5x3;
        }
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * The last task started; each widget id gets its own task, and none is cancelled.
     */
    private WeatherLoadTask task = null;
    /**
     * A new widget's stored position may be -1, and resolveAddress clamps and saves it before any
     * drawing. The RemoteViews built here is used only on the weather path, because the empty path
     * builds its own layout.
     */
    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        if (pager == null) pager = new WidgetAddressManager();
        int widgetPos = WidgetPrefs.getWidgetPosition(context, appWidgetId);
        Address address = pager.resolveAddress(context, widgetPos, appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // Rebuilt from the same coordinates that resolveAddress saved, so it matches the
            // widget's stored address id.
            String key = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            task = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, address, key);
            // The single empty string is never read, because loadWeather uses only the captured
            // key.
            task.execute(new String[]{""});
        }
    }

    /**
     * Captures every value the drawing step needs, because both steps run after updateAppWidget
     * has returned. Being an inner class, it reads the provider's pager field.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WeatherLoadTask(Context mContext, AppWidgetManager mgr, int id, RemoteViews rv, Address a, String key){
            context = mContext;
            manager = mgr;
            widgetId = id;
            views = rv;
            address = a;
            locationKey = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onWeatherLoaded(result);
        }

        /**
         * Runs on the worker thread. A null result means nothing is stored for the key, and it is
         * passed on unchanged.
         */
        protected WeatherEntity loadWeather(String... params) {
            return pager.getWeatherEntity(context, locationKey);
        }

        /**
         * Runs on the main thread once loading finishes.
         */
        protected void onWeatherLoaded(WeatherEntity entity) {
            bindWeatherViews(context, manager, widgetId, views, address, locationKey, entity);
        }
    }

    /**
     * Views are written in layers. Device clock, device-zone date and address come first so they
     * still stand when entity is null. The weather branch then overwrites them with location
     * values, or the null branch fills placeholders. Both cases then get the click wiring, arrow
     * and spinner visibility and the open-settings intent before the final push.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews,
                                 Address address, String key, WeatherEntity entity) {
        // Shows 24-hour device time by default. The 12h setting replaces it with hh:mm plus the
        // AM/PM marker.
        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }
        remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundUtils.getBackgroundResource(""));

        int moffset = 0;
        boolean refreshing = false;
        if (entity != null) {
            DataDay dataDay = entity.getDaily().getData().get(0);
            try {
                // The offset arrives in hours and is turned into milliseconds, so "5.5" gives 5.5
                // × 3,600,000 = 19,800,000. If it fails to parse, moffset stays 0 and the
                // time-zone step below is skipped.
                moffset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
                // Use the current offset of the device's or the location's time zone, daylight saving included
                if (address.isCurrentAddress) {
                    // Computes raw offset plus DST savings when now falls in daylight time, so
                    // 3,600,000 plus 3,600,000 gives 7,200,000. The result always ends up in
                    // moffset.
                    int temp = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        temp += TimeZone.getDefault().getDSTSavings();
                    }

                    if (moffset != temp) {
                        moffset = temp;
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an unknown id, which makes the offset
                    // 0.
                    TimeZone tz = TimeZone.getTimeZone(entity.getTimezone());
                    int temp = tz.getRawOffset();
                    if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                        temp += tz.getDSTSavings();
                    }
                    if (moffset != temp) {
                        moffset = temp;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, entity.getTimezone()));
            // Humidity is a fraction, so 0.63 becomes 63.0, rounds to 63 and shows as "63%".
            remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(entity.getCurrently().getHumidity() * 100.0)) + "%");
            remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, entity.getCurrently().getUvIndex()));

            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(entity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(entity.getCurrently().getSummary(), entity.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundUtils.getBackgroundResource(entity.getCurrently().getIcon()));

            if (timeFormat.equals("12h")) {
                // Sunrise and sunset are in seconds, hence ×1000. The clock fields are redrawn
                // here with moffset, replacing the device time set at the top.
                remoteViews.setTextViewText(R.id.tv_sunrise, TimeFormatter.formatTime(dataDay.getSunriseTime() * 1000L, moffset, "hh:mm a"));
                remoteViews.setTextViewText(R.id.tv_sunset, TimeFormatter.formatTime(dataDay.getSunsetTime() * 1000L, moffset, "hh:mm a"));
                remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(moffset, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, TimeFormatter.formatTime(moffset, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_sunrise, TimeFormatter.formatTime(dataDay.getSunriseTime() * 1000L, moffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_sunset, TimeFormatter.formatTime(dataDay.getSunsetTime() * 1000L, moffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(moffset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            }

            // The Fahrenheit branch shows the stored value. The Celsius branch converts, rounding
            // each value to a whole number before conversion and again after.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(entity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");

                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(entity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(entity.getDaily().getData().get(0).getTemperatureMin())))));

            } else {
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(entity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");

                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(entity.getDaily().getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(entity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

            //set rain probability
            StringBuilder rainText = new StringBuilder();
            // The precipitation type is added in brackets only when present. The percentage always
            // follows a space, giving text like "(type) 40%" or " 40%".
            if (WeatherUtils.isPrecipTypeEmpty(context, entity.getCurrently().getPrecipType()) == false) {
                rainText.append("(");
                rainText.append(WeatherUtils.getPrecipTypeName(context, entity.getCurrently().getPrecipType()));
                rainText.append(")");
            }
            try{
                rainText.append(" ");
                // The probability is a fraction string, so "0.456" gives 45.6, which the int cast
                // cuts to 45. A null value counts as "0", and text that cannot be parsed appends
                // "0".
                rainText.append((int) (Float.parseFloat(entity.getCurrently().getPrecipProbability() == null ? "0" : entity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainText.append("0");
            }
            rainText.append("%");
            remoteViews.setTextViewText(R.id.tv_rain_probability, rainText.toString());
            //set wind
            remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, entity.getCurrently().getWindSpeed()));
            // Data older than 30 minutes (1,800,000 ms) starts a refresh when the device is
            // online, while the cached values are still drawn now.
            if (System.currentTimeMillis() - entity.getUpdatedTime() >= 1000 * 60 * 30) {
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address, null);
                }
            }
            // Only the weather branch makes these two calls; the placeholder branch does not.
            bindRemoteViews(context, remoteViews, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // A refresh is requested only for a key not in loadedKeys while online. The refreshing
            // flag then forces the spinner further down.
            if (!WidgetPrefs.loadedKeys.contains(key) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                refreshing = true;
            }
            // Overwrites the address shown earlier, so the whole card reads "--" until data
            // arrives.
            remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
            remoteViews.setTextViewText(R.id.tv_humidity, "--");
            remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            remoteViews.setTextViewText(R.id.tv_wind, "--");
            remoteViews.setTextViewText(R.id.tv_rain_probability, "--");

            remoteViews.setTextViewText(R.id.tv_temp_max, "--");
            remoteViews.setTextViewText(R.id.tv_temp_min, "--");
            remoteViews.setTextViewText(R.id.tv_sunrise, "--");
            remoteViews.setTextViewText(R.id.tv_sunset, "--");
            remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundUtils.getBackgroundResource(""));

            remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");

        }

        // Register the click intents
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_NEXT");
        // Each action is bound to this widget id through createActionIntent.
        PendingIntent preIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_PREVIOUS");
        PendingIntent refreshLayoutIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_REFRESH");
        PendingIntent hourlyIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent dailyIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_DAILY_NEXT");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, preIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshLayoutIntent);
        // The list views get templates rather than click intents, and each tapped item's fill-in
        // intent is merged into the template.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyIntent);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);

        // The spinner gets an intent of its own under id 11 rather than this widget's id.
        PendingIntent iv_refresh_widget_animation = createActionIntent(context, 11, "fake");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, iv_refresh_widget_animation);

        // With one address or none there is nothing to page to, so both arrows are hidden.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // The spinner replaces the refresh button while this widget has a pending key.
        if (WidgetPrefs.isPending(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh started above shows the spinner whatever isPending returned.
        if (refreshing) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent iLaunch;
        iLaunch = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's PendingIntent separate. Request
        // code 0 is shared and extras play no part in matching, so FLAG_UPDATE_CURRENT refreshes
        // the extra for this widget only.
        iLaunch.setAction(String.valueOf(appWidgetId));
        iLaunch.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK with CLEAR_TASK opens the settings screen in a fresh task and removes the
        // activities already there.
        iLaunch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openPending = PendingIntent.getActivity(context, 0, iLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, openPending);
        // This full update replaces the widget's previous views, so any field not set in this pass
        // shows its layout default.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Shown when no address is saved: device time and date on a separate layout, where a tap opens
     * settings. Unlike the weather layout, this intent carries the widget id extra and does not
     * clear the task.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.getDatePattern(context)));
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent iLaunch = new Intent(context, SettingActivity.class);
        iLaunch.setAction(String.valueOf(appWidgetId));
        iLaunch.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        iLaunch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        PendingIntent openPending = PendingIntent.getActivity(context, 0, iLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, openPending);
        return remoteViews;
    }
}
