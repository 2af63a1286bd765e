package com.weather.today.forecast.channel.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Tells whether the user lets the app post notifications; the notification toggles depend on it.
 */
public class NotificationAccess {

    private Context context;

    public NotificationAccess(Context context) {
        this.context = context;
    }

    public boolean isEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
