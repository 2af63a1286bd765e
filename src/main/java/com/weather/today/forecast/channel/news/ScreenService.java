package com.weather.today.forecast.channel.news;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ScreenService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unregistering first keeps repeated start commands from stacking receivers. Any exception
        // is ignored so registration always proceeds.
        try {
            WeatherNewsManager.unregisterScreenReceiver(this);
        } catch (Exception ignored) {
        }
        WeatherNewsManager.registerScreenReceiver(this);
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the receiver again.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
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
