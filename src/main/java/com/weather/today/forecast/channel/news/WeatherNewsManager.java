/*
 * Static helpers for the weather news feature, kept in preferences. They record the day the news
 * was last shown and count how often the turn-off description has been shown. They also store an
 * enabled flag. Changing the flag posts WEATHER_NEWS_STATUS_CHANGED on the default EventBus, then
 * starts or stops ScreenService. A single static ScreenStateReceiver for screen on and off
 * broadcasts is registered and unregistered through this class.
 */
package com.weather.today.forecast.channel.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Event;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsManager {

    /**
     * Only the receiver from the latest registerScreenReceiver call is kept here, and that is the
     * one unregisterScreenReceiver removes.
     */
    private static ScreenStateReceiver screenStateReceiver;

    public static void saveWeatherNewsShownDate(Context context) {
        // Storing the date as a dd/MM/yyyy string keeps only the day, so anything comparing this
        // value can tell whether the news was already shown today.
        String currentDate = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", currentDate);
    }

    public static void incrementTurnOffCount(Context context) {
        // Read, add one, write back; two callers racing can both read the same count and store the
        // same result.
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", count + 1);
    }

    public static boolean shouldShowTurnOffDescription(Context context) {
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        // The description shows for counts 0 through 9; after the tenth incrementTurnOffCount the
        // count is 10 and this returns false.
        return count < 10;
    }

    public static void setWeatherNewsEnabled(Context context, boolean isEnable) {
        // The flag is saved before the event is posted, so subscribers that read
        // isWeatherNewsSupported see the new value.
        SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", isEnable);
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
        if (isEnable) {
            startScreenService(context);
        } else {
            stopScreenService(context);
        }
    }

    public static void registerScreenReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // A new receiver is created on every call and replaces the one held in the static
            // field.
            screenStateReceiver = new ScreenStateReceiver();
            context.registerReceiver(screenStateReceiver, filter);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public static void unregisterScreenReceiver(Context context) {
        try {
            // Only the instance that was registered can be unregistered
            if (screenStateReceiver != null) {
                context.unregisterReceiver(screenStateReceiver);
                screenStateReceiver = null;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public static void startScreenService(Context context) {
        // Stops any running instance first, so each enable sends a fresh start request.
        stopScreenService(context);
        Intent intent = new Intent(context, ScreenService.class);
        context.startService(intent);
    }

    public static void stopScreenService(Context context) {
        Intent intent = new Intent(context, ScreenService.class);
        context.stopService(intent);
    }

    public static boolean isWeatherNewsSupported(Context context) {
        // Defaults to true, so the feature counts as enabled until setWeatherNewsEnabled has
        // stored false.
        return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
    }
}
