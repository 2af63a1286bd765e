/*
 * Renders a two-row home-screen weather widget for one saved address at a time. updateAppWidget
 * resolves which address the widget shows from its stored position. LoadTask4x2 then reads the
 * cached weather for that address's location key off the main thread and passes it to
 * bindWeatherViews on the main thread. bindWeatherViews fills the RemoteViews, wires the
 * navigation, refresh and settings taps, and pushes the result through AppWidgetManager. When no
 * address resolves, buildEmptyViews pushes a placeholder instead. Inherited state (pager,
 * timeFormat, temperatureUnit, addressCount) and the static WidgetPrefs lookups decide what is
 * shown and whether a background refresh starts.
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

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_4x2 extends BaseWidgetProvider {

    /**
     * Holds the most recently started load task. Each update assigns a new task without cancelling
     * the previous one, so loads for different widget ids can overlap.
     */
    private LoadTask4x2 loadTask = null;

    @Override
    public Class getWidgetServiceClass() {
        return WidgetProvider_4x2.class;
    }

    /**
     * Chooses the layout by screen height. The full-height test is checked first, then the
     * minimum-height test. Only when neither holds does hasEnoughHeight choose between the _hl
     * variant and the plain layout. bindWeatherViews repeats hasEnoughHeight to decide whether to
     * write the max/min temperatures.
     */
    public int getLayoutId(Context context) {
        if (hasFullHeight(context)) {
            return R.layout.view_widget_4x2_note8;
        } else if (hasMinimumHeight(context)){
            return R.layout.view_widget_4x2_s8;
        } else {
            if (hasEnoughHeight(context)) {
                return R.layout.view_widget_4x2_hl;
            } else {
                return R.layout.view_widget_4x2;
            }
        }
    }

    /**
     * Runs once per widget id. The address lookup happens on the calling thread, but the weather
     * read is deferred to LoadTask4x2. The widget is therefore pushed only after that task
     * finishes, or at once with placeholder views when no address resolves.
     */
    @Override
    public void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The pager is created lazily on the first update and is then reused by later updates and
        // by the load tasks, which read weather through it.
        if (pager == null) {
            pager = new WidgetAddressManager();
        }
        // The stored per-widget position selects which of the saved addresses this widget
        // displays.
        int position = WidgetPrefs.getWidgetPosition(context, appWidgetId);
        Address address = pager.resolveAddress(context, position, appWidgetId);
        // These views are built before the null check, so the height-based layout matters only on
        // the weather path; the empty path uses the fixed layout inside buildEmptyViews.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
        } else {
            // The key built from latitude and longitude identifies both the cached weather entry
            // and the entry checked in WidgetPrefs.loadedKeys when nothing is cached.
            String locationKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            loadTask = new LoadTask4x2(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
            // The string argument reaches loadWeather but is not read there.
            loadTask.execute("");
        }
    }

    /**
     * Background Task to load weather
     */
    private class LoadTask4x2 extends AsyncTask<String, Void, WeatherEntity> {

        /**
         * Captures every argument of one update, so the background result is bound to the same
         * widget and the same views that started the load.
         */
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String locationKey;

        public LoadTask4x2(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a background thread; only the cache lookup happens here and no views are
            // touched.
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread after doInBackground, receiving null when nothing is cached
            // for the key.
            onWeatherLoaded(weatherEntity);
        }

        protected WeatherEntity loadWeather(String... params) {
            // Reads through the outer provider's pager, so updateAppWidget must have created it
            // before the task was executed.
            WeatherEntity weatherEntity =  pager.getWeatherEntity(context, locationKey);
            return weatherEntity;
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey, weatherEntity);
        }
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * Fills every view of the 4x2 layout, then pushes it. Device-clock and device-zone defaults
     * are written first and overwritten when weatherEntity is present. A null entity therefore
     * still shows the local time and date next to dashed weather fields.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey, WeatherEntity weatherEntity) {

        remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        // In 12h mode the AM/PM marker goes into its own view; in 24h mode that view stays
        // cleared.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }

        remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));
        remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
        // An empty icon string gives the default background until a condition icon is known.
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, BackgroundUtils.getBackgroundResource(""));

        // Becomes true only on the no-data path, when a first server load is started; it forces
        // the refresh animation on further down.
        boolean isLoadServer = false;

        if (weatherEntity != null) {

            int offsetMils = 0;
            try {
                // The entity offset is given in hours, e.g. "5.5" gives 5.5 * 3,600,000 =
                // 19,800,000 ms. If parsing throws, the assignment never happens: offsetMils stays
                // 0 and the zone checks below are skipped.
                offsetMils = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);

                // After a successful parse, the value is replaced by the offset the zone has right
                // now. The device zone is used for the current-location address, otherwise the
                // zone the entity names. That offset is the raw offset plus DST savings when
                // daylight time is in effect, e.g. a UTC+1 zone during DST gives 3,600,000 +
                // 3,600,000 = 7,200,000 ms.
                if (address.isCurrentAddress) {
                    int currentOffsetMills = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        currentOffsetMills += TimeZone.getDefault().getDSTSavings();
                    }
                    if (offsetMils != currentOffsetMills) {
                        offsetMils = currentOffsetMills;
                    }
                } else {
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, which
                    // gives an offset of 0 here.
                    TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int currentOffsetMills = timeZone.getRawOffset();
                    if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                        currentOffsetMills += timeZone.getDSTSavings();
                    }

                    if (offsetMils != currentOffsetMills) {
                        offsetMils = currentOffsetMills;
                    }
                }

            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // The date header switches from the device zone set above to the entity's timezone.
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

            if (temperatureUnit.equals("C")) {
                // With unit F the source temperatures are shown unchanged, so they are treated as
                // Fahrenheit. For C the value is rounded to whole degrees, converted, then rounded
                // again.
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                // Max and min come from the first daily entry, so at least one entry is required.
                // They are written only when the same height test that picks the _hl layout
                // passes.
                if (hasEnoughHeight(context)) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                }
            } else {
                remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                if (hasEnoughHeight(context)) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                }
            }

            // Clears any bitmap previously placed on iv_background_widget.
            remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

            //Set chance of rain

            StringBuilder chanceOfRain = new StringBuilder();

            // The text takes the form "(type) NN%", or " NN%" with a leading space when the type
            // is empty. For example, probability "0.5" gives " 50%" and a null probability gives "
            // 0%". An unparsable value also ends as " 0%", because the space is appended before
            // the parse and the catch adds "0".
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
            // Humidity is a 0 to 1 fraction scaled to a percentage and rounded, e.g. 0.63 gives
            // "63%".
            remoteViews.setTextViewText(R.id.tv_widget_humidity, humidity);

            // Refresh when the cached data is at least 30 minutes old
            if ((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                // A network connection is also required; without one, the cached values just bound
                // stay on screen unrefreshed.
                startRefreshService(context, address, null);
            }
        } else {
            // WidgetPrefs.loadedKeys is shared static state. A key missing from it means no server
            // load is recorded for this location, so a first load starts when the network is up.
            // If the key is present or there is no network, isLoadServer is reset and only
            // placeholders are shown.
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
            remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
            remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        }

        // Per-widget action intents for address navigation and manual refresh, built by the base
        // class from the widget id.
        PendingIntent pendingNextIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_NEXT");
        PendingIntent pendingPreviousIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_PREVIOUS");
        PendingIntent pendingRefreshIntent = createActionIntent(context, appWidgetId, "com.weather.today.forecast.channelWIDGET_REFRESH");

        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPreviousIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefreshIntent);
        // The animating refresh view gets a separate intent, so tapping it during a refresh does
        // not fire the refresh action again.
        PendingIntent fake = createActionIntent(context, 11, "fake");
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fake);

        // The navigation arrows are hidden when zero or one address is saved.
        if (addressCount <= 1) {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
        }

        // A pending refresh for this widget swaps the refresh button for its animation.
        if (WidgetPrefs.isPending(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A first server load started above forces the animation on, even when no refresh is
        // recorded as pending.
        if (isLoadServer) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        // Extras are not part of PendingIntent matching, so the widget id is used as the action to
        // make each widget's intent distinct. Otherwise, with request code 0 and
        // FLAG_UPDATE_CURRENT, all widgets would share one PendingIntent and overwrite each
        // other's location extra.
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);

        // Nothing reaches the home screen until this call, so every view change above must come
        // before it.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Placeholder for a widget whose address does not resolve. It always uses the plain 4x2 layout
     * whatever the screen height, shows the local date and time with dashes, and opens settings
     * with the widget id on tap.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);

        remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, " + TimeFormatter.getDatePattern(context)));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
        remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
        remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
        remoteViews.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);
        // hour_type is cleared above, so in 12h mode the AM/PM marker is appended to the hour text
        // instead.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Unlike the bound view, this intent carries the widget id extra rather than an address
        // name, and it omits CLEAR_TASK.
        configIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);
        return remoteViews;
    }
}
