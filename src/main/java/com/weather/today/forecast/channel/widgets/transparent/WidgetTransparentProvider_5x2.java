/*
 * Builds and pushes the home-screen views for a 5x2 transparent weather widget. updateAppWidget
 * resolves the widget's saved address through WidgetAddressManager. With no address it pushes
 * placeholder views at once; otherwise it starts a WeatherLoadTask, which reads the cached
 * WeatherEntity off the main thread and passes it to populateViews on the main thread.
 * populateViews fills the weather, clock, rain and moon fields, starts a background refresh when
 * data is stale or absent and the network is up, wires the refresh and settings taps, and then
 * pushes the views. Both build paths use the layout chosen by getLayoutId.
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

public class WidgetTransparentProvider_5x2 extends BaseWidgetProvider
{
    /**
     * Holds the most recently started load task; each updateAppWidget call replaces it, so it
     * refers only to the last widget id that was updated.
     */
    private WeatherLoadTask weatherTask = null;

    @Override
    public Class getWidgetServiceClass() {
        return WidgetTransparentProvider_5x2.class;
    }

    /**
     * The height checks run in a fixed order: full, then minimum, then enough. The first check
     * that passes picks the layout, and the plain 5x2 layout is used when none passes.
     */
    public int getLayoutId(Context context) {
        if (hasFullHeight(context)) {
            return R.layout.view_widget_transparent_5x2_note8;
        } else if (hasMinimumHeight(context)) {
            return R.layout.view_widget_transparent_5x2_s8;
        } else if (hasEnoughHeight(context)) {
            return R.layout.view_widget_transparent_5x2_hl;
        }
        return R.layout.view_widget_transparent_5x2;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int i) {

        // Created on first use so later updates on this provider reuse the same address manager.
        if (pager == null) pager = new WidgetAddressManager();

        // The position saved for widget id i selects which address this widget shows.
        int position = WidgetPrefs.getWidgetPosition(context, i);
        Address address = pager.resolveAddress(context, position, i);

        // Built before the null check but used only on the load path, because buildNotFoundViews
        // creates its own views.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            // address not found
            appWidgetManager.updateAppWidget(i, buildNotFoundViews(context, i));
        } else {
            // The key is derived from the address coordinates, each parsed as a Double. It is the
            // cache lookup key in loadWeather and the value checked against WidgetPrefs.loadedKeys
            // in populateViews.
            String loadedKey = WeatherUtils.getLocationKey(Double.valueOf(address.getGeometry().getLocation().getLat()),
                    Double.valueOf(address.getGeometry().getLocation().getLng()));
            weatherTask = new WeatherLoadTask(context, appWidgetManager, i, remoteViews, address, loadedKey);
            // loadWeather ignores the parameter array and reads loadedKey from the task. Rendering
            // happens later in onPostExecute, so this method returns before the views are pushed.
            weatherTask.execute(new String[]{""});
        }
    }


    /**
     * Runs on the main thread from onPostExecute. A null weatherEntity means nothing was read for
     * loadedKey, so placeholders are shown and a refresh may be started.
     */
    private void populateViews(Context context, AppWidgetManager appWidgetManager, int i, RemoteViews remoteViews,
                               Address address, String loadedKey, WeatherEntity weatherEntity)
    {
        //display address
        remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // Set first from the device time zone so the header is filled even without data; when an
        // entity exists it is overwritten with the entity's time zone.
        remoteViews.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));
        // Set only when a refresh is started for a location with no data, which forces the
        // animated refresh icon on further below.
        boolean updateFlag = false;
        if (weatherEntity != null) {
            // Age of the cached data in ms, compared against 30 minutes at the end of this branch.
            long updateIntervalMs = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
            int offsetMs = 0;

            // get offset
            try {
                // The offset string is read as hours, e.g. "5.5" gives 5.5 * 3600000 = 19800000
                // ms. If parsing fails, the catch leaves offsetMs at 0 and the zone lookups below
                // are skipped. When parsing succeeds, offsetMs is replaced by a zone-based value,
                // so daylight saving is included.
                float offsetHour = Float.parseFloat(weatherEntity.getOffset());
                offsetMs = (int) (offsetHour * 60 * 60 * 1000);

                if (address.isCurrentAddress) {

                    // get dst time
                    offsetMs = TimeZone.getDefault().getRawOffset();
                    // The DST shift is added only when the current instant is in daylight time,
                    // e.g. a raw offset of +1h becomes +2h in summer.
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offsetMs += TimeZone.getDefault().getDSTSavings();
                    }
                } else {

                    // get dst time
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    // TimeZone.getTimeZone returns GMT for an unknown ID, so an unrecognised zone
                    // name gives a raw offset of 0 rather than an exception.
                    offsetMs = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        offsetMs += timeZone.getDSTSavings();
                    }
                }

            } catch (Exception e) {
                // Any failure, including a null offset string, keeps the offsetMs value already
                // set when the exception occurred.
                DebugLog.loge(e);
            }

            remoteViews.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weatherEntity.getTimezone()));

            // display summary
            remoteViews.setTextViewText(R.id.tv_summary,
                    WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));

            // Humidity is treated as a fraction, e.g. 0.634 * 100 = 63.4 rounds to 63 and is shown
            // as "63%".
            remoteViews.setTextViewText(R.id.tv_humidity,
                    String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity()*100.0)) + "%");
            remoteViews.setTextViewText(R.id.tv_uv_index,
                    WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));

            // display weather icon
            remoteViews.setImageViewResource(R.id.iv_summary, getWeatherIcon(
                    weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));

            //display moon phases
            String moonPhase = weatherEntity.getDaily().getData().get(0).getMoonPhase();
            // The moon phase comes from the first daily entry, which also supplies the max and min
            // temperatures. It is stored as a string and parsed here.
            int resId = WeatherUtils.getMoonPhaseIcon(Double.parseDouble(moonPhase));
            remoteViews.setImageViewResource(R.id.iv_moon_phases, resId);

            // For Celsius, each value is rounded before toCelsius and rounded again afterward,
            // e.g. 71.6 becomes 72 first. For any other unit, the stored value is shown rounded.
            if (temperatureUnit.equals("C"))
            {
                // display temperature
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.
                        toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.
                        toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.
                        toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))))
                );
            }
            else
            {
                // display temperature
                remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().
                        getData().get(0).getTemperatureMax()))));
                remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().
                        getData().get(0).getTemperatureMin()))));
            }
            // display time + time type
            if (timeFormat.equals("12h"))
            {
                // Clock and marker are both formatted with the same offsetMs, so they agree. In
                // 24h mode the marker view is cleared.
                remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offsetMs, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(offsetMs, "a"));
            } else {
                remoteViews.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offsetMs, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }

            StringBuilder rainProbabilityBuilder = new StringBuilder();
            // The precip label is added in parentheses only when the type is not empty, giving
            // text such as "(label) 35%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                rainProbabilityBuilder.append("(").append(WeatherUtils.getPrecipTypeName(context,
                        weatherEntity.getCurrently().getPrecipType())).append(")");
            }

            // read rain probability value
            try {
                // Example: 0.355 becomes (int) 35.5 = 35, so the text reads " 35%", after any
                // precip label in parentheses. A null value is shown as 0, and an unparsable one
                // falls back to "0" after the space.
                rainProbabilityBuilder.append(" ").append((int)(100 * Float.parseFloat(weatherEntity.getCurrently().
                        getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability())));
            } catch (NumberFormatException ex) {
                // fall back to 0 when the value cannot be parsed
                rainProbabilityBuilder.append("0");
            }
            // The percent sign is added on both the parsed path and the fallback path.
            rainProbabilityBuilder.append("%");

            // set rain probability to view
            remoteViews.setTextViewText(R.id.tv_rain_probability, rainProbabilityBuilder.toString());

            remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().
                            getWindSpeed())
            );

            // 1800000 ms is 30 minutes. Stale data is refreshed only with a network connection,
            // and the old values stay on screen in the meantime.
            if (updateIntervalMs >= 1800000) {
                // refresh data older than 30 minutes
                if (UtilsLib.isNetworkConnect(context)) {
                    startRefreshService(context, address, null);
                }
            }
        } else {
            // A refresh for missing data starts only when loadedKey is not in
            // WidgetPrefs.loadedKeys and the network is up.
            if (!WidgetPrefs.loadedKeys.contains(loadedKey)) {
                //Update if need
                if (UtilsLib.isNetworkConnect(context)) {
                    updateFlag = true;
                    startRefreshService(context, address, null);
                }
            }
            // Without an entity there is no location time zone, so the header and clock use the
            // device clock.
            remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

            // The same placeholders as buildNotFoundViews, so a location with no data looks like
            // one that was not found, except for its address name.
            remoteViews.setTextViewText(R.id.tv_summary, "--");
            remoteViews.setTextViewText(R.id.tv_temp, "--");
            remoteViews.setTextViewText(R.id.tv_temp_max, "--");
            remoteViews.setTextViewText(R.id.tv_temp_min, "--");
            remoteViews.setTextViewText(R.id.tv_wind, "--");
            remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
            remoteViews.setTextViewText(R.id.tv_humidity, "--");
            remoteViews.setTextViewText(R.id.tv_uv_index, "--");
            remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

            if (timeFormat.equals("12h"))
            {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            else
            {
                remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_time_type, "");
            }
        }

        //Display update button
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget,
                createActionIntent(context, i, "com.weather.today.forecast.channelWIDGET_REFRESH"));
        // The animated icon's intent is built with 11 and "fake" in place of the widget id and
        // refresh action.
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation,
                createActionIntent(context, 11, "fake"));

        // While a refresh for this widget is pending, the static refresh icon is hidden and the
        // animated one is shown.
        if (WidgetPrefs.isPending(i)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied after the pending check, so a refresh started in this call shows the animation
        // whatever the pending flag says.
        if (updateFlag) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        // Open Setting Screen
        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct under
        // Intent.filterEquals, so with request code 0 and FLAG_UPDATE_CURRENT the widgets do not
        // overwrite each other's PendingIntent.
        intent.setAction(String.valueOf(i));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // NEW_TASK combined with CLEAR_TASK clears any existing task before the settings screen
        // starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingSettingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingSettingIntent);

        // On the load path nothing is pushed for this widget id until every field above has been
        // set.
        appWidgetManager.updateAppWidget(i, remoteViews);
    }

    @Override
    public int getRowCount() {
        // Two rows, matching the 5x2 size.
        return 2;
    }

    /**
     * Loads the widget's weather data off the main thread and then fills the views.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        /**
         * The task keeps these values so the result is rendered for the same widget id, views and
         * address it was started with.
         */
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int i;
        private RemoteViews remoteViews;
        private Address address;
        private String loadedKey;

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a worker thread, so only the cache read happens here and no view is touched.
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // AsyncTask calls this on the main thread, where populateViews builds and pushes the
            // views.
            onWeatherLoaded(result);
        }

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int i, RemoteViews remoteViews, Address address, String loadedKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.i = i;
            this.remoteViews = remoteViews;
            this.address = address;
            this.loadedKey = loadedKey;
        }

        protected WeatherEntity loadWeather(String... address) {
            // The varargs argument is not used; the lookup uses the loadedKey given at
            // construction.
            return pager.getWeatherEntity(context, loadedKey);
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            // update data to view
            populateViews(context, appWidgetManager, i, remoteViews, address, loadedKey, weatherEntity);
        }
    }

    /**
     * Builds a full set of placeholder views for a widget whose address cannot be resolved. Its
     * settings intent carries the widget id as "appWidgetId" instead of a location name, and it
     * does not add FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildNotFoundViews(Context context, int i) {
        // Placeholder views shown when no address is found
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setTextViewText(R.id.tv_wind, "--");
        remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
        remoteViews.setTextViewText(R.id.tv_humidity, "--");
        remoteViews.setTextViewText(R.id.tv_uv_index, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // The widget id as the action keeps each widget's PendingIntent separate, as in
        // populateViews.
        intent.setAction(String.valueOf(i));
        intent.putExtra("appWidgetId", i);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingSettingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingSettingIntent);
        return remoteViews;
    }
}
