/*
 * Renders the 5x3 transparent home-screen weather widget. updateAppWidget resolves the address set
 * for a widget slot and, if there is none, pushes a location-not-found view; otherwise it starts a
 * WidgetUpdateTask that reads cached weather off the main thread and hands it to populateViews on
 * the main thread. populateViews fills the RemoteViews with current conditions, local time, daily
 * min/max and tap intents, or with dashes when no data exists, then pushes them to
 * AppWidgetManager. It relies on state from BaseWidgetProvider (pager, temperatureUnit,
 * timeFormat) and on WidgetPrefs for position, the pending flag and the location keys already
 * loaded.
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

public class WidgetTransparentProvider_5x3 extends BaseWidgetProvider {


    /**
     * Holds the most recently started task; each updateAppWidget call overwrites it without
     * cancelling a task still running, so tasks for several widgets can be in flight at once.
     */
    private WidgetUpdateTask updateTask = null;

    @Override
    public Class getWidgetServiceClass() {
        return WidgetTransparentProvider_5x3.class;
    }

    @Override
    protected Class getDailyServiceClass() {
        return WidgetTransparentDailyService.class;
    }

    /**
     * Checks the height predicates in this fixed order and returns the first match, so a device
     * passing hasFullHeight gets the note8 layout even if later checks would also pass; the plain
     * layout is the fallback.
     */
    public int getLayoutId(Context context) {
        if (hasFullHeight(context)) {
            return R.layout.view_widget_transparent_5x3_note8;
        } else if (hasMinimumHeight(context)) {
            return R.layout.view_widget_transparent_5x3_s8;
        } else if (hasEnoughHeight(context)) {
            return R.layout.view_widget_transparent_5x3_hl;
        } else {
            return R.layout.view_widget_transparent_5x3;
        }
    }

    @Override
    public void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int widgetId) {

        // pager is created on first use and then reused, both for the address lookup here and for
        // the weather read inside WidgetUpdateTask.
        if (pager == null) {
            pager = new WidgetAddressManager();
        }


        final int position = WidgetPrefs.getWidgetPosition(context, widgetId);
        final Address address = pager.resolveAddress(context, position, widgetId);

        // Created with the layout for the current height but left empty until the task's result
        // reaches populateViews, which fills and pushes this same instance.
        final RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));


        // With no resolvable address the separate not-found view is pushed directly and no task
        // runs, so no weather lookup or refresh service starts for this widget.
        if (address == null) {
            final RemoteViews notFound = buildLocationNotFoundViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, notFound);
        } else {
            // This key, derived from latitude and longitude, is what the cached weather and
            // WidgetPrefs.loadedKeys are looked up by.
            final String locationKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            //execute task

            updateTask = new WidgetUpdateTask(context, appWidgetManager, widgetId, views, address, locationKey);
            // The string argument reaches doInBackground, but fetchWeather never reads it.
            updateTask.execute("");
        }

    }

    /**
     * Runs on the main thread from onPostExecute; a null weatherEntity means nothing is cached for
     * locationKey yet. Every path ends by attaching tap intents and calling updateAppWidget, so
     * the widget is redrawn either way.
     */
    private void populateViews(final Context context, final AppWidgetManager appWidgetManager, final int widgetId, final RemoteViews views, final Address address, final String locationKey, final WeatherEntity weatherEntity) {

        views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
        // The header first uses the device zone; when weather data exists it is overwritten below
        // using the entity's timezone.
        views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));

        boolean isShowLoading = false;
        if (null != weatherEntity) {
            int offset = 0;
            try {
                // The offset arrives as hours in text, so "7" gives 7 * 3600000 = 25200000 ms. If
                // parsing throws, offset stays 0 and the zone overrides below are skipped.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);

                // For the device's own location the value is replaced by the device zone's raw
                // offset plus DST savings when DST is in effect now; a +1h zone in summer with 1h
                // savings gives 7200000.
                if (address.isCurrentAddress) {
                    int offsetCurrent = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offsetCurrent += TimeZone.getDefault().getDSTSavings();
                    }

                    // The comparison only guards the assignment; after it, offset always equals
                    // the zone-derived value.
                    if (offset != offsetCurrent) {
                        offset = offsetCurrent;
                    }
                } else {
                    // Other locations use the entity's named zone the same way;
                    // TimeZone.getTimeZone returns GMT for an unknown ID, which yields offset 0.
                    TimeZone time = TimeZone.getTimeZone(weatherEntity.getTimezone());
                    int offsetTime = time.getRawOffset();

                    if (time.inDaylightTime(Calendar.getInstance().getTime())) {
                        offsetTime += time.getDSTSavings();
                    }

                    if (offset != offsetTime) {
                        offset = offsetTime;
                    }
                }

            } catch (Exception e) {
                DebugLog.loge(e);
            }

            views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weatherEntity.getTimezone()));

            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
            // Humidity is stored as a fraction: 0.65 * 100 rounds to 65 and shows "65%".
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
            views.setImageViewResource(R.id.iv_summary, getWeatherIcon(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
            // The moon phase is parsed as a double from the first daily entry, so the daily list
            // must hold at least one entry, as the min/max temperatures below also read index 0.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            if (temperatureUnit.equals("C")) {
                // The Celsius path rounds the stored temperature, converts it with
                // WeatherUtils.toCelsius and rounds again; the other branch shows the rounded
                // stored value as is.
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
            }

            // In 12h mode the am/pm marker goes to its own view; 24h mode blanks that view so no
            // stale marker stays.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, TimeFormatter.formatTime(offset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, TimeFormatter.formatTime(offset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            StringBuilder sb = new StringBuilder();
            // The precipitation type appears in parentheses only when present; without it the text
            // starts with the space, e.g. " 35%".
            if (!WeatherUtils.isPrecipTypeEmpty(context, weatherEntity.getCurrently().getPrecipType())) {
                sb.append("(");
                sb.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));
                sb.append(")");
            }

            sb.append(" ");
            try {
                // A probability of "0.35" appends 35, giving text like "(Rain) 35%". A null value
                // counts as "0", and unparsable text appends "0" after the space.
                sb.append((int) (Float.parseFloat((weatherEntity.getCurrently().getPrecipProbability() == null) ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                sb.append("0");
            }

            sb.append("%");
            views.setTextViewText(R.id.tv_rain_probability, sb.toString());
            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));

            //Nếu dữ liệu đã cũ hơn 30 phút là tiến hành gọi dịch vụ update

            if (((System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L) && (UtilsLib.isNetworkConnect(context))) {
                // Both conditions must hold: offline, stale data is still displayed and no refresh
                // is requested.
                startRefreshService(context, address, null);
            }
            bindRemoteViews(context, views, widgetId);
            //Cập nhật lại thời gian nhận dữ liệu thành công.
            WeatherUtils.notifyWidgetDataChanged(context, widgetId);


        } else {
            // Without data, a refresh starts only for a key not yet recorded in loadedKeys and
            // only when online, so a recorded key does not trigger a request on each redraw.
            boolean cached = WidgetPrefs.loadedKeys.contains(locationKey);
            if (!cached && (UtilsLib.isNetworkConnect(context))) {
                startRefreshService(context, address, null);
                // Setting this forces the animated refresh icon on further down, even if the
                // widget is not marked pending.
                isShowLoading = true;
            }

            // With no entity there is no zone to use, so date and time come from the device clock.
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

        //Cập nhật lại click listener
        PendingIntent pIntent = createActionIntent(context, widgetId, "com.weather.today.forecast.channelWIDGET_REFRESH");
        PendingIntent dailyIntent = createActionIntent(context, widgetId, "com.weather.today.forecast.channel.WIDGET_DAILY_NEXT");

        // The refresh icon gets pIntent; the daily list gets a template intent that its items fill
        // in per row.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pIntent);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);


        // The animated icon is bound to a separate intent with request code 11 and action "fake"
        // instead of pIntent.
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
        // A pending widget shows the animation in place of the static refresh icon; isShowLoading
        // below can override the not-pending case.
        if (WidgetPrefs.isPending(widgetId)) {

            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (isShowLoading) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        //Cập nhật lại click listener để mở App
        Intent appIntent = new Intent(context, SettingActivity.class);
        // The widget id as action keeps each widget's PendingIntent distinct, since all use
        // request code 0 and extras are ignored when matching; FLAG_UPDATE_CURRENT then replaces
        // the matched intent's extras.
        appIntent.setAction(String.valueOf(widgetId));
        appIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());

        // NEW_TASK together with CLEAR_TASK starts SettingActivity in a fresh task, clearing
        // activities already in that task.
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        pIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pIntent);

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Builds a full view set on its own, separate from populateViews, with the not-found label and
     * dashes. A tap opens SettingActivity carrying EXTRA_APPWIDGET_ID, and without CLEAR_TASK,
     * unlike the normal tap intent.
     */
    public RemoteViews buildLocationNotFoundViews(Context context, final int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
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

        // Same time split as populateViews: am/pm in its own view for 12h, blank for 24h, both
        // from the device clock.
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        final Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(widgetId));
        configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, configPendingIntent);

        return views;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Class xử lý cập nhật widget khi có vị trí và thông tin thời tiết
     */
    private class WidgetUpdateTask extends AsyncTask<String, Void, WeatherEntity> {

        /**
         * All inputs are captured on the calling thread and used unchanged in onPostExecute, so
         * populateViews receives the exact RemoteViews created in updateAppWidget.
         */
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public WidgetUpdateTask(final Context context, final AppWidgetManager appWidgetManager, final int widgetId,
                                final RemoteViews views, final Address address, final String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... arrayString) {
            // Runs on a worker thread, keeping the pager lookup off the main thread.
            return fetchWeather(arrayString);
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            // onPostExecute runs on the main thread, where populateViews may update RemoteViews
            // and push them, even when entity is null.
            applyWeather(entity);
        }

        protected WeatherEntity fetchWeather(String... arrayString) {
            // Returns null when nothing is cached for locationKey, which sends populateViews down
            // its placeholder path.
            WeatherEntity entity = pager.getWeatherEntity(context, locationKey);
            return entity;
        }

        protected void applyWeather(WeatherEntity entity) {
            populateViews(context, appWidgetManager, widgetId, views, address, locationKey, entity);
        }
    }
}
