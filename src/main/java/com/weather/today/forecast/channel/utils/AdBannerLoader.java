/*
 * Builds AdMob views and returns them with their first load already requested, so results arrive
 * later through the caller's AdListener. Every banner method ends in load, and each differs only
 * in size or ad unit id; createBanner takes the main banner id from resources. show and loadAd do
 * no loading: they place a banner kept in AdHolder's static fields into a container.
 */
package com.weather.today.forecast.channel.utils;

import android.content.Context;
import android.view.ViewGroup;

import com.bisoft.live.weather.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.weather.today.forecast.channel.weather.AdHolder;

public class AdBannerLoader {

    public static AdView loadBanner(Context context, String adUnitId, AdListener listener) {
        return load(context, AdSize.BANNER, adUnitId, listener);
    }

    public static AdView loadMediumBanner(Context context, String adUnitId, AdListener listener) {
        return load(context, AdSize.MEDIUM_RECTANGLE, adUnitId, listener);
    }

    public static AdView createBanner(Context context, AdListener listener) {
        return loadBanner(context, context.getString(R.string.banner_id_main), listener);
    }

    private static AdView load(Context context, AdSize size, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        // The listener is set before loadAd so it receives the outcome of this first request.
        adView.loadAd(new AdRequest.Builder().build());
        return adView;
    }

    public static InterstitialAd loadInterstitial(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
        return interstitialAd;
    }

    /**
     * Moves a loaded banner into the container; nothing happens while there is no banner.
     */
    public static void show(ViewGroup container, AdView banner) {
        if (container == null || banner == null) {
            return;
        }
        // A View may have only one parent and addView throws otherwise, so the banner is detached
        // from any earlier container first.
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        // Afterwards the container holds only this banner.
        container.removeAllViews();
        container.addView(banner);
    }

    /**
     * The main slot takes the main banner, the native slot the medium page banner.
     */
    public static void loadAd(ViewGroup container, int adType) {
        // Any type other than AD_TYPE_NATIVE gets the main banner; a null AdHolder field makes
        // show return without changes.
        show(container, adType == AdHolder.AD_TYPE_NATIVE ? AdHolder.pageBanner : AdHolder.mainBanner);
    }
}
