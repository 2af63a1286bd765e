/*
 * Starts NotificationService when a broadcast arrives and the KEY_NOTIFICATION_ONGOING preference
 * is true, and otherwise does nothing. Any exception during the preference read or the service
 * start is caught and logged, so the receiver never throws.
 */
package com.weather.today.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.utility.DebugLog;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.service.NotificationService;

public class AlarmOngoingNotification extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            boolean isOnGoing = PreferenceHelper.
                    getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
            if (isOnGoing) {
                Intent startServiceNotifi = new Intent(context, NotificationService.class);
                // From Android O on, a service started from the background must use
                // startForegroundService and then promote itself to the foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(startServiceNotifi);
                } else {
                    context.startService(startServiceNotifi);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
