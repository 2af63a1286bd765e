// Stand-in for the app maker's com.utility.DebugLog: debug and error logging through android.util.Log.
package com.utility;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void logd(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void loge(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void loge(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
