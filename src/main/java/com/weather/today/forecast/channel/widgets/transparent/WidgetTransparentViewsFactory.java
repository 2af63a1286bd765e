/*
 * Supplies the row views for the widget's forecast list, up to five daily entries for the widget's
 * resolved address. reload resolves the address from the saved widget position and loads cached
 * weather by location key. It turns a five-entry window of daily data, chosen by pageIndex, into
 * HourlyItem rows, or adds five null placeholders when there is no data. onDataSetChanged rereads
 * the unit and, when the widget id is in WidgetPrefs.failedKeys, removes it and advances one page
 * before reloading. getViewAt renders rows from hourlyItems and attaches a fill-in intent carrying
 * the address name and id.
 */
package com.weather.today.forecast.channel.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bisoft.live.weather.R;
import com.utility.DebugLog;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.widgets.WidgetAddressManager;
import com.weather.today.forecast.channel.widgets.WidgetPrefs;
import com.weather.today.forecast.channel.widgets.hourly.HourlyItem;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WidgetTransparentViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;

    /**
     * reload clears and refills this list in place, and getViewAt reads it by position.
     */
    private volatile List<HourlyItem> hourlyItems = new ArrayList<>();
    /**
     * Set once in the constructor from WidgetPrefs.
     */
    private volatile String addressId = "";
    /**
     * Updated only when reload finds data; otherwise it keeps its previous value.
     */
    private volatile String addressName = "";
    /**
     * Starts as the device zone and switches to the weather data's zone when data loads; it is
     * used to format day names.
     */
    private volatile String timezone = TimeZone.getDefault().getID();
    private volatile int widgetId;
    private volatile String temperatureUnit = "C";
    private RemoteViews remoteViews;
    /**
     * Selects which five-entry window of daily data to show. onDataSetChanged advances it, and
     * reload resets it to 0 when it is out of range or there is no data.
     */
    private int pageIndex = 0;
    private WidgetAddressManager locationResolver;

    public WidgetTransparentViewsFactory(Context context, Intent intent) {
        this.context = context;
        // INVALID_APPWIDGET_ID is used when the intent carries no widget id.
        widgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
        );
        addressId = WidgetPrefs.getWidgetAddressId(context, widgetId);
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        locationResolver = new WidgetAddressManager();
    }

    @Override
    public void onCreate() {
        DebugLog.loge("mAppWidgetId: " + widgetId);
        reload();
    }

    @Override
    public void onDataSetChanged() {
        temperatureUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        // Removing the id means one failed-key entry advances at most one page.
        if (WidgetPrefs.failedKeys.contains(String.valueOf(widgetId))) {
            WidgetPrefs.failedKeys.remove(String.valueOf(widgetId));
            pageIndex++;
        }
        reload();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        remoteViews = new RemoteViews(
                context.getPackageName(), getItemLayout());
        // getCount is always 5, but the list can hold fewer entries when there are fewer daily
        // entries. Such positions get a fresh layout with no values set.
        if (position <= hourlyItems.size() - 1) {
            final HourlyItem model = hourlyItems.get(position);
            // A null entry is a placeholder: text shows "--" and the icon is cleared with a null
            // bitmap.
            if (model != null) {
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatTime(model.time, timezone, "EEE"));
                remoteViews.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getIconResource(model.icon));
                if (temperatureUnit.equals("C")) {
                    // Daily temperatures are converted with toCelsius and rounded once, unlike the
                    // provider's current temperature, which is rounded twice.
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.toCelsius(model.tempMax))));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.toCelsius(model.tempMin))));

                } else {
                    remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(model.tempMax)));
                    remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(model.tempMin)));

                }
            } else {
                remoteViews.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                remoteViews.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                remoteViews.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }

        }

        // fill-in intent for item clicks
        Intent fillInIntent = new Intent();
        // These extras are merged into the pending intent template that the host set on the list.
        fillInIntent.putExtra("ADDRESS_NAME", addressName);
        fillInIntent.putExtra("ADDRESS_ID", addressId);
        remoteViews.setOnClickFillInIntent(R.id.ll_item_widget_hourly, fillInIntent);

        return remoteViews;
    }

    protected int getItemLayout() {
        return R.layout.widget_transparent_daily_item;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the last row built, or null before any getViewAt call; null makes the host use
        // its default loading view.
        return remoteViews;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, which matches hasStableIds returning true.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Always 5, regardless of how many entries hourlyItems holds.
        return 5;
    }

    private HourlyItem toHourlyItem(DataDay dailyData) {
        HourlyItem hourlyItem = new HourlyItem();

        hourlyItem.icon = dailyData.getIcon();
        // Converts seconds to milliseconds, e.g. 86400 becomes 86400000.
        hourlyItem.time = dailyData.getTime() * 1000L;
        hourlyItem.tempMin = dailyData.getTemperatureMin();
        hourlyItem.tempMax = dailyData.getTemperatureMax();
        return hourlyItem;
    }

    private void reload() {
        // Uses the same position and address resolution as the provider, so the list and the
        // header show the same location.
        int position = WidgetPrefs.getWidgetPosition(context, widgetId);
        Address address = locationResolver.resolveAddress(context, position, widgetId);
        WeatherEntity weatherEntity = null;
        if (address != null) {
            String key = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, key);
        }
        // The old rows are cleared first, and the new rows are added only at the end.
        hourlyItems.clear();
        List<HourlyItem> newHourlyItems = new ArrayList<>();
        if (weatherEntity != null && address != null) {
            timezone = weatherEntity.getTimezone();
            addressName = address.getFormatted_address();
            // Paging example with 8 daily entries: page 1 gives start 5 and end 10. Since 10 >= 8,
            // start shifts back by 10 - 8 = 2 to 3, and the i < 8 check adds indices 3..7. Page 2
            // fails the second check and wraps to 0.
            if ((pageIndex - 1) * 5 >= weatherEntity.getDaily().getData().size()) {
                pageIndex = 0;
            }
            if ((pageIndex) * 5 >= weatherEntity.getDaily().getData().size()) {
                pageIndex = 0;
            }
            int start = pageIndex * 5;
            int end = (pageIndex + 1) * 5;
            if (end >= weatherEntity.getDaily().getData().size()) {
                int overflow = end - weatherEntity.getDaily().getData().size();
                start = Math.max(0, start - overflow);
            }
            // Five items a page, the last page ending on the last entry; fewer than five days fill
            // one page from the first.
            for (int i = start; i < end; i++) {
                if (i < weatherEntity.getDaily().getData().size())
                    newHourlyItems.add(toHourlyItem(weatherEntity.getDaily().getData().get(i)));
            }
        } else {
            // With no address or no cached data, paging restarts at the first page.
            pageIndex = 0;
            // Five null placeholders are added, and getViewAt renders each one as "--".
            for (int i = 0; i < 5; i++) {
                newHourlyItems.add(null);
            }
        }
        hourlyItems.addAll(newHourlyItems);
    }

}
