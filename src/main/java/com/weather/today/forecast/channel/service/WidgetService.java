/*
 * Refreshes home-screen widget weather as queued background work. enqueueRefresh queues intents,
 * and onHandleWork takes the address from the extras and calls refreshWeather. refreshWeather does
 * nothing when offline or when the screen is off. For a current-location address without
 * coordinates it starts location detection; otherwise WidgetWeatherTask reads the cache and asks
 * the loader for new data once the cache is 30 minutes old. Loader responses reach onSuccess,
 * where LocationRefreshTask saves weather or turns an IP lookup into an address and refreshes
 * again. A failed weather request falls back to CachedWeatherLoadTask. While the service lives, a
 * Handler message redraws the widgets every 30 minutes.
 */
package com.weather.today.forecast.channel.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import com.bisoft.live.weather.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.network.LocationDetector;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.network.WeatherDataLoader;
import com.weather.today.forecast.channel.network.WeatherListener;
import com.weather.today.forecast.channel.utils.CallHelper;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.Location.Geometry;
import com.weather.today.forecast.channel.models.Location.Location;
import com.weather.today.forecast.channel.models.LocationNetwork;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.widgets.WidgetPrefs;

public class WidgetService extends JobIntentService implements Handler.Callback, WeatherListener {
    /**
     * Message code of the periodic redraw; scheduleRefresh and cancelRefresh add or remove only
     * this code.
     */
    private final int refreshMessageWhat = 22;
    /**
     * Created with the service as callback, so the delayed messages arrive in handleMessage on the
     * thread that built the service.
     */
    private Handler refreshHandler = new Handler(this);
    private LocationDetector locationHelper;
    private WeatherDataLoader weatherSync;
    private Context appContext;
    private LocationRefreshTask locationTask;
    WidgetWeatherTask weatherTask = null;
    CachedWeatherLoadTask cacheTask = null;
    /**
     * Holds the id read from the extras, then the "lat,lng" key of the last refresh; onError uses
     * it as the cache key.
     */
    String addressId;

