// Stand-in for Google Mobile Ads' MobileAds: initialisation and app-wide settings, kept but unused.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static boolean appMuted;

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
