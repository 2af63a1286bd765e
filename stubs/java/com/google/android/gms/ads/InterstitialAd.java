// Stand-in for Google Mobile Ads' InterstitialAd: never loads, tells its listener so, and shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** No ad is ever filled: the listener's onAdFailedToLoad(ERROR_CODE_NO_FILL) follows on the main thread. */
    public void loadAd(AdRequest request) {
        NoFill.tell(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so nothing is shown. */
    public void show() {
    }
}
