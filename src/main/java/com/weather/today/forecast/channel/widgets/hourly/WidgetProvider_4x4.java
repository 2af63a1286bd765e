/*
 * Builds the 4x4 home-screen weather widget for one widget id. It resolves the address saved for
 * the widget's position, loads that address's weather off the main thread, and pushes a
 * RemoteViews showing clock, date, conditions, temperatures, rain chance and humidity.
 * updateAppWidget either shows the empty layout when no address resolves or starts a
 * WeatherLoadTask, whose onPostExecute passes the loaded entity, or null, to fillWidgetViews.
 * fillWidgetViews shows data or placeholders, starts a refresh service when data is missing or at
 * least 30 minutes old, and wires the navigation, refresh, list and settings intents. Display
 * options come from the inherited fields timeFormat, temperatureUnit, addressCount and pager, and
 * the load task uses pager as well.
 */
package com.weather.today.forecast.channel.widgets.hourly;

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
import com.weather.today.forecast.channel.widgets.WidgetAddressManager;
import com.weather.today.forecast.channel.widgets.WidgetPrefs;
import com.weather.today.forecast.channel.widgets.base.BaseWidgetProvider;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends BaseWidgetProvider {
    @Override
    public int getRowCount() {
        return 4;
    }
    /**
     * Holds the most recently started load. Each updateAppWidget call replaces it, but earlier
     * tasks still run to completion and push their own result.
     */
    private WeatherLoadTask loadTask = null;
    @Override
    public Class getWidgetServiceClass() {
        return WidgetProvider_4x4.class;
    }

    public int getLayoutId(Context context) {
        // Height checks run in this order, so a widget passing several gets the first match;
        // otherwise the default 4x4 layout is used.
        int intver = hasFullHeight(context) ? R.layout.view_widget_4x4_note8
                : hasMinimumHeight(context) ? R.layout.view_widget_4x4_s8
                : hasEnoughHeight(context) ? R.layout.view_widget_4x4_hl : R.layout.view_widget_4x4;
        return intver;
    }

    @Override
    public void updateAppWidget(Context context, AppWidgetManager
        appWidgetManager, int appWidgetId) {
        // pager is created lazily here and is later read by WeatherLoadTask.loadWeather on a
        // background thread, so it must exist before the task executes.
        if (pager == null) {
            pager = new WidgetAddressManager();
        }
        // The widget's stored position selects which saved address resolveAddress returns. A null
        // result means there is nothing to show.
        int i = WidgetPrefs.getWidgetPosition(context, appWidgetId);
        Address address = pager.resolveAddress(context, i, appWidgetId);
        RemoteViews builderEmpty = new RemoteViews(context.getPackageName
                (), getLayoutId(context));
        // With no address, the empty layout is pushed at once and no load starts.
        if (address == null) {
            appWidgetManager.updateAppWidget(appWidgetId,
                    buildEmptyViews(context, appWidgetId));
        } else {
            // This key comes from the address coordinates. The cached weather is looked up by it,
            // and the null-data branch checks it against WidgetPrefs.loadedKeys.
            String cur_city = WeatherUtils.getLocationKey(Double.valueOf(address
                    .getGeometry().getLocation().getLat()), Double.valueOf(address
                    .getGeometry().getLocation().getLng()));
            loadTask = new WeatherLoadTask(context, appWidgetManager,
                    appWidgetId, builderEmpty, address, cur_city);
            // loadWeather does not read the string argument. The result reaches fillWidgetViews
            // through onPostExecute on the main thread.
            loadTask.execute(new String[]{""});
        }
    }

    /**
     * Fills builderData for one widget and pushes it. A non-null entity shows the location's time,
     * conditions and readings, while null shows placeholders and may start a first refresh. Both
     * paths then attach click intents, set arrow and refresh-icon visibility, and call
     * updateAppWidget last, so nothing reaches the screen until every view is set.
     */
    private void fillWidgetViews(Context context, AppWidgetManager
            appWidgetManager, int appWidgetId, RemoteViews builderData,
                                 Address address, String cur_city,
                                 WeatherEntity weatherEntity) {

        // The device clock and default time zone are written first as a fallback, and the entity
        // branch overwrites them with the location's time.
        builderData.setTextViewText(R.id.tv_widget_hour, UtilsLib
                .getDateTime(System.currentTimeMillis(), "HH:mm"));
        builderData.setTextViewText(R.id.tv_widget_hour_type, "");
        // Only the exact value "12h" selects the 12-hour form, for example 15:45 shown as "03:45"
        // with "PM" in the suffix view. Any other value keeps 24-hour time with an empty suffix.
        if (timeFormat.equals("12h")) {
            builderData.setTextViewText(R.id.tv_widget_hour, UtilsLib
                    .getDateTime(System.currentTimeMillis(), "hh:mm"));
            builderData.setTextViewText(R.id.tv_widget_hour_type, UtilsLib
                    .getDateTime(System.currentTimeMillis(), "a"));
        }
        builderData.setTextViewText(R.id.tv_widget_date,
                formatDateHeader(context, TimeZone.getDefault().getID()));
        builderData.setTextViewText(R.id.tv_widget_address_name,
                address.getFormatted_address());
        builderData.setImageViewResource(R.id.iv_default_background_widget,
                R.drawable.partly_cloudy_day_widget_bg);

        boolean isCurrent = false;
        if (weatherEntity != null) {
            int offset = 0;
            // getOffset holds hours as text, so "5.5" becomes 5.5 × 3,600,000 = 19,800,000 ms.
            // Unparsable text leaves the offset at 0.
            try {
                offset = (int) (Float.parseFloat(weatherEntity.getOffset
                ()) * 60f * 60f * 1000f);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // From here on, date and time follow the location's timezone and offset rather than
            // the device's.
            builderData.setTextViewText(R.id.tv_widget_date,
                    formatDateHeader(context, weatherEntity.getTimezone()));
            builderData.setTextViewText(R.id.tv_widget_hour, TimeFormatter.formatTime
                    (offset, "HH:mm"));
            builderData.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                builderData.setTextViewText(R.id.tv_widget_hour, TimeFormatter
                        .formatTime(offset, "hh:mm"));
                builderData.setTextViewText(R.id.tv_widget_hour_type, TimeFormatter
                        .formatTime(offset, "a"));
            }
            builderData.setTextViewText(R.id.tv_widget_address_name,
                    address.getFormatted_address());
            builderData.setTextViewText(R.id.tv_widget_summary, WeatherUtils
                    .translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // The icon is chosen from both the summary text and the icon code.
            builderData.setImageViewResource(R.id.iv_widget_summary,
                    getWeatherIcon(weatherEntity.getCurrently().getSummary(),
                            weatherEntity.getCurrently().getIcon()));


            builderData.setImageViewResource(R.id
                    .iv_default_background_widget, BackgroundUtils.getBackgroundResource
                    (weatherEntity.getCurrently().getIcon()));
            // Only "C" converts, rounding the value before toCelsius and again after. Any other
            // unit shows the stored values rounded and labelled "F". Index 0 of the daily list
            // supplies today's max and min, so that list must hold at least one entry here.
            if (temperatureUnit.equals("C")) {
                builderData.setTextViewText(R.id.tv_widget_temperature_max,
                        String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round
                                (weatherEntity.getDaily().getData().get(0)
                                        .getTemperatureMax())))));

                builderData.setTextViewText(R.id.tv_widget_temperature_min,
                        String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round
                                (weatherEntity.getDaily().getData().get(0)
                                        .getTemperatureMin())))));

                builderData.setTextViewText(R.id.tv_widget_temperature,
                        String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round
                                (weatherEntity.getCurrently()
                                        .getTemperature())))));

                builderData.setTextViewText(R.id.tv_widget_temp_unit, "C");
            } else {
                builderData.setTextViewText(R.id.tv_widget_temperature_max,
                        String.valueOf(Math.round(weatherEntity
                                .getDaily().getData().get(0)
                                .getTemperatureMax())));
                builderData.setTextViewText(R.id.tv_widget_temperature_min,
                        String.valueOf(Math.round(weatherEntity
                                .getDaily().getData().get(0)
                                .getTemperatureMin())));
                builderData.setTextViewText(R.id.tv_widget_temperature,
                        String.valueOf(Math.round(weatherEntity
                                .getCurrently().getTemperature())));
                builderData.setTextViewText(R.id.tv_widget_temp_unit, "F");
            }

            // Clears any bitmap previously set on this view.
            builderData.setImageViewBitmap(R.id
                    .iv_background_widget, null);
            StringBuilder mBuilderStr = new StringBuilder();
            // The label is built as an optional "(type name)", then a space, then the probability
            // as a percent. A type with "0.4" gives "(type name) 40%", and a null probability
            // counts as "0", giving " 0%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity
                    .getCurrently().getPrecipType())) {
                mBuilderStr.append("(");
                mBuilderStr.append(WeatherUtils.getPrecipTypeName(context, weatherEntity
                        .getCurrently().getPrecipType()));
                mBuilderStr.append(")");
            }
            try {
                mBuilderStr.append(" ");
                mBuilderStr.append((int) (100 * Float.parseFloat
                        (weatherEntity.getCurrently().getPrecipProbability
                                () == null ? "0" : weatherEntity.getCurrently().getPrecipProbability())));
            } catch (NumberFormatException e) {
                // The space is already appended before parsing, so a bad value yields " 0%".
                mBuilderStr.append("0");
            }
            mBuilderStr.append("%");
            builderData.setTextViewText(R.id.tv_widget_chance_of_rain,
                    mBuilderStr.toString());
            // Humidity is a fraction: 0.65 × 100 rounds to 65, shown as "65%".
            builderData.setTextViewText(R.id.tv_widget_humidity,
                    String.valueOf(Math.round((weatherEntity.getCurrently
                            ().getHumidity()) * 100.0)) + "%");
            // Data older than 30 minutes is refreshed when online
            if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >=
                    30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                // The threshold is 1,800,000 ms. The stale values are still bound and pushed below
                // while the refresh service runs.
                startRefreshService(context, address, null);
            }

            // Only the data branch calls bindRemoteViews for this widget.
            bindRemoteViews(context, builderData, appWidgetId);

            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        } else {
            // Without data, a refresh starts only when cur_city is not in WidgetPrefs.loadedKeys
            // and the network is up. isCurrent then forces the animated refresh icon on.
            if (!WidgetPrefs.loadedKeys.contains(cur_city) &&
                    UtilsLib.isNetworkConnect(context)) {
                startRefreshService(context, address, null);
                isCurrent = true;
            }
            // Placeholders replace the address set above, and the icon and background are looked
            // up with an empty key.
            builderData.setTextViewText(R.id.tv_widget_address_name, "--");
            builderData.setTextViewText(R.id.tv_widget_summary, "--");
            builderData.setImageViewResource(R.id.iv_widget_summary,
                    WeatherUtils.getIconResource(""));
            builderData.setImageViewResource(R.id.iv_default_background_widget,
                    BackgroundUtils.getBackgroundResource(""));
            builderData.setTextViewText(R.id.tv_widget_temperature, "");
            builderData.setTextViewText(R.id.tv_widget_temp_unit, "");
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
        }
        // Register an onClickListener
        PendingIntent pendingIntent_Next = createActionIntent
                (context, appWidgetId, "com.weather.today.forecast.channelWIDGET_NEXT");
        // Each button gets an intent built from this widget's id and its own action string.
        PendingIntent pendingIntent_Pre = createActionIntent
                (context, appWidgetId, "com.weather.today.forecast.channelWIDGET_PREVIOUS");
        PendingIntent pendingIntent_Refresh = createActionIntent
                (context, appWidgetId, "com.weather.today.forecast.channelWIDGET_REFRESH");
        PendingIntent pendingIntent_Hourly = createActionIntent
                (context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_HOURLY_NEXT");
        PendingIntent pendingIntent_Daily = createActionIntent
                (context, appWidgetId, "com.weather.today.forecast.channel.WIDGET_DAILY_NEXT");
        builderData.setOnClickPendingIntent(R.id.iv_next_widget,
                pendingIntent_Next);
        builderData.setOnClickPendingIntent(R.id.iv_previous_widget,
                pendingIntent_Pre);
        builderData.setOnClickPendingIntent(R.id.iv_refresh_widget,
                pendingIntent_Refresh);
        // Rows in the hourly and daily lists fire these templates, merged with each row's fill-in
        // intent.
        builderData.setPendingIntentTemplate(R.id.widget_hourly_list,
                pendingIntent_Hourly);
        builderData.setPendingIntentTemplate(R.id.widget_daily_list,
                pendingIntent_Daily);
        // The animated icon gets an intent with action "fake" and request code 11, so the refresh
        // action is not wired to it.
        builderData.setOnClickPendingIntent(R.id
                .iv_refresh_widget_animation, createActionIntent(context, 11,
                "fake"));
        // With one saved address or none, the next and previous arrows are hidden.
        if (addressCount <= 1) {
            builderData.setViewVisibility(R.id.iv_next_widget, View.GONE);
            builderData.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        } else {
            builderData.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
            builderData.setViewVisibility(R.id.iv_previous_widget, View
                    .VISIBLE);
        }
        // While a refresh is pending for this widget, the static refresh icon is swapped for the
        // animated one.
        if (WidgetPrefs.isPending(appWidgetId)) {
            builderData.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            builderData.setViewVisibility(R.id.iv_refresh_widget_animation,
                    View.VISIBLE);
        } else {
            builderData.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            builderData.setViewVisibility(R.id.iv_refresh_widget_animation,
                    View.GONE);
        }

        // This runs after the pending check, so a refresh started in the null-data branch shows
        // the animated icon whatever isPending returned.
        if (isCurrent) {
            builderData.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            builderData.setViewVisibility(R.id.iv_refresh_widget_animation,
                    View.VISIBLE);
        }
        // Tapping the widget opens the settings screen
        Intent intent;
        intent = new Intent(context, SettingActivity.class);
        // All widgets share request code 0 with FLAG_UPDATE_CURRENT. Using the widget id as the
        // action keeps each widget's PendingIntent distinct, so one widget's extra does not
        // overwrite another's.
        intent.setAction(String.valueOf(appWidgetId));
        // address is non-null here, because updateAppWidget starts a load only for a resolved
        // address.
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent;
        pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builderData.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, builderData);
    }

    /**
     * Builds the layout shown when no address resolves: the device date and time, plus a tap that
     * opens SettingActivity with the widget id. It reads no weather data and does not use pager.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews emptyViews = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_empty);
        // The pattern is "EEE, " followed by the date pattern from TimeFormatter, so the weekday
        // comes before the date.
        emptyViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib
                .getDateTime(System.currentTimeMillis(), "EEE, "
                        + TimeFormatter.getDatePattern(context)));
        if (timeFormat.equals("12h")) {
            emptyViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib
                    .getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            emptyViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib
                    .getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        // As in fillWidgetViews, using the id as the action keeps each widget's intent distinct.
        // This intent passes appWidgetId as an extra and omits FLAG_ACTIVITY_CLEAR_TASK.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        emptyViews.setOnClickPendingIntent(R.id.ll_widget_empty,
                PendingIntent.getActivity(context, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        return emptyViews;
    }

    /**
     * Loads the cached weather for cur_city off the main thread and hands it, or null, to
     * fillWidgetViews on the main thread. As an inner class, it reads the provider's pager and
     * calls the provider's fillWidgetViews.
     */
    @SuppressWarnings("unchecked")
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews builderData;
        private Address address;
        private String cur_city;

        public WeatherLoadTask(Context context,
                               AppWidgetManager appWidgetManager, int appWidgetId,
                               RemoteViews builderData, Address address, String cur_city) {
            super();
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.builderData = builderData;
            this.address = address;
            this.cur_city = cur_city;
        }

        protected WeatherEntity loadWeather(String... params) {
            // Reads through the shared pager and ignores params.
            return pager.getWeatherEntity(context, cur_city);
        }

        protected void showWeather(WeatherEntity weatherEntity) {
            fillWidgetViews(context, appWidgetManager, appWidgetId,
                    builderData, address, cur_city, weatherEntity);
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            showWeather(result);
        }
    }
}
