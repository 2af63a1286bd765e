/*
 * Builds the two-row home screen widget that shows the weather for one saved address and keeps it
 * up to date. updateAppWidget finds the widget's address through the lazily created pager, then
 * starts a WeatherLoadTask that loads the weather off the main thread and passes it to
 * populateViews. If no address is found, it pushes placeholder views instead. populateViews fills
 * the RemoteViews from the entity, or with dashes when there is none, may start a refresh, wires
 * the tap targets and pushes the views to AppWidgetManager. Both view builders read the inherited
 * temperatureUnit and timeFormat settings.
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

public class WidgetTransparentProvider_4x2 extends BaseWidgetProvider {

    /**
     * Holds only the most recent task. Each updateAppWidget call replaces it without touching a
     * task that is already running.
     */
    private WeatherLoadTask loadTask = null;

    @Override
    public Class getWidgetServiceClass() {
        // Returns this provider class itself rather than a separate service class.
        return WidgetTransparentProvider_4x2.class;
    }

    /**
     * The inherited height checks are tried in this order and the first match wins, so a device
     * passing hasFullHeight gets that layout even if a later check would also pass. When none
     * match, the plain layout is used.
     */
    public int getLayoutId(Context context) {
        if (hasFullHeight(context)) {
            return R.layout.view_widget_transparent_4x2_note8;
        } else if (hasMinimumHeight(context)) {
            return R.layout.view_widget_transparent_4x2_s8;
        } else if (hasEnoughHeight(context)) {
            return R.layout.view_widget_transparent_4x2_hl;
        }
        return R.layout.view_widget_transparent_4x2;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on the first update and reused by later updates and by the background task.
        if (pager == null) {
            pager = new WidgetAddressManager();
        }

        // The position saved for this widget id selects which stored address the widget shows.
        final int position = WidgetPrefs.getWidgetPosition(context, appWidgetId);
        Address accuAddress = pager.resolveAddress(context, position, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // With no address, no task is started and the placeholder views are pushed straight away.
        if (accuAddress == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildPlaceholderViews(context, appWidgetId));
            return;
        }

        // The key is derived from latitude and longitude. The same key loads the entity in the
        // background and is checked against WidgetPrefs.loadedKeys when no entity comes back.
        final String resolvedLocation = WeatherUtils.getLocationKey(accuAddress.getGeometry().getLocation().getLat(), accuAddress.getGeometry().getLocation().getLng());
        loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, accuAddress,
                resolvedLocation);
        // The string argument is ignored by doInBackground. The views are filled later, in
        // onPostExecute on the main thread.
        loadTask.execute("");
    }

    private void populateViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views
            , Address accuAddress
            , String resolvedLocation
            , WeatherEntity weatherEntity
    ) {
        views.setTextViewText(R.id.tv_address_name, accuAddress.getFormatted_address());
        // The device time zone header fills the field even when there is no entity. With an
        // entity, it is overwritten using the entity's time zone.
        views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));

        boolean requestRefreshWeather = false;
        if (weatherEntity != null) {
            // Clock offset in milliseconds: reported hours times 3,600,000, so "5.5" becomes
            // 19,800,000.
            int offset = 0;
            try {
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
                // The current offset of the device's or the location's time zone wins over the reported one
                if (accuAddress.isCurrentAddress) {
                    int zoneOffset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offset != zoneOffset) {
                        offset = zoneOffset;
                    }
                } else {
                    // For an unknown id, TimeZone.getTimeZone returns GMT, so the offset becomes
                    // 0. A null id throws, which is caught, and the parsed reported offset is
                    // kept.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    // Raw offset plus DST savings while DST is in effect, e.g. 3,600,000 +
                    // 3,600,000 = 7,200,000 for a UTC+1 zone in summer.
                    int zoneOffset = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        zoneOffset += timeZone.getDSTSavings();
                    }
                    if (offset != zoneOffset) {
                        offset = zoneOffset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weatherEntity.getTimezone()));

            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity is stored as a fraction, so 0.634 rounds to 63 and shows "63%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // Moon phase and the daily high and low below all come from the first daily entry
            // only.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // The stored reading is rounded to whole degrees before toCelsius, and the converted
            // value is rounded again. Otherwise the stored value is shown, rounded.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // Both formats use the zone offset worked out above. The 12-hour form puts the AM/PM
            // marker in its own text view, and the 24-hour form blanks that view.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(offset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // Builds text such as "(type) 35%". Without a precipitation type, it builds " 35%"
            // with a leading space.
            StringBuilder priSB = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                priSB.append("(");
                priSB.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));
                priSB.append(")");
            }

            try {
                priSB.append(" ");
                // A null probability counts as "0" and the cast truncates, e.g. "0.356" gives 35.
                // Unparseable text shows "0" after the space.
                priSB.append((int) (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException nfe) {
                priSB.append("0");
            }

            // Added in every case, including the fallback "0".
            priSB.append("%");
            views.setTextViewText(R.id.tv_rain_probability, priSB.toString());

            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            // 1,800,000 ms is 30 minutes, so data at least that old triggers a refresh while
            // online. The stale data is still shown, and the refresh icon is not switched to its
            // animation by this path.
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, accuAddress, null);
            }
        } else {
            // With no entity, a refresh is requested only once per location key and only while
            // online. That call also flags the icon swap below.
            if (!WidgetPrefs.loadedKeys.contains(resolvedLocation) && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, accuAddress, null);
                requestRefreshWeather = true;
            }
            // Without weather data, the date and clock fall back to the device clock and default
            // zone.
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

        // The refresh icon sends the refresh action with the widget id as request code. The
        // animated icon gets request code 11 and the action "fake".
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_REFRESH"));
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

        // The per-widget pending flag decides which of the two refresh icons shows. The check
        // below can still force the animation.
        if (WidgetPrefs.isPending(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Applied after the pending check so a refresh started in this same call shows the
        // animation even if the widget is not yet marked pending.
        if (requestRefreshWeather) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // All widgets share request code 0, so using the widget id as the action keeps their
        // PendingIntents apart. Intent matching compares actions, so without this,
        // FLAG_UPDATE_CURRENT would overwrite one widget's address extra with another's.
        Intent appIntent = new Intent(context, SettingActivity.class);
        appIntent.setAction(String.valueOf(appWidgetId));

        //put addresss
        appIntent.putExtra("KEY_LOCATION_WIDGET", accuAddress.getFormatted_address());

        // NEW_TASK with CLEAR_TASK clears any existing task before SettingActivity starts. The
        // placeholder intent leaves CLEAR_TASK out.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        // Pushed only after the task finishes, so the widget keeps its previous content while the
        // weather loads.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Always uses the base layout, whatever the device height, with a "location not found" label
     * and dashes. Its tap intent carries the widget id extra instead of an address.
     */
    public RemoteViews buildPlaceholderViews(Context context,
                                             int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);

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

        // Same clock fallback as populateViews uses without data: the device clock and zone, split
        // for 12-hour mode.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent appIntent = new Intent(context, SettingActivity.class);
        appIntent.setAction(String.valueOf(appWidgetId));
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        appIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return views;
    }

    /**
     * The widget takes up two rows.
     */
    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * Carries everything populateViews needs so the result can be applied after the background
     * load. The RemoteViews instance built in updateAppWidget is filled here.
     */
    private class WeatherLoadTask extends AsyncTask<String, Integer, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address accuAddress;
        private String resolvedLocation;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views,
                               Address accuAddress, String resolvedLocation) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.accuAddress = accuAddress;
            this.resolvedLocation = resolvedLocation;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs off the main thread. A null result sends populateViews down the dashed,
            // refresh-requesting path.
            return pager.getWeatherEntity(context, resolvedLocation);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread, where the views are filled and pushed to the widget.
            populateViews(context, appWidgetManager, appWidgetId, views, accuAddress, resolvedLocation, weatherEntity);
        }
    }
}