    /**
     * Send background work request
     */
    public static void enqueueRefresh(Context context, Intent work) {
        try {
            // JobIntentService needs the same job id for all work of one class; failures to
            // enqueue are only printed.
            enqueueWork(
                    context, WidgetService.class, 189400, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        locationHelper = new LocationDetector(this);
        weatherSync = new WeatherDataLoader(this);
        // The first periodic redraw comes 30 × 60 × 1000 = 1800000 ms after creation.
        scheduleRefresh(30 * 60 * 1000);
    }

    @Override
    protected void onHandleWork(Intent work) {
        if (work != null && work.getExtras() != null) {
            try {
                Bundle bundle = work.getExtras();
                // Intents without the refresh key are ignored.
                if (bundle.containsKey("com.weather.today.forecast.channelWIDGET_REFRESH")) {
                    // A serialized Address is used when present; otherwise it is looked up by the
                    // id string, which also becomes addressId.
                    Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                    if (address == null) {
                        addressId = bundle.getString("ADDRESS_ENTITY_ID");
                        address = WeatherUtils.getAddressById(appContext, addressId);
                    }
                    if (address != null) {
                        DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                        this.refreshWeather(address);
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // Returning true asks JobIntentService to run the stopped work again later; the pending
        // redraw message is dropped first.
        this.cancelRefresh();
        return true;
    }

    public void refreshWeather(Address address) {
        // When offline or without an address, nothing is requested and no callback follows.
        if (UtilsLib.isNetworkConnect(appContext) == false || address == null) return;
        DebugLog.logd("address_id: " + address.getFormatted_address());

        // Defaults to true, so a failed PowerManager lookup does not block the refresh.
        boolean isInteractive = true;
        try {
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isInteractive exists from Lollipop on; older devices use isScreenOn.
            isInteractive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? power.isInteractive() : power.isScreenOn();
        } catch (Exception e) {
        }

        if (isInteractive == false) return; //to prevent refresh weather background

        // A current-location entry with no coordinates yet starts device location detection, and
        // IP-based lookup through LocationService when CallHelper allows it.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            this.locationHelper.detectLocation(appContext);
            boolean allowIPDetect = CallHelper.getInstance().isIpDetectAllowed(appContext);
            if (allowIPDetect) {
                Intent intent = new Intent(appContext, LocationService.class);
                LocationService.enqueueLocationWork(appContext, intent);
            }
        } else {
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            // A cache read still running for an earlier refresh is cancelled so only the latest
            // one acts.
            if (weatherTask != null) weatherTask.cancel(true);
            // For example, lat 21.03 and lng 105.85 give the key "21.03,105.85".
            addressId = latitude + "," + longitude;
            weatherTask = new WidgetWeatherTask(this, addressId, latitude, longitude);
            weatherTask.execute(new String[]{""});
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String output, String requestId) {
        // Only the newest response is processed; the widgets are redrawn now from what is stored
        // and again when the task finishes.
        if (this.locationTask != null) {
            this.locationTask.cancel(true);
            this.locationTask = null;
        }
        this.locationTask = new LocationRefreshTask(requestType, this, output, requestId);
        this.locationTask.execute(new String[]{""});
        WeatherUtils.updateWidgets(appContext);
    }

    private LocationNetwork parseLocationJson(String json) {
        LocationNetwork location = null;
        try {
            Gson gson = new Gson();
            JsonObject object = gson.fromJson(json, JsonObject.class);
            // Any parse failure is printed and null is returned.
            location = gson.fromJson(object, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String errorResponse) {
        // A failed WEATHER_REQUEST falls back to the cache under the key of the last refresh.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (cacheTask != null) cacheTask.cancel(true);
            cacheTask = new CachedWeatherLoadTask(this, addressId);
            cacheTask.execute(new String[]{""});
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Drops the pending redraw message so it cannot fire after the service is destroyed.
            this.cancelRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void cancelRefresh() {
        if (refreshHandler != null) {
            refreshHandler.removeMessages(refreshMessageWhat);
        }

    }

    public void scheduleRefresh(long delay) {
        // Recreated if missing, so scheduling still works after the handler field was cleared.
        if (refreshHandler == null) {
            refreshHandler = new Handler(this);
        }
        // Removing first keeps at most one pending redraw message.
        refreshHandler.removeMessages(refreshMessageWhat);
        Message refreshMsg = new Message();
        refreshMsg.what = refreshMessageWhat;
        refreshHandler.sendMessageDelayed(refreshMsg, delay);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == refreshMessageWhat) {
            // refresh the widgets
            WeatherUtils.updateWidgets(appContext);
            // Each redraw schedules the next one, giving a redraw every 30 minutes while the
            // service is alive.
            if (appContext != null) {
                // reschedule with default interval
                scheduleRefresh(30 * 60 * 1000);
            }
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    /**
     * Fallback after a failed weather request: reads whatever the cache holds for the key and
     * redraws the widgets.
     */
    private class CachedWeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String addressKey;

        public CachedWeatherLoadTask(Context context, String addressKey) {
            this.context = context;
            this.addressKey = addressKey;
        }

        protected WeatherEntity loadCachedWeather(String... params) {
            //retrieve data in the DB
            return ApplicationModules.getInstance().getWeatherData(this.context, this.addressKey);
        }

        protected void onCacheLoaded(WeatherEntity weather) {
            if (weather == null) {
                // Marks a key that has no cached data; a later successful weather response for the
                // same key removes the mark.
                WidgetPrefs.loadedKeys.add(this.addressKey);
            }

            // clear pending after local cache load completed
            WidgetPrefs.clearPending(this.addressKey);

            // refresh the widgets
            WeatherUtils.updateWidgets(appContext);
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadCachedWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onCacheLoaded(result);
        }
    }

    /**
     * Handles each response on a background thread: either weather for a key or an IP-based
     * location.
     */
    private class LocationRefreshTask extends AsyncTask<String, Void, Boolean> {
        private Context context;
        private RequestType requestType;
        private String query;
        private String addressKey;
        private WeatherEntity weather = null;

        public LocationRefreshTask(RequestType requestType, Context context, String query, String key) {
            this.requestType = requestType;
            this.query = query;
            this.addressKey = key;
            this.context = context;
        }

        protected Boolean runRequest(String... params) {
            // The loader's requestId arrives as addressKey; the parsed weather is saved only when
            // that key is not null, but its pending state is cleared either way.
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeather(query);
                if (weather != null) {
                    weather.setUpdatedTime(System.currentTimeMillis());
                    if (addressKey != null) {
                        //save data
                        ApplicationModules.getInstance().saveWeatherData(appContext, addressKey, weather);
                    }

                    // clear pending after refresh completed
                    WidgetPrefs.clearPending(this.addressKey);

                    if (WidgetPrefs.loadedKeys.contains(this.addressKey)) {
                        WidgetPrefs.loadedKeys.remove(this.addressKey);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // If parsing failed, location is null and the next calls throw; the catch below
                // handles that case.
                LocationNetwork location = parseLocationJson(query);
                Address address = new Address();
                address.isCurrentAddress = true;
                try {
                    address.setFormatted_address(location.getCity() + "," + location.getCountry());
                    address.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                    //save at preferences
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                    //change flag to update current location
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    // On failure the address gets a text from resources and no geometry, so the
                    // refreshWeather call below starts location detection again.
                    address.setFormatted_address(context.getString(R.string.txt_advertisement));
                }
                refreshWeather(address);
            }

            return true;
        }

        /**
         * Runs after the work above, whichever request type it was.
         */
        protected void onRequestDone(Boolean result) {
            // Redrawn again once the weather is saved.
            WeatherUtils.updateWidgets(appContext);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return runRequest(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRequestDone(result);
        }
    }

    /**
     * Reads the cached weather for one coordinate pair and requests new data unless the cache is
     * recent.
     */
    private class WidgetWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String addressKey;
        private double latitude;
        private double longitude;

        public WidgetWeatherTask(Context context, String addressKey, double latitude, double longitude) {
            this.context = context;
            this.addressKey = addressKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        protected WeatherEntity loadWeather(String... params) {
            //retrieve data in the DB
            return ApplicationModules.getInstance().getWeatherData(this.context, this.addressKey);
        }

        protected void onWeatherLoaded(WeatherEntity weather) {
            // If either coordinate is exactly 0, nothing is requested and nothing is redrawn.
            if (this.latitude != 0 && this.longitude != 0) {
                if (weather != null) {
                    long update = System.currentTimeMillis() - weather.getUpdatedTime();
                    final long SHOW_PROGRESS = 30 * 60 * 1000;
                    // For example, data saved 20 minutes ago (1200000 < 1800000 ms) is kept: its
                    // pending state is cleared and the widgets are redrawn one second later; older
                    // or missing data leads to a request.
                    if (update < SHOW_PROGRESS) // 30 mins
                    {
                        WidgetPrefs.clearPending(WeatherUtils.getLocationKey(this.latitude, this.longitude));
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                WeatherUtils.updateWidgets(appContext);
                            }

                        }, 1000);
                        return;
                    }
                }
                // Update weatherKey
                weatherSync.setCacheKey(this.latitude + "," + this.longitude);
                weatherSync.getWeatherDataIfStale(this.latitude, this.longitude, 0);
            }
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onWeatherLoaded(result);
        }
    }
}
