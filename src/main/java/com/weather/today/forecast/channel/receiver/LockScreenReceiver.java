/*
 * Decides on each broadcast whether the LockScreen service runs. When the lock screen setting is
 * off, it releases the lock screen and returns. Otherwise it records the phone's call state in two
 * volatile fields when the call permission is granted, and stops any running LockScreen service.
 * It starts the service again only for boot or screen-on broadcasts, and only when auto update and
 * KEY_LOCK_SCREEN are on, no call is ringing or active, and at least one address is saved. Every
 * other case releases the lock screen.
 */
package com.weather.today.forecast.channel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.utility.DebugLog;
import com.weather.today.forecast.channel.utils.CallHelper;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.service.LockScreen;

import java.util.List;

public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * These flags last only as long as this receiver instance. Without the call permission they
     * keep their previous values.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isLockScreen = PreferenceHelper.isLockScreenEnable(context);
        if (isLockScreen == false) {
            WeatherUtils.releaseLockScreen(context);
            return;
        }
        String action = intent.getAction();

        // Track the call state so the lock screen is not shown during a call
        if (CallHelper.getInstance().hasPermission(context)) {
            TelephonyManager telephony =
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int callState = telephony.getCallState();
            switch (callState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    isRinging = true;
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isRinging = false;
                    isOffHook = true;
                    break;

                case TelephonyManager.CALL_STATE_IDLE:

                    DebugLog.loge("CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;
                    break;
            }

        }

        Intent serviceLockScreen = new Intent(context, LockScreen.class);
        // The service is always stopped first, so it runs again only if the else branch below
        // restarts it.
        context.stopService(serviceLockScreen);

        boolean isAutoUpdate = WeatherUtils.isAutoUpdate(context);

        boolean isLockscreen = isAutoUpdate ? true : false;

        // && binds tighter than ||, so the action part reads "neither boot nor screen-on". For
        // example, a screen-off broadcast with every setting enabled fails both equals checks and
        // releases the lock screen.
        if (isLockscreen == false || action.equals(Intent.ACTION_BOOT_COMPLETED) == false
                && action.equals(Intent.ACTION_SCREEN_ON) == false || isOffHook == true
                || isRinging == true || PreferenceHelper.
                getBooleanSPR("KEY_LOCK_SCREEN", context) == false) {
            WeatherUtils.releaseLockScreen(context);
        } else {
            try {
                List<Address> addressList = ApplicationModules.getAddressList(context);
                // An empty address list means there is nothing to show, so the service stays
                // stopped.
                if (!addressList.isEmpty()) {
                    context.startService(serviceLockScreen);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }

    }
}
