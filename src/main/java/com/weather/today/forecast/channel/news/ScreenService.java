/*
 * Keeps a screen-state receiver registered through WeatherNewsManager for as long as the service
 * lives, and runs in the foreground from Android O on.
 */
package com.weather.today.forecast.channel.news;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.weather.today.forecast.channel.utils.NotificationHelper;

public class ScreenService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Unregistering first, with any failure ignored, keeps repeated starts from adding a
            // second registration; START_STICKY asks the system to recreate the service after it
            // is killed.
            WeatherNewsManager.unregisterScreenReceiver(this);
        } catch (Exception ignored) {
        }
        WeatherNewsManager.registerScreenReceiver(this);
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O a background service is stopped within minutes unless in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.startForegroundNotification(this, 112266);
        }
    }

    @Override
    public void onDestroy() {
        try {
            WeatherNewsManager.unregisterScreenReceiver(this);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
