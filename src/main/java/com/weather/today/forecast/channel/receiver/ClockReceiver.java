/*
 * Passes each received broadcast straight to WeatherUtils.updateWidgets with the receiver's
 * context. The intent and its action are ignored, and no state is kept.
 */
package com.weather.today.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.weather.today.forecast.channel.utils.WeatherUtils;

public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WeatherUtils.updateWidgets(context);
    }
}
