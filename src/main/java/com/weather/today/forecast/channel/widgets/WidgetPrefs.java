/*
 * Holds widget state in two places: static in-memory collections for refresh bookkeeping, and one
 * SharedPreference string for each widget's chosen address. That string is a JSON object keyed by
 * widget id, and each value holds "address_id" (a location key) and "address_position" (an index
 * into the saved address list). saveWidgetAddress rewrites the whole string, while the two getters
 * parse it and fall back to "" or -1. The pending map links widget ids to the location key they
 * are waiting on, and the class also registers and releases one clock receiver.
 */
package com.weather.today.forecast.channel.widgets;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.today.forecast.channel.receiver.ClockReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetPrefs {
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Maps a widget id to the key it waits on. An empty string marks a finished wait, so a cleared
     * id stays in the map.
     */
    private static Map<Integer, String> pendingByWidget = new HashMap<>();
    private static ClockReceiver clockReceiver;

    /**
     * The 5x3 provider checks this list: when a key has no cached weather and is absent here, the
     * provider starts a refresh.
     */
    public static List<String> loadedKeys = new ArrayList<>();
    public static List<String> requestedKeys = new ArrayList<>();
    public static List<String> failedKeys = new ArrayList<>();

    /**
     * True only when the id has an entry and that entry is not the empty marker written by
     * clearPending.
     */
    public static boolean isPending(int id){
        return pendingByWidget.containsKey(id) && !pendingByWidget.get(id).isEmpty();
    }

    public static void clearPending(String key){
        // Clears every widget waiting on the key.
        for (int id : pendingByWidget.keySet()){
            if (pendingByWidget.get(id).equals(key)){
                pendingByWidget.put(id, "");
            }
        }
    }

    /**
     * Replaces any earlier key for the same widget, so each widget waits on one key at a time.
     */
    public static void setPending(int id, String key){
        pendingByWidget.put(id, key);
    }

    /**
     * Reads the stored object, replaces only this widget's entry and writes the whole object back,
     * so other widgets' entries survive. A result looks like
     * {"7":{"address_id":"k","address_position":2}}. If the stored text fails to parse, the
     * exception is dropped and nothing is written.
     */
    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int position) {
        try {
            String jsonWidgetsIds = SharedPreference.getString(context, "com.weather.today.forecast.channel.WIDGET_APP_IDS", "");
            if (jsonWidgetsIds.isEmpty()) jsonWidgetsIds = "{}";
            JSONObject jsonWidgetsId = new JSONObject(jsonWidgetsIds);
            JSONObject jsonWidget = new JSONObject();
            jsonWidget.put("address_id", addressId);
            jsonWidget.put("address_position", position);
            jsonWidgetsId.put(String.valueOf(widgetId), jsonWidget);
            SharedPreference.setString(context, "com.weather.today.forecast.channel.WIDGET_APP_IDS", jsonWidgetsId.toString());
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns "" and logs the exception when the widget has no entry or the text cannot be parsed.
     */
    public static String getWidgetAddressId(Context context, int widgetId) {
        try {
            String jsonWidgetsIds = SharedPreference.getString(context, "com.weather.today.forecast.channel.WIDGET_APP_IDS", "");
            if (jsonWidgetsIds.isEmpty()) jsonWidgetsIds = "{}";
            JSONObject jsonWidgetsId = new JSONObject(jsonWidgetsIds);
            JSONObject jsonWidget = jsonWidgetsId.getJSONObject(String.valueOf(widgetId));
            return jsonWidget.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }

    /**
     * Returns -1 when the widget has no entry, and WidgetAddressManager.resolveAddress turns that
     * into 0.
     */
    public static int getWidgetPosition(Context context, int widgetId) {
        try {
            String jsonWidgetsIds = SharedPreference.getString(context, "com.weather.today.forecast.channel.WIDGET_APP_IDS", "");
            if (jsonWidgetsIds.isEmpty()) jsonWidgetsIds = "{}";
            JSONObject jsonWidgetsId = new JSONObject(jsonWidgetsIds);
            JSONObject jsonWidget = jsonWidgetsId.getJSONObject(String.valueOf(widgetId));
            return jsonWidget.getInt("address_position");
        } catch (Exception e) {

        }
        return -1;
    }

    public static void setLargeResolution(Context context, boolean value){
        SharedPreference.setBoolean(context, "com.weather.today.forecast.channelLARGE_RESOLUTION", value);
    }

    /**
     * Returns false until setLargeResolution has stored a value.
     */
    public static boolean isLargeResolution(Context context){
        return SharedPreference.getBoolean(context, "com.weather.today.forecast.channelLARGE_RESOLUTION", false);
    }

    /**
     * Android delivers TIME_TICK once a minute and only to receivers registered in code. Each call
     * creates a new receiver and overwrites the field, so only the latest receiver can later be
     * released.
     */
    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.TIME_TICK");
            filter.addAction("android.intent.action.LOCALE_CHANGED");
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the field to null after releasing the receiver, so a second call does nothing.
     */
    public static void unregisterClockReceiver(Context context) {
        try {
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
