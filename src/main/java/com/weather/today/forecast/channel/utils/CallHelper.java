/*
 * A single shared instance holds the call listener. register creates the listener on the
 * application context and adds it to TelephonyManager, and isRegistered only reports whether that
 * happened in this process. The permission helpers never touch the listener; they only check or
 * request the phone-state and coarse-location grants.
 */
package com.weather.today.forecast.channel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.weather.today.forecast.channel.service.LockScreen;

/**
 * Keeps the lock screen out of the way of phone calls: a ringing or answered call stops it.
 */
public class CallHelper {

    private static CallHelper instance;
    private PhoneStateListener callListener;

    /**
     * The instance lives as long as the process, so the listener field is kept across screens.
     */
    public static CallHelper getInstance() {
        if (instance == null) {
            instance = new CallHelper();
        }
        return instance;
    }

    /**
     * True once register has run in this process; the context is not used.
     */
    public boolean isRegistered(Context context) {
        return callListener != null;
    }

    public void register(Context context) {
        // The listener holds the application context, so it keeps no Activity alive.
        final Context appContext = context.getApplicationContext();
        callListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                // Any state other than idle stops the lock screen; going back to idle starts
                // nothing.
                if (state != TelephonyManager.CALL_STATE_IDLE) {
                    appContext.stopService(new Intent(appContext, LockScreen.class));
                }
            }
        };
        TelephonyManager telephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * MainActivity answers request code 1010.
     */
    public void requestPermission(Context context) {
        // The cast needs an Activity context; any other Context type throws ClassCastException.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, 1010);
    }

    /**
     * The location service that follows an IP detection needs the location permission.
     */
    public boolean isIpDetectAllowed(Context context) {
        // Only the coarse location grant is checked.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
