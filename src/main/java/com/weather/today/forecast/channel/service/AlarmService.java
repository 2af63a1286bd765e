/*
 * Posts a daily weather notification at the hour carried in each intent. onHandleIntent acts only
 * in the first five minutes of that hour and once per day and hour, guarded by a flag in shared
 * preferences. refreshWeather then picks the current-location address or the first saved one,
 * posts a notification from cached weather, and requests fresh data when the cache is 15 minutes
 * old or more and auto update is on. onSuccess hands the response to WeatherFetchTask, which
 * parses and caches it off the main thread and posts the notification again.
 */
package com.weather.today.forecast.channel.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.MainActivity;
import com.weather.today.forecast.channel.network.RequestType;
import com.weather.today.forecast.channel.network.WeatherDataLoader;
import com.weather.today.forecast.channel.network.WeatherListener;
import com.weather.today.forecast.channel.utils.NotificationHelper;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.Preference;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.Currently;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherListener {

    private PreferenceHelper preferenceHelper;
    /**
     * Replaced on every refresh and may end up null, which WeatherFetchTask checks before caching.
     */
    private Address address = new Address();
    /**
     * Shared by refreshWeather, WeatherFetchTask's background thread and showWeatherNotification.
     * A notification is posted only while this is non-null.
     */
    private WeatherEntity weather;
    /**
     * Set in refreshWeather just before the first post and reused as the title when
     * WeatherFetchTask posts again.
     */
    private String formattedAddress;
    /**
     * At most one parse task is kept; a newer response cancels the older one.
     */
    private WeatherFetchTask weatherTask;

    public AlarmService() {
        super("AlarmService");
        preferenceHelper = new PreferenceHelper();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in onCreate, so the service is already in the foreground before any intent is
        // handled.
        promoteToForeground();
    }

    private void promoteToForeground() {
        NotificationHelper.startForegroundNotification(this, 112233);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        // Intents without HOUR_OF_DAY are dropped.
        if (bundle == null || !bundle.containsKey("HOUR_OF_DAY")) {
            return;
        }

        int hour = bundle.getInt("HOUR_OF_DAY");
        int timeHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
        int timeMinute = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
        DebugLog.loge("hour: " + hour);
        DebugLog.loge("currentHour: " + timeHour);
        DebugLog.loge("currentMinutes: " + timeMinute);
        // The flag is the day in dd/MM/yyyy, a space and the requested hour. For example, with
        // hour 8, a run at 08:03 passes, a second run at 08:04 finds the flag already stored and
        // stops, and a run at 08:06 fails the minute check.
        String todayHourFlag = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy")
                + " " + hour;
        if (hour == timeHour && timeMinute <= 5
                && !SharedPreference.getString(this,
                "com.weather.today.forecast.channel.DAILY_NOTIFICATION_FLAG", "").equals(todayHourFlag)) {
            // The flag is stored before the refresh, so a refresh that fails is not retried within
            // that hour.
            SharedPreference.setString(this, "com.weather.today.forecast.channel.DAILY_NOTIFICATION_FLAG", todayHourFlag);
            refreshWeather();
        }
    }

    private void showWeatherNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String content = "";
        // Without weather nothing is posted, so a first run with no cache waits for
        // WeatherFetchTask to fill it.
        if (weather != null) {
            Currently currently = weather.getCurrently();

            // The Celsius text is built first and replaced when the preference string parses as
            // true; Boolean.parseBoolean gives false for null or any other text.
            content = Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "°C (" + WeatherUtils.
                    translateSummary(currently.getSummary(), this) + ")";

            if (Boolean.parseBoolean(preferenceHelper.
                    getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                content = Math.round(currently.getTemperature()) + "°F (" + WeatherUtils.
                        translateSummary(currently.getSummary(), this) + ")";
            }

            String ico = currently.getIcon();
            int iconResId = WeatherUtils.getIconResource(ico);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            String mChannelId = "DailyNotifyChannel";
            String mChannelName = mChannelId;

            Notification.Builder builder;
            // Notification channels exist only from Android O on, so the channel is created with
            // low importance before each post there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(mChannelId, mChannelName, importance);

                builder = new Notification.Builder(this, mChannelId);
                mNotifyMgr.createNotificationChannel(mChannel);
            }
            else{
                builder = new Notification.Builder(this);
            }

            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, and the
            // fixed id 1100 makes each post replace the previous notification rather than add
            // another.
            Notification n = builder
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(formattedAddress)
                    .setContentText(content)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(iconResId)
                    .build();
            mNotifyMgr.notify(1100, n);
        }
    }

    private void refreshWeather() {
        boolean isCurrentLocation = preferenceHelper.
                getBooleanSPR("KEY_CURRENT_LOCATION", this);

        Type typeAddress = new com.google.gson.reflect.TypeToken<Address>() {
        }.getType();

        // Resetting the address means a missing preference or an empty list leaves it null, which
        // cancels notification 1100 below.
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper
                    .getObjectSPR("KEY_OBJECT_ADDRESS", typeAddress, this);
        } else {
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() != 0) {
                address = addressList.get(0);
            }
        }

        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }

        // An address without geometry or location is skipped, and any notification already shown
        // stays as it was.
        if (address != null && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {

            formattedAddress = address.getFormatted_address();

            double lat = address.getGeometry().getLocation().getLat();
            double lon = address.getGeometry().getLocation().getLng();

            // WeatherFetchTask builds the key the same way from the same coordinates, so the save
            // and this lookup use one entry.
            String key_address = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            weather = ApplicationModules.getInstance().getWeatherData(this, key_address);
            // Posted before the freshness check, so cached data shows at once even when a network
            // refresh follows.
            showWeatherNotification();

            // Cached data younger than 15 minutes is still used
            if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime()
                    < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.
                        getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }

            // Reached when there is no cache or it is at least 900000 ms (15 × 60 × 1000) old.
            // With auto update off, the notification from the cache is all that is shown.
            if (WeatherUtils.isAutoUpdate(this)) {
                // The response comes back through onSuccess or onError of this service, tagged
                // RequestType.NOTIFI_WEATHER.
                new WeatherDataLoader(RequestType.NOTIFI_WEATHER, this).getWeatherData(lat, lon, 0L);
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String result, String location) {
        // Responses of other request types are ignored.
        if (type.equals(RequestType.NOTIFI_WEATHER)) {

            // Cancelling an earlier task keeps its onPostExecute from running, so only the newest
            // response triggers a post.
            if(weatherTask != null){
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, result);
            // The empty parameter is never read; the response text travels in the constructor.
            weatherTask.execute("");
        }
    }

    /**
     * Errors are ignored, and the notification keeps whatever refreshWeather posted from the
     * cache.
     */
    @Override
    public void onError(RequestType type, int errorCode, String err) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * Parses the response off the main thread into the service's weather, stamps the update time
     * and caches it under the "lat,lng" key. It then posts the notification again. Here the field
     * named address holds the raw response text.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {

        Context context;
        String address;

        WeatherFetchTask(Context context, String address) {
            this.address = address;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchWeather(params);
        }

        protected Boolean fetchWeather(String... args) {
            // This overwrites the service's weather from the background thread. A failed parse
            // sets it to null, and the later post then does nothing, leaving the earlier
            // notification in place.
            weather = WeatherUtils.parseWeather(address);

            if (weather != null) {

                weather.setUpdatedTime(System.currentTimeMillis());

                // The outer address can be null or lack geometry. The try catches the latter, so
                // caching is skipped but the post still happens.
                if (AlarmService.this.address != null) {
                    weather.setAddressFormatted(AlarmService.this.address.getFormatted_address());
                    try {
                        String key_address = WeatherUtils.getLocationKey(AlarmService.this.address.getGeometry().getLocation().getLat(), AlarmService.this.address.getGeometry().getLocation().getLng());

                        ApplicationModules.getInstance().saveWeatherData(context, key_address, weather);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // Always returns true, and notifyResult ignores the value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            notifyResult(result);
        }

        protected void notifyResult(Boolean result) {
            showWeatherNotification();
        }
    }
}
