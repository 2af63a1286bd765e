package com.weather.today.forecast.channel.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings, in one SharedPreferences file. Each key is kept as one type: the *SPR
 * methods take the key first and the Context last; objects are stored as Gson JSON.
 */
public class PreferenceHelper {

    private static final String PREFS_NAME = "com.weather.today.forecast.channel.PREFERENCES";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";
    private static final String KEY_API_KEY_FIND_LOCATION = "KEY_API_KEY_FIND_LOCATION";
    private static final String KEY_TIME_SHOW_ADS_GIFT = "KEY_TIME_SHOW_ADS_GIFT";
    private static final String KEY_TIME_SHOW_ADS_OPA = "KEY_TIME_SHOW_ADS_OPA";
    private static final String KEY_WEATHER_DATA_CUR_ALL_CHANGE = "KEY_WEATHER_DATA_CUR_ALL_CHANGE";
    private static final long ADS_GIFT_INTERVAL = 2 * 60 * 1000L;
    private static final long ADS_OPA_INTERVAL = 10 * 60 * 1000L;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * "" when the key was never saved.
     */
    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        return prefs(context).getInt(key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        saveIntSPR(key, value, context);
    }

    /**
     * null when the key was never saved.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = prefs(context).getString(key, null);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(Object value, String key, Context context) {
        saveStringSPR(key, new Gson().toJson(value), context);
    }

    /**
     * "" until a radar type is chosen.
     */
    public static String getRadarType(Context context) {
        return getStringKey(KEY_RADAR_TYPE, context);
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR(KEY_RADAR_TYPE, type, context);
    }

    /**
     * The key of the IP lookup; "" until the weather server has issued one.
     */
    public static String getApiKeyFindLocation(Context context) {
        return getStringKey(KEY_API_KEY_FIND_LOCATION, context);
    }

    public static void saveApiKeyFindLocation(Context context, String key) {
        saveStringSPR(KEY_API_KEY_FIND_LOCATION, key, context);
    }

    /**
     * The gift interstitial is offered at most once every 2 minutes.
     */
    public static boolean canShowAdsGift(Context context) {
        return System.currentTimeMillis() - prefs(context).getLong(KEY_TIME_SHOW_ADS_GIFT, 0L) >= ADS_GIFT_INTERVAL;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        prefs(context).edit().putLong(KEY_TIME_SHOW_ADS_GIFT, time).apply();
    }

    /**
     * The open-app interstitial is shown at most once every 10 minutes.
     */
    public static boolean canShowAdsOPA(Context context) {
        return System.currentTimeMillis() - prefs(context).getLong(KEY_TIME_SHOW_ADS_OPA, 0L) >= ADS_OPA_INTERVAL;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        prefs(context).edit().putLong(KEY_TIME_SHOW_ADS_OPA, time).apply();
    }

    public static boolean isLockScreenEnable(Context context) {
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    /**
     * Marks that the weather of the current location must be loaded again.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, boolean value) {
        saveBooleanSPR(KEY_WEATHER_DATA_CUR_ALL_CHANGE, value, context);
    }
}
