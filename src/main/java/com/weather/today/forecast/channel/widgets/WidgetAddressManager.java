/*
 * Keeps each widget pointed at one entry of the saved address list and moves it through that list.
 * resolveAddress clamps a stored index into range and records the chosen address's location key
 * and index in WidgetPrefs. showNextAddress and showPreviousAddress read that index, step it with
 * wrap-around, write it back and then broadcast an update to every widget of the given provider
 * class. The provider does the redraw when that broadcast arrives, and reads weather for a key
 * through getWeatherEntity.
 */
package com.weather.today.forecast.channel.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;

import java.util.List;

public class WidgetAddressManager {
    /**
     * The 5x3 provider calls this from the background step of its AsyncTask, passing the key
     * rebuilt from the address coordinates.
     */
    public WeatherEntity getWeatherEntity(Context context, String locationKey) {
        return ApplicationModules.getInstance().getWeatherData(context, locationKey);
    }

    /**
     * Clamps the index to the list and saves the result, so a widget with no stored entry (-1)
     * lands on the first address. With three addresses, -1 becomes 0, 5 becomes 2 and 1 stays 1.
     * Returns null when the list is empty or when reading the address or saving throws.
     */
    public Address resolveAddress(Context context, int position, int widgetId) {
        List<Address> savedLocations = ApplicationModules.getAddressList(context);
        if (!savedLocations.isEmpty()) {
            if (position < 0) position = 0;
            if (position >= savedLocations.size())
                position = savedLocations.size() - 1;

            // Any exception in this block is dropped and the method returns null, leaving the
            // stored entry as it was.
            try {
                Address address = savedLocations.get(position);
                WidgetPrefs.saveWidgetAddress(context, widgetId,
                        WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()),
                        position
                );
                return address;
            } catch (Exception ignored) {
            }
        } else {
            // With no saved addresses, the widget entry is reset to an empty key at index 0, and
            // the null return tells the caller to draw the empty layout.
            WidgetPrefs.saveWidgetAddress(context, widgetId, "", 0);
        }
        return null;
    }

    /**
     * Moves one address forward and wraps from the last to the first. With three addresses, 0 goes
     * to 1, 1 goes to 2 and 2 goes back to 0. A missing entry (-1) reaches 0 through the
     * increment, and a stale index past the end also restarts at 0.
     */
    public void showNextAddress(Context context, int widgetId, Class providerClass) {
        List<Address> savedLocations = ApplicationModules.getAddressList(context);
        int position = WidgetPrefs.getWidgetPosition(context, widgetId);
        DebugLog.loge("[" + widgetId + "]: " + position);
        if (!savedLocations.isEmpty()) {
            if (position >= savedLocations.size() - 1) {
                Address address = savedLocations.get(0);
                WidgetPrefs.saveWidgetAddress(context, widgetId,
                        WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()),
                        0);
            } else {
                position++;
                Address address = savedLocations.get(position);
                WidgetPrefs.saveWidgetAddress(context, widgetId,
                        WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()),
                        position);
            }
        }

        // The update broadcast goes out even when the list is empty and nothing was saved.
        refreshWidgets(context, providerClass);

        DebugLog.loge("-> [" + widgetId + "]: " + WidgetPrefs.getWidgetPosition(context, widgetId));
    }

    /**
     * Moves one address back and wraps from the first to the last. With three addresses, 2 goes to
     * 1, 1 goes to 0 and 0 goes to 2. A missing entry (-1) and any stale index past the end also
     * land on 2.
     */
    public void showPreviousAddress(Context context, int widgetId, Class providerClass) {
        List<Address> savedLocations = ApplicationModules.getAddressList(context);
        int position = WidgetPrefs.getWidgetPosition(context, widgetId);
        DebugLog.loge("[" + widgetId + "]: " + position);
        if (!savedLocations.isEmpty()) {
            if (position > 0 && position <= savedLocations.size() - 1) {
                position--;
                Address address = savedLocations.get(position);
                WidgetPrefs.saveWidgetAddress(context, widgetId,
                        WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()),
                        position);
            } else {
                Address address = savedLocations.get(savedLocations.size() - 1);
                WidgetPrefs.saveWidgetAddress(context, widgetId,
                        WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(),
                                address.getGeometry().getLocation().getLng()),
                        savedLocations.size() - 1);
            }
        }
        refreshWidgets(context, providerClass);
        DebugLog.loge("-> [" + widgetId + "]: " + WidgetPrefs.getWidgetPosition(context, widgetId));
    }

    /**
     * Sends the standard widget update broadcast straight to the given class, carrying the ids of
     * all its placed instances. Nothing is sent when no instance is placed.
     */
    public void refreshWidgets(Context context, Class target) {
        Intent intent = new Intent(context, target);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, target));
        if (ids != null && ids.length > 0) {
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(intent);
        }
    }
}
