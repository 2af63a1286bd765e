package com.weather.today.forecast.channel.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.weather.today.forecast.channel.receiver.LockScreenReceiver;
import com.weather.today.forecast.channel.utils.NotificationHelper;

/**
 * Runs while the lock screen is turned on. Screen on/off reach only a receiver registered at run
 * time, so this service keeps LockScreenReceiver registered; the receiver starts LockScreen.
 */
public class ServiceLockScreen extends Service {

    private LockScreenReceiver lockScreenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // From Android O a background service is stopped within minutes unless in the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.startForegroundNotification(this, 112255);
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        lockScreenReceiver = new LockScreenReceiver();
        registerReceiver(lockScreenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(lockScreenReceiver);
        stopService(new Intent(this, LockScreen.class));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
