/*
 * Keeps an ongoing status-bar notification that shows the current weather for the first saved
 * address. The service posts its foreground notice on creation and again for every later intent;
 * then loadLocationWeather picks the address and starts CachedWeatherTask. That task reads cached
 * weather keyed by "lat,lng" and draws it if present. If the cache is missing or older than 15
 * minutes, it starts a network request whose onSuccess passes the response to WeatherFetchTask,
 * which parses it, redraws and saves it. The tasks and the drawing method share the service's
 * currentWeather and address fields.
 */
package com.weather.today.forecast.channel.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bisoft.live.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.MainActivity;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.network.WeatherDataLoader;
import com.weather.today.forecast.channel.network.WeatherListener;
import com.weather.today.forecast.channel.utils.NotificationHelper;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.Currently;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;

import java.util.List;

public class NotificationService extends IntentService implements Response.ErrorListener, WeatherListener {
    /**
     * Last weather read from the cache or parsed from a response; showOngoingNotification draws
     * from it and does nothing while it is null.
     */
    private WeatherEntity currentWeather;
    /**
     * Replaced on each loadLocationWeather call; WeatherFetchTask later reads its coordinates to
     * build the save key.
     */
    private Address address = new Address();
    private String addressText;
    /**
     * Set true when a network request starts and false on every success or error callback.
     */
    private volatile boolean busy = false;
    private PreferenceHelper preferences = new PreferenceHelper();
    private WeatherFetchTask weatherTask;
    /**
     * Lets the first onHandleIntent after onCreate skip posting the foreground notice a second
     * time.
     */
    private boolean justCreated = false;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Posted before any work so the service runs in the foreground from the start.
        showForegroundNotice();
        justCreated = true;
    }

    private void showForegroundNotice() {
        NotificationHelper.startForegroundNotification(this, 112244);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The first intent consumes the flag; each later intent posts the foreground notice again
        // before refreshing.
        if (justCreated) {
            justCreated = false;
        } else {
            showForegroundNotice();
        }
        // Refresh weather
        loadLocationWeather();
    }

    public void loadLocationWeather() {
        //load address at DB
        List<Address> listaddress = ApplicationModules.getAddressList(this);
        // Reset first so an address from an earlier intent is not reused when the saved list is
        // now null or empty.
        address = null;
        if (listaddress != null && !listaddress.isEmpty()) {
            address = listaddress.get(0);
        }
        // With no saved address there is nothing to show, so the weather notification (id 1122) is
        // removed.
        if (address == null) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat
                    .from(this);
            notificationManagerCompat.cancel(1122);
            return;
        }
        // If the address has no geometry or location, nothing happens and any posted notification
        // is left unchanged.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressText = address.getFormatted_address();
            //load weather at DB
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            synchronized (this) {
                // The cache key joins the raw doubles, e.g. lat 10.5 and lng 106.7 give
                // "10.5,106.7".
                String key = lat + "," + lng;
                CachedWeatherTask cacheTask = new CachedWeatherTask(this, key, lat, lng);
                cacheTask.execute(new String[]{""});
            }
        }
    }

    /**
     * Display current weather informations in notification bar
     */
    @TargetApi(16)
    public void showOngoingNotification() {
        // If the ongoing-notification preference is off, the notification is removed instead of
        // drawn.
        boolean isOngoingNotify = preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (!isOngoingNotify) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat
                    .from(this);
            notificationManagerCompat.cancel(1122);
            return;
        }
        if (this.currentWeather == null) {
            return;
        }
        int temperature;
        String reportWeather;
        Currently user = this.currentWeather.getCurrently();
        // The setting is stored as a string; parseBoolean gives true only for "true" in any case,
        // so a missing value means Celsius.
        boolean isFahrenheit = Boolean.parseBoolean(this.preferences.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        if (isFahrenheit) {
            // The stored temperature is used as Fahrenheit directly and is converted only in the
            // Celsius branch.
            temperature = (int) Math.round(user.getTemperature());
            reportWeather = temperature + "°F (" + WeatherUtils.translateSummary(user.getSummary(), this) + ")";
            // The text is built first, so it keeps the real value; only the icon level is
            // remapped. Negatives move above the positive range so each value keeps its own level,
            // e.g. -5°F becomes 145.
            if (-130 <= temperature && temperature <= -1) {
                temperature = 140 - temperature;
            }
        } else {
            temperature = (int) Math.round(WeatherUtils.toCelsius(user.getTemperature()));
            reportWeather = temperature + "°C (" + WeatherUtils.translateSummary(user.getSummary(), this) + ")";
            // Same remapping for Celsius: -5°C becomes level 65.
            if (-60 <= temperature && temperature <= -1) {
                temperature = 60 - temperature;
            }
        }
        RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.custom_layout_notification);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder notifyBuilder;
        // Android O and later need a channel; creating one that already exists with the same id
        // does not change it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("ChannelID", "OngoingNotifyChannel");
            NotificationChannel e = new NotificationChannel("OngoingNotifyChannel",
                    "OngoingNotifyChannel", NotificationManager.IMPORTANCE_LOW);
            notifyBuilder = new Notification.Builder(this, "OngoingNotifyChannel");
            notificationManager.createNotificationChannel(e);
        } else notifyBuilder = new Notification.Builder(this);

        if (isFahrenheit) {
            // The level selects the temperature image inside the Fahrenheit or Celsius icon
            // drawable.
            notifyBuilder.setSmallIcon(R.drawable.temp_image_f, temperature);
        } else {
            notifyBuilder.setSmallIcon(R.drawable.temp_image_c, temperature);
        }

        notifyBuilder.setAutoCancel(true);
        notifyBuilder.setContentIntent(pendingIntent);
        notifyBuilder.setContent(remoteViews);
        notifyBuilder.setOngoing(true);

        // Time of this redraw, in 24-hour form unless the 12-hour preference is set.
        String timerToday = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        if (isTwelveHourFormat()) {
            timerToday = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
        }
        // One icon resource, chosen from the summary and icon code, fills both the large and the
        // small image view.
        int mIDWeather = WeatherUtils.getWeatherIcon(user.getSummary(), user.getIcon());
        remoteViews.setTextViewText(R.id.tv_temperature_second, reportWeather);
        remoteViews.setTextViewText(R.id.tv_address_second, addressText);
        remoteViews.setImageViewResource(R.id.iv_large_weather, mIDWeather);
        remoteViews.setImageViewResource(R.id.iv_small_weather, mIDWeather);
        remoteViews.setTextViewText(R.id.tv_time_system, timerToday);

        Notification notification = notifyBuilder.build();
        // FLAG_NO_CLEAR is added to the built notification so a clear-all does not remove it.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The fixed id 1122 makes each call replace the previous weather notification; the cancel
        // calls use the same id.
        notificationManager.notify(1122, notification);
    }

    public boolean isTwelveHourFormat() {
        // Parsed the same way as the Fahrenheit setting: a missing value means 24-hour time.
        boolean is12h = Boolean.parseBoolean(this.preferences.getStringKey("KEY_FORMAT_TIME_12H", this));
        return is12h;
    }

    @Override
    public void onSuccess(RequestType requestType, String output, String requestId) {
        // Only responses to the notification request are handled; an unfinished parse task is
        // cancelled so only the newest response is applied.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (this.weatherTask != null) {
                this.weatherTask.cancel(true);
                this.weatherTask = null;
            }
            this.weatherTask = new WeatherFetchTask(this, output);
            this.weatherTask.execute(new String[]{""});
        }
        // Cleared for every success, whatever the request type.
        busy = false;
    }

    @Override
    public void onErrorResponse(VolleyError volleyNetworkError) {
        busy = false;
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String response) {
        busy = false;
    }

    /**
     * Reads cached weather on a background thread, then chooses between drawing it only and also
     * starting a network request.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String query;
        double latitude;
        double longitude;

        public CachedWeatherTask(Context context, String query, double latitude, double longitude) {
            this.context = context;
            this.query = query;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        protected WeatherEntity loadCachedWeather(String... params) {
            // Also stores the result in the service's currentWeather, which
            // showOngoingNotification reads in onPostExecute.
            currentWeather = ApplicationModules.getInstance().getWeatherData(context, query);
            return currentWeather;
        }

        protected void onCachedWeatherLoaded(WeatherEntity weather) {
            if (weather != null) {
                showOngoingNotification();
                // For example, data saved 10 minutes ago (600000 < 900000 ms) is drawn and no
                // request is made; data saved 20 minutes ago is drawn and a request follows.
                if (System.currentTimeMillis() - weather.getUpdatedTime() < 15 * 60 * 1000L) // 15 mins
                {
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            // Missing or older: requested again; onSuccess hands the answer to WeatherFetchTask.
            busy = true;
            // The service is the listener, so the response comes back to onSuccess or onError.
            new WeatherDataLoader(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).getWeatherData(latitude, longitude, 0L);
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadCachedWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            onCachedWeatherLoaded(weather);
        }
    }

    /**
     * Parses a network response, draws it and stores it in the cache.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private Context context;
        private String query;
        private WeatherEntity weather = null;

        WeatherFetchTask(Context context, String query) {
            this.query = query;
            this.context = context;
        }

        protected Boolean fetchWeather(String... params) {
            // Shown through the service's currentWeather, which showOngoingNotification reads.
            weather = currentWeather = WeatherUtils.parseWeather(query);
            showOngoingNotification();
            // If parsing fails, currentWeather becomes null, the draw above returns early and the
            // earlier notification stays.
            if (weather != null) {
                // The timestamp is what the next CachedWeatherTask compares against its 15-minute
                // limit.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    //save data
                    try {
                        // The key comes from WeatherUtils.getLocationKey; any exception here, such
                        // as from a missing geometry, is caught so the save cannot stop the task.
                        String key = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
                        ApplicationModules.getInstance().saveWeatherData(context, key, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Always returns true, and onFetchDone does nothing with the result.
            return true;
        }

        protected void onFetchDone(Boolean result) {

        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onFetchDone(result);
        }
    }
}
