package com.weather.today.forecast.channel.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weather.today.forecast.channel.models.FamousCity;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.Geometry;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.models.search.SearchAddress;
import com.weather.today.forecast.channel.models.search.SearchAddressEntity;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's saved data: the place list the pages show, the forecasts cached by place
 * ("lat,lng"), the hours of a day cached by the day's time, the searches made and the famous
 * cities.
 */
public class ApplicationModules {

    public static final boolean IS_NEED_UPDATE_CURRENT = true;
    private static final String WEATHER_DATA = "com.weather.today.forecast.channel.WEATHER_DATA";
    private static final String HOURLY_WEATHER_DATA = "com.weather.today.forecast.channel.HOURLY_WEATHER_DATA";
    private static final String KEY_ADDRESS_SEARCHED = "KEY_ADDRESS_SEARCHED";
    private static final String KEY_FAMOUS_CITIES = "KEY_FAMOUS_CITIES";
    private static ApplicationModules instance;
    private final Gson gson = new Gson();

    public interface Callback {
        void onResult(String key, List<Address> results);
    }

    public static synchronized ApplicationModules getInstance() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The pages in order: the current location first while KEY_CURRENT_LOCATION is on (without
     * geometry until it has been located), then the places the user added.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = new ArrayList<>();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address currentAddress = getCurrentAddress(context);
            if (currentAddress == null) {
                currentAddress = new Address();
                currentAddress.isCurrentAddress = true;
            }
            addresses.add(currentAddress);
        }
        addresses.addAll(Preference.getAddressList(context));
        return addresses;
    }

    /**
     * The last located current address (KEY_OBJECT_ADDRESS), or null if it was never located.
     */
    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                new TypeToken<Address>() {
                }.getType(), context);
        if (address != null) {
            address.isCurrentAddress = true;
        }
        return address;
    }

    /**
     * null when nothing is cached for this "lat,lng" key.
     */
    public WeatherEntity getWeatherData(Context context, String key) {
        return readWeather(context, WEATHER_DATA, key);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        writeWeather(context, WEATHER_DATA, key, weatherEntity);
    }

    /**
     * The hours at the place latlng ("lat,lng") of the day starting at time (epoch seconds), or null.
     */
    public WeatherEntity getHourlyWeatherData(Context context, String latlng, long time) {
        return readWeather(context, HOURLY_WEATHER_DATA, latlng + "," + time);
    }

    /**
     * Saved under the place latlng ("lat,lng") and time, the day's time in epoch seconds as text.
     * The entity's updated time is set to now.
     */
    public void saveHourlyWeatherData(Context context, String latlng, String time, WeatherEntity weatherEntity) {
        weatherEntity.setUpdatedTime(System.currentTimeMillis());
        writeWeather(context, HOURLY_WEATHER_DATA, latlng + "," + time, weatherEntity);
    }

    /**
     * Drops the days' hours saved before today, so a day is loaded again once a day.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        SharedPreferences prefs = context.getSharedPreferences(HOURLY_WEATHER_DATA, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            WeatherEntity weatherEntity = readWeather(context, HOURLY_WEATHER_DATA, key);
            if (weatherEntity == null || weatherEntity.getUpdatedTime() < today.getTimeInMillis()) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    private WeatherEntity readWeather(Context context, String file, String key) {
        String json = context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
        return json == null ? null : gson.fromJson(json, WeatherEntity.class);
    }

    private void writeWeather(Context context, String file, String key, WeatherEntity weatherEntity) {
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit()
                .putString(key, gson.toJson(weatherEntity)).apply();
    }

    /**
     * Filled by AddressStore.saveFamousCities; null until then.
     */
    public List<FamousCity> getFamousCities(Context context) {
        return (List<FamousCity>) PreferenceHelper.getObjectSPR(KEY_FAMOUS_CITIES,
                new TypeToken<List<FamousCity>>() {
                }.getType(), context);
    }

    /**
     * Keeps the results of a search under its key, replacing an earlier search with the same key.
     */
    public void saveAddressSearched(Context context, SearchAddress searchAddress) {
        Map<String, SearchAddress> searches = getAddressSearched(context);
        searches.put(searchAddress.key, searchAddress);
        PreferenceHelper.saveObjectSPR(searches, KEY_ADDRESS_SEARCHED, context);
    }

    private Map<String, SearchAddress> getAddressSearched(Context context) {
        Map<String, SearchAddress> searches = (Map<String, SearchAddress>) PreferenceHelper.getObjectSPR(
                KEY_ADDRESS_SEARCHED, new TypeToken<LinkedHashMap<String, SearchAddress>>() {
                }.getType(), context);
        return searches == null ? new LinkedHashMap<String, SearchAddress>() : searches;
    }

    /**
     * Answers query from the saved searches with the same key, then from the famous cities whose
     * name contains it, each place once. The callback gets the query back as its key.
     */
    public void searchLocal(Context context, String query, Callback callback) {
        List<Address> results = new ArrayList<>();
        List<String> names = new ArrayList<>();
        SearchAddress searched = getAddressSearched(context).get(WeatherUtils.buildSearchKey(query));
        if (searched != null && searched.results != null) {
            for (SearchAddressEntity entity : searched.results) {
                addResult(results, names, entity.address_name, entity.latitude, entity.longitude);
            }
        }
        List<FamousCity> cities = getFamousCities(context);
        String text = query.trim().toLowerCase(Locale.ROOT);
        if (cities != null && !text.isEmpty()) {
            for (FamousCity city : cities) {
                if (city.search_name.toLowerCase(Locale.ROOT).contains(text)
                        || city.address_name.toLowerCase(Locale.ROOT).contains(text)) {
                    addResult(results, names, city.address_name, city.latitude, city.longitude);
                }
            }
        }
        callback.onResult(query, results);
    }

    private void addResult(List<Address> results, List<String> names, String name, double lat, double lng) {
        if (names.contains(name)) {
            return;
        }
        names.add(name);
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        results.add(address);
    }
}
