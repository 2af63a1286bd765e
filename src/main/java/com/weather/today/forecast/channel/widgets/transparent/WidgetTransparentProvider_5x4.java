/*
 * Builds the RemoteViews for one instance of a 5x4 weather widget. updateAppWidget resolves the
 * widget's saved address and shows fallback placeholder views if none resolves. Otherwise it
 * derives a location key and runs WeatherLoadTask, which loads the cached WeatherEntity on a
 * background thread and hands it to populateViews when it finishes. populateViews fills in current
 * conditions and a clock for the computed UTC offset, or shows placeholders when there is no data.
 * It starts a refresh when data is missing or stale, wires the refresh, list and settings intents,
 * and pushes the result to AppWidgetManager. It depends on inherited state (pager,
 * temperatureUnit, timeFormat).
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

public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {
    /**
     * Each updateAppWidget call replaces this reference, so only the latest task is held; earlier
     * tasks are not cancelled and still call populateViews when they finish.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetServiceClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    protected Class getDailyServiceClass() {
        return WidgetTransparentDailyService.class;
    }

    /**
     * The height checks run in a fixed order and the first true one wins. If hasFullHeight and
     * hasEnoughHeight are both true, the full-height layout is used; the plain layout is used only
     * when all three are false.
     */
    public int getLayoutId(Context context) {
        if (hasFullHeight(context)) {
            return R.layout.view_widget_transparent_5x4_note8;
        } else {
            if (hasMinimumHeight(context)) {
                return R.layout.view_widget_transparent_5x4_s8;
            } else {
                if (hasEnoughHeight(context))
                    return R.layout.view_widget_transparent_5x4_hl;
                else
                    return R.layout.view_widget_transparent_5x4;

            }
        }
    }

    @Override
    public void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // Created on the first update and reused afterwards. WeatherLoadTask also reads it, so it
        // must be set before the task starts.
        if (pager == null) {
            pager = new WidgetAddressManager();
        }

        final int position = WidgetPrefs.getWidgetPosition(context, appWidgetId);

        // When no address resolves, the views built on the next line are discarded and
        // createFallbackViews builds its own.
        final Address address = pager.resolveAddress(context, position, appWidgetId);

        final RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, createFallbackViews(context, appWidgetId));
            return;
        }


        // The same key is the cache lookup in WeatherLoadTask and, in populateViews, the entry
        // checked against WidgetPrefs.loadedKeys.
        String key = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());


        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, address, key);

        // The task runs doInBackground off the main thread and then populateViews through
        // onPostExecute; the "" argument is ignored.
        loadTask.execute("");
    }

    /**
     * Both branches end by setting the click intents and refresh icon state and calling
     * updateAppWidget. Only the branch with data calls bindRemoteViews and
     * notifyWidgetDataChanged.
     */
    private void populateViews(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final RemoteViews views, final Address address, String key, WeatherEntity weatherEntity) {
        //set address name
        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // set date default timezone
        views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));
        // Set only when the no-data branch starts a refresh, and then forces the refresh animation
        // icon further down.
        boolean requestWeatherData = false;
        if (weatherEntity != null) {
            //get timezone offset
            int offset = 0;
            try {
                // Converts the offset from hours to milliseconds, e.g. "5.5" gives 5.5 * 3600000 =
                // 19800000. If parsing throws, offset stays 0 and the clock uses that.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // For the device's current address the device zone supplies the offset; otherwise
                // the entity's named zone does. TimeZone.getTimeZone returns GMT for an ID it does
                // not recognise, which yields 0.
                if (address.isCurrentAddress) {
                    int offsetTz = TimeZone.getDefault().getRawOffset();
                    // Adds daylight saving when the current moment falls in it, e.g. a raw
                    // +3600000 becomes +7200000 with one hour of DST.
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offsetTz = offsetTz + TimeZone.getDefault().getDSTSavings();
                    }
                    // After this, the zone's current offset replaces the parsed one whenever they
                    // differ.
                    if (offset != offsetTz) {
                        offset = offsetTz;
                    }
                } else {
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int offsetTz = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        offsetTz = offsetTz + timeZone.getDSTSavings();
                    }
                    if (offset != offsetTz) {
                        offset = offsetTz;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Replaces the device-zone date set at the start with the date in the location's time
            // zone.
            views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weatherEntity.getTimezone()));
            // set summary

            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(),context));
            // set humidity
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            //set uv index
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            // set summary icon
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // set moon image
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
            // set temperature
            if (temperatureUnit.equals("C")) {
                // Source temperatures are rounded before toCelsius and rounded again after it, so
                // the shown value goes through two roundings.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));

            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // Any setting other than "12h" gives the 24-hour clock with an empty AM/PM field.
            if (!timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offset, "HH:mm"));

                views.setTextViewText(R.id.tv_time_type, "");
            } else {
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offset, "hh:mm"));

                views.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(offset, "a"));
            }
            //set rain probability
            StringBuilder rainResut = new StringBuilder();
            // The precipitation type is shown in parentheses only when it is not empty. With
            // "(Rain)" and a probability of "0.25", the text becomes "(Rain) 25%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                rainResut.append("(").append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType())).append(")");
            }
            try {
                // A null probability counts as "0" and gives " 0%". The fraction times 100 is
                // truncated to int, not rounded.
                rainResut.append(" ").append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                // On a parse failure, "0" is appended without the leading space, e.g. "(Rain)0%".
                rainResut.append("0").toString();
            }
            rainResut.append("%").toString();
            views.setTextViewText(R.id.tv_rain_probability, rainResut.toString());

            // set current wind
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // if cache is at least 30 minutes old, request new data
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address, null);

                }
            }
            // Binding the list views happens only here, so the placeholder branch leaves the list
            // adapters unbound.
            bindRemoteViews(context, views, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // weather data not ready
            if (!WidgetPrefs.loadedKeys.contains(key) && UtilsLib.isNetworkConnect(context)) {
                requestWeatherData = true;
                startRefreshService(context, address, null);
            }
            // Without data, the date and time come from the device clock.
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
            if (!timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

                views.setTextViewText(R.id.tv_time_type, "");
            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));

                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
        }
        // set intents for views
        PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_REFRESH");
        PendingIntent hourlyNextPendingIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent dailyNextPendingIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyNextPendingIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyNextPendingIntent);

        //Fake view.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // A refresh pending for this widget shows the animation view in place of the refresh
        // button.
        if (WidgetPrefs.isPending(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Overrides the pending check when this call has just started a refresh, so the animation
        // shows at once.
        if (requestWeatherData) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        // open settings on widget click
        Intent intent = new Intent(context, SettingActivity.class);
        // Intent equality compares the action but not the extras. Using the widget id as the
        // action keeps each widget's PendingIntent (request code 0, FLAG_UPDATE_CURRENT) from
        // being shared or overwritten by another widget.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK together with CLEAR_TASK clears any existing task before SettingActivity
        // starts.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Shows "location not found" with the same placeholders as the no-data branch. Only the
     * settings click is wired: no refresh, list template or animation intents. It passes the
     * widget id extra instead of the address name, and its flags omit CLEAR_TASK.
     */
    public RemoteViews createFallbackViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        //set address name
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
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
        if (!timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));

            views.setTextViewText(R.id.tv_time_type, "");
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));

            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        // open settings on widget click

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * A non-static inner class so that doInBackground can use the provider's pager. It captures
     * every argument of the update so that onPostExecute can finish it.
     */
    private class WeatherLoadTask extends AsyncTask<String, String, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String key;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String key) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.key = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Runs off the main thread. pager is non-null here because updateAppWidget sets it
            // before creating the task.
            return pager.getWeatherEntity(context, key);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            populateViews(context, appWidgetManager, appWidgetId, views, address, key, weatherEntity);
        }
    }
}
