/*
 * Shared base for home-screen weather widgets that turns stored size, unit and address state into
 * widget updates and answers the widget's button broadcasts. Resizes record the widget's maximum
 * height under a key chosen by the subclass's row count, and the height checks later read that
 * value back to decide how much layout fits. onUpdate refreshes the address count and unit fields
 * before each subclass updateAppWidget call. onReceive reads a custom action extra set by
 * createActionIntent to page addresses, refresh one address through WidgetService, or advance the
 * hourly and daily lists.
 */
package com.weather.today.forecast.channel.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.bisoft.live.weather.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.WindSpeed;
import com.weather.today.forecast.channel.service.WidgetService;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.widgets.WidgetAddressManager;
import com.weather.today.forecast.channel.widgets.WidgetPrefs;
import com.weather.today.forecast.channel.widgets.hourly.WidgetDailyService;
import com.weather.today.forecast.channel.widgets.hourly.WidgetHourlyService;

/**
 * Subclasses supply the layout through updateAppWidget, the row count that picks height keys and
 * thresholds, and the service class passed to the address pager.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * Set from user settings by loadUnitSettings on each onUpdate; these values are only defaults
     * until then.
     */
    protected String temperatureUnit = "C";
    protected String timeFormat = "12h";
    /**
     * Recomputed at the start of every onUpdate, so subclasses read the current address list size
     * inside updateAppWidget.
     */
    protected int addressCount = 0;
    /**
     * Created lazily on the first non-empty widget action this instance receives.
     */
    protected WidgetAddressManager pager;
    public abstract void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

   public abstract int getRowCount();

   public abstract Class getWidgetServiceClass();

    /**
     * Overridable so a subclass can bind a different adapter service to the daily list in
     * bindRemoteViews.
     */
    protected Class getDailyServiceClass() {
        return WidgetDailyService.class;
    }


    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        // The height key depends only on row count, not on appWidgetId, so all widgets with the
        // same row count share one stored height and the last resize wins.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Unboxing the option values requires both extras to be present; a missing one throws.
        int maxWidth = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // Each row count has its own key and large-resolution threshold; a row count outside 1 to
        // 4 stores nothing and leaves the flag unchanged. Example: a two-row widget resized to 230
        // gives 230 >= 224, so large resolution is set to true.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetPrefs.setLargeResolution(context, true);
            } else {
                WidgetPrefs.setLargeResolution(context, false);
            }
        }
        // Redraws widgets after the stored height and flag change so layouts built from them pick
        // up the new values.
        WeatherUtils.updateWidgets(context);
        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + appWidgetId);
        DebugLog.loge("maxWidth: " + maxWidth);
        DebugLog.loge("maxHeight: " + maxHeight);
        DebugLog.loge("---------------");
    }

    /**
     * Lowest of the three height checks. A height never recorded reads as 1, so it fails every
     * threshold unless the device model prefix matches, and that prefix exception applies only to
     * one- and two-row widgets.
     */
    protected boolean hasEnoughHeight(Context context) {
        String deviceModel = Build.MODEL;
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            return maxHeight >= 89 || deviceModel.startsWith("SM-G950F");
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            return maxHeight >= 198 || deviceModel.startsWith("SM-G950F");
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            return maxHeight >= 308;
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            return maxHeight >= 417;
        }
        return false;
    }

    /**
     * Uses the same thresholds as the large-resolution flag in onAppWidgetOptionsChanged, so it
     * agrees with that flag for the same stored height.
     */
    protected boolean hasMinimumHeight(Context context) {
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            return maxHeight >= 100;
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            return maxHeight >= 224;
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            return maxHeight >= 345;
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            return maxHeight >= 468;
        }
        return false;
    }

    /**
     * Highest of the three checks. Example for three rows: 320 passes hasEnoughHeight (>= 308) but
     * fails hasMinimumHeight (345) and this check (415).
     */
    protected boolean hasFullHeight(Context context) {
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            return maxHeight >= 125;
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            return maxHeight >= 270;
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            return maxHeight >= 415;
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            return maxHeight >= 560;
        }
        return false;
    }

    protected String formatDateHeader(Context context, String format) {
        StringBuilder formatDate = new StringBuilder();
        String day = WeatherUtils.formatTime(System.currentTimeMillis(), format, "EEE");
        String date = WeatherUtils.formatTime(System.currentTimeMillis(), format, TimeFormatter.getDatePattern(context));
        // Avoids showing the weekday twice when the date pattern already begins with it; otherwise
        // the header becomes the weekday, a comma and then the date.
        if (!date.startsWith(day)) {
            formatDate.append(day).append(", ");
        }
        formatDate.append(date);
        return formatDate.toString().trim();
    }

    /**
     * Reads the wind unit setting, defaulting to Kmh, and converts and rounds the speed for it. A
     * stored value matching none of the four known units gets the input rounded unchanged with the
     * miles label, so 12.6 shows as 13 followed by that label.
     */
    protected String formatWindSpeed(Context mContext, double windSpeed) {
        StringBuilder formatSpeed = new StringBuilder();
        if (SharedPreference.getString(mContext, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            formatSpeed.append(String.valueOf(Math.round(WeatherUtils.toKmh(windSpeed))));
            formatSpeed.append(" ").append(mContext.getString(R.string.distance_km));
        } else if (SharedPreference.getString(mContext, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            formatSpeed.append(String.valueOf(Math.round(WeatherUtils.toMs(windSpeed))));
            formatSpeed.append(" ").append(mContext.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(mContext, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            formatSpeed.append(String.valueOf(Math.round(WeatherUtils.toKnots(windSpeed))));
            formatSpeed.append(" ").append(mContext.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(mContext, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            formatSpeed.append(String.valueOf(Math.round(WeatherUtils.toFts(windSpeed))));
            formatSpeed.append(" ").append(mContext.getString(R.string.distance_fts));
        } else {
            formatSpeed.append(String.valueOf(Math.round(windSpeed)));
            formatSpeed.append(" ").append(mContext.getString(R.string.distance_mi));
        }
        return formatSpeed.toString().trim();
    }

    /**
     * The summary must not be null. A summary containing "Humid", matched case-sensitively,
     * replaces the looked-up icon with the humidity drawable.
     */
    protected int getWeatherIcon(String summary, String iconStr) {
        int icon = WeatherUtils.getIconResource(iconStr);
        if (summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        return icon;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Address count and units are loaded before the loop because each subclass updateAppWidget
        // call reads them.
        addressCount = ApplicationModules.getAddressList(context).size();
        loadUnitSettings(context);
        // The clock follows TIME_TICK only while a receiver is registered in this process.
        WidgetPrefs.unregisterClockReceiver(context.getApplicationContext());
        WidgetPrefs.registerClockReceiver(context.getApplicationContext());
        for (int widgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + widgetId);
            // Each widget is updated in its own try so one failing widget does not stop the rest
            // from updating.
            try {
                updateAppWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base receiver runs first, so standard widget broadcasts still reach onUpdate and the
        // other callbacks before the custom action extra is checked.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            String action = "";
            // Stays -1 if the intent carries no widget id extra.
            int appWidgetId = -1;
            if (extras.containsKey("com.weather.today.forecast.channelWIDGET_ACTION")) {
                action = String.valueOf(extras.getString("com.weather.today.forecast.channelWIDGET_ACTION", ""));
            }
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // Intents without the custom action extra, including plain system widget broadcasts,
            // stop here.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (pager == null) {
                    pager = new WidgetAddressManager();
                }
                if (action.equals("com.weather.today.forecast.channelWIDGET_NEXT")) {
                    pager.showNextAddress(context, appWidgetId, getWidgetServiceClass());
                }
                if (action.equals("com.weather.today.forecast.channelWIDGET_PREVIOUS")) {
                    pager.showPreviousAddress(context, appWidgetId, getWidgetServiceClass());
                }
                // Clears the address from the loaded set and marks the widget pending before
                // redrawing, then enqueues a refresh that passes only the address id and a null
                // address.
                if (action.equals("com.weather.today.forecast.channelWIDGET_REFRESH")) {
                    String key = WidgetPrefs.getWidgetAddressId(context, appWidgetId);
                    if (WidgetPrefs.loadedKeys.contains(key)) {
                        WidgetPrefs.loadedKeys.remove(key);
                    }
                    WidgetPrefs.setPending(appWidgetId, key);
                    WeatherUtils.updateWidgets(context);
                    startRefreshService(context, null, key);
                }
                // Both list actions record the widget id in a WidgetPrefs set and then notify only
                // that widget's list data, not every widget.
                if (action.equals("com.weather.today.forecast.channel.WIDGET_HOURLY_NEXT")) {
                    WidgetPrefs.requestedKeys.add(String.valueOf(appWidgetId));
                    WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
                }
                if (action.equals("com.weather.today.forecast.channel.WIDGET_DAILY_NEXT")) {
                    WidgetPrefs.failedKeys.add(String.valueOf(appWidgetId));
                    WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindRemoteViews(Context context, RemoteViews widgetView, int appWidgetId) {
        // Putting the intent's own URI form into its data makes each widget's adapter intent
        // differ by widget id, because intent equality ignores extras; without it, widgets could
        // share one list adapter.
        Intent dailyListIntent = new Intent(context, getDailyServiceClass());
        dailyListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        dailyListIntent.setData(Uri.parse(dailyListIntent.toUri(Intent.URI_INTENT_SCHEME)));
        widgetView.setRemoteAdapter(R.id.widget_daily_list, dailyListIntent);
        // The daily and hourly lists share the same empty view.
        widgetView.setEmptyView(R.id.widget_daily_list, R.id.ll_widget_empty);

        Intent hourlyListIntent = new Intent(context, WidgetHourlyService.class);
        hourlyListIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        hourlyListIntent.setData(Uri.parse(hourlyListIntent.toUri(Intent.URI_INTENT_SCHEME)));
        widgetView.setRemoteAdapter(R.id.widget_hourly_list, hourlyListIntent);
        widgetView.setEmptyView(R.id.widget_hourly_list, R.id.ll_widget_empty);
    }

    protected void loadUnitSettings(Context context) {
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // Targets the concrete subclass, so the broadcast comes back to this provider's onReceive
        // with the action extra.
        Intent nextIntent = new Intent(context, getClass());
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        nextIntent.putExtra("com.weather.today.forecast.channelWIDGET_ACTION", action);
        // The widget id in the action keeps each widget's PendingIntent distinct
        nextIntent.setAction(action + String.valueOf(appWidgetId));
        // With request code 0 and FLAG_UPDATE_CURRENT, two intents with the same action would
        // resolve to one PendingIntent whose extras the later call overwrites.
        return PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Address may be null when only the id is known, as in the refresh action. Failures to enqueue
     * are logged instead of thrown.
     */
    protected void startRefreshService(Context context, Address address, String addressId) {
        try {
            Intent refreshIntent = new Intent(context, WidgetService.class);
            refreshIntent.putExtra("com.weather.today.forecast.channelWIDGET_REFRESH",
                    "com.weather.today.forecast.channelWIDGET_REFRESH");
            refreshIntent.putExtra("ADDRESS_ENTITY", address);
            refreshIntent.putExtra("ADDRESS_ENTITY_ID", addressId);
            WidgetService.enqueueRefresh(context, refreshIntent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
