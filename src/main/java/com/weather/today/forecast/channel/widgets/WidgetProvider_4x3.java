/*
 * Renders a three-row weather widget for one saved address, with hourly and daily lists alongside
 * current conditions. updateAppWidget resolves the address for the widget's stored position,
 * LoadTask4x3 reads cached weather off the main thread, and bindWeatherViews fills and pushes the
 * RemoteViews on the main thread. When no address resolves, buildEmptyViews pushes a separate
 * empty layout. Binding also calls bindRemoteViews when data exists and
 * WeatherUtils.notifyWidgetDataChanged in both cases. It attaches click templates to the hourly
 * and daily lists.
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
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.utils.BackgroundUtils;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.widgets.base.BaseWidgetProvider;

import java.util.TimeZone;

public class WidgetProvider_4x3 extends BaseWidgetProvider {

    /**
     * Holds only the last task started; earlier tasks keep running and still bind their own widget
     * when they finish.
     */
    private LoadTask4x3 loadTask = null;

    @Override
    public Class getWidgetServiceClass() {
        return WidgetProvider_4x3.class;
    }

    /**
     * Same height precedence as the 4x2 provider: full height, then minimum height, then the _hl
     * or plain layout by hasEnoughHeight.
     */
    public int getLayoutId(Context context) {
        if (hasFullHeight(context)) {
            return R.layout.view_widget_4x3_note8;
        } else if (hasMinimumHeight(context)){
            return R.layout.view_widget_4x3_s8;
        } else {
            if (hasEnoughHeight(context)) {
                return R.layout.view_widget_4x3_hl;
            } else {
                return R.layout.view_widget_4x3;
            }
        }
    }

    /**
     * The address is resolved synchronously and the weather read is deferred to LoadTask4x3, so
     * the widget is pushed only when that task completes, or immediately with the empty layout.
     */
    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created lazily and reused afterwards; the load task reads weather through this same
        // instance.
        if (pager == null) {
            pager = new WidgetAddressManager();
        }
        int position = WidgetPrefs.getWidgetPosition(context, appWidgetId);
        Address address = pager.resolveAddress(context, position, appWidgetId);
        // Built before the null check and used only on the weather path.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // The latitude/longitude key selects the cached weather entry and the loaded-keys
            // record used when nothing is cached.
            String locationKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            loadTask = new LoadTask4x3(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
            loadTask.execute("");
        }
    }

    /**
     * Background Task to load weather
     */
    private class LoadTask4x3 extends AsyncTask<String, Void, WeatherEntity> {

        /**
         * Per-update snapshot, so the asynchronous result is bound to the widget and views that
         * requested it.
         */
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String locationKey;

        public LoadTask4x3(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Background thread: performs only the cache lookup.
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Main thread; receives null when no cached weather exists for the key.
            onWeatherLoaded(weatherEntity);
        }

        protected WeatherEntity loadWeather(String... params) {
            // Depends on the outer pager having been created by updateAppWidget before execute was
            // called.
            WeatherEntity weatherEntity =  pager.getWeatherEntity(context, locationKey);
            return weatherEntity;
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey, weatherEntity);
        }
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Writes device-clock defaults first and overwrites them when weatherEntity is present. Unlike
     * the 4x2 version, the fallback background is a fixed drawable, and max/min are written
     * without a height check.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey, WeatherEntity weatherEntity) {

        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        boolean isLoadServer = false;

        if (weatherEntity != null) {
            int offsetMils = 0;
            try {
                // Offset hours from the entity are used as parsed, with no zone correction, e.g.
                // "-4" gives -14,400,000 ms. A parse failure leaves 0.
                offsetMils = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // The date header moves from the device zone to the entity's timezone once data
            // exists.
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, weatherEntity.getTimezone()));
            remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(offsetMils, "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime(offsetMils, "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, TimeFormatter.formatTime(offsetMils, "a"));
            }

            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            remoteViews.setImageViewResource(R.id.iv_widget_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

            // Max and min are read from the first daily entry, so at least one entry must exist.
            // For C, each value is rounded, converted, then rounded again; for F the raw values
            // are shown.
            if (temperatureUnit.equals("C")) {
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }

            // Clears any bitmap previously set on iv_background_widget.
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

            //Set chance of rain

            StringBuilder chanceOfRain = new StringBuilder();

            // Produces "(type) NN%" or " NN%" with a leading space. For example, probability "0.5"
            // gives 50 and a null probability gives 0. A value that fails to parse also yields 0
            // from the catch.
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                chanceOfRain.append("(");
                chanceOfRain.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));
                chanceOfRain.append(")");
            }

            try {
                chanceOfRain.append(" ");
                String precipProb = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                chanceOfRain.append(String.valueOf((int) (Float.parseFloat(precipProb) * 100)));
            } catch (NumberFormatException ex) {
                chanceOfRain.append("0");
            }
            chanceOfRain.append("%");

            remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, chanceOfRain.toString());


            //Set humidity
            String humidity = String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%";
            // The humidity fraction is scaled and rounded, e.g. 0.63 gives "63%".
            remoteViews.setTextViewText(R.id.tv_widget_humidity, humidity);

            // Refresh when the cached data is at least 30 minutes old
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                // Needs both staleness and a network connection; otherwise the cached data stays
                // as bound.
                startRefreshService(context, address, null);
            }
            // Only on the data path, bindRemoteViews works on the same views before they are
            // pushed below; the data-changed notice is sent on both paths.
            bindRemoteViews(context, remoteViews, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // A location key missing from the shared static loadedKeys set, with the network up,
            // starts a first server load and turns on the animation. Otherwise isLoadServer is
            // reset.
            isLoadServer = WidgetPrefs.loadedKeys.contains(locationKey) == false;
            if (isLoadServer && UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
            } else {
                isLoadServer = false;
            }
            remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
            remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
            remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundUtils.getBackgroundResource(""));
            // The temperature is cleared to empty text here, while the address and summary show
            // dashes.
            remoteViews.setTextViewText(R.id.tv_widget_temperature, "");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        }

        PendingIntent pendingNextIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_NEXT");
        PendingIntent pendingPreviousIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_PREVIOUS");
        PendingIntent pendingRefreshIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_REFRESH");
        // Actions for the hourly and daily lists, used as templates below.
        PendingIntent pendingHourIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent pendingDailyIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_DAILY_NEXT");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPreviousIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefreshIntent);

        // A collection view takes one template intent, and each row's fill-in intent is merged
        // into it on tap. Every hourly row therefore sends the hourly action and every daily row
        // the daily action.
        remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, pendingHourIntent);
        remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, pendingDailyIntent);

        // The animation view gets its own separate intent, so a tap during a refresh does not
        // start another one.
        PendingIntent fake = createActionIntent(context, 11, "fake");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fake);

        // The navigation arrows appear only when more than one address is saved.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // A pending refresh shows the animation instead of the button.
        if (WidgetPrefs.isPending(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A first server load started above also forces the animation on.
        if (isLoadServer) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        // The widget id as action keeps each widget's PendingIntent distinct, since extras are
        // ignored in matching and request code 0 with FLAG_UPDATE_CURRENT would otherwise share
        // one.
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The whole-widget tap target is ll_widget in this layout.
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, configPendingIntent);

        // The push happens last, so all view settings, including those from bindRemoteViews, must
        // precede it.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Empty state using view_widget_empty rather than the 4x2 layout family. It shows only date,
     * time and a fixed background, and opens settings with the widget id on tap.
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

        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Omits CLEAR_TASK, which the bound view sets, and carries the widget id extra instead of
        // an address name.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, configPendingIntent);
        return remoteViews;
    }
}
