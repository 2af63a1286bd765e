package com.weather.today.forecast.channel.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.SharedPreference;
import com.utility.UtilsLib;

public class ScreenStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The card shows once a day, on the first screen-on after the shown date stored by
        // WeatherNewsManager.saveWeatherNewsShownDate.
        String today = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()) && WeatherNewsManager.isWeatherNewsSupported(context)
                && !today.equals(SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", ""))) {
            context.startService(new Intent(context, GetDataService.class));
        }
    }
}
