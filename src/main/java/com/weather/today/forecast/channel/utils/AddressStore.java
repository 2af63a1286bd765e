/*
 * Places and the country live as strings in one private preferences file. Each place is stored as
 * Gson JSON under its own "latitude,longitude" key, and the country under a fixed key. Saving and
 * reading a place must build the key from the same text, so a reader has to pass the coordinates
 * exactly as the GeoPlace held them. The famous cities go through PreferenceHelper instead.
 */
package com.weather.today.forecast.channel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.FamousCity;
import com.weather.today.forecast.channel.models.GeoPlace;

import java.util.List;

/**
 * Reverse-geocoded places by their rounded coordinates, the famous-city list and the country of
 * the IP location.
 */
public class AddressStore {

    private static final String FILE_NAME = "com.weather.today.forecast.channel.ADDRESS_STORE";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void saveGeoPlace(Context context, GeoPlace geoPlace) {
        // e.g. latitude "21.03" and longitude "105.85" give the key "21.03,105.85"; a later save
        // for the same text replaces the entry, and apply writes in the background.
        prefs(context).edit().putString(geoPlace.latitude + "," + geoPlace.longitude, new Gson().toJson(geoPlace)).apply();
    }

    public static GeoPlace getGeoPlace(Context context, String latitude, String longitude) {
        String json = prefs(context).getString(latitude + "," + longitude, null);
        // A missing key gives null rather than an empty place.
        return json == null ? null : new Gson().fromJson(json, GeoPlace.class);
    }

    /**
     * Keeps the cities of the JSON list where ApplicationModules.getFamousCities reads them.
     */
    public static void saveFamousCities(Context context, String json) {
        // A null list is ignored, so earlier saved cities stay.
        if (json == null) {
            return;
        }
        // Malformed JSON is logged before anything is saved, so the stored cities stay as they
        // were.
        try {
            List<FamousCity> cities = new Gson().fromJson(json, new TypeToken<List<FamousCity>>() {
            }.getType());
            PreferenceHelper.saveObjectSPR(cities, "KEY_FAMOUS_CITIES", context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public static void updateCountry(Context context, String country) {
        prefs(context).edit().putString("COUNTRY", country).apply();
    }
}
