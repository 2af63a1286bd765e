// Stand-in for Google Mobile Ads' AdView: an empty banner view that never fills and tells its listener so.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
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

    /** Drops the listener, so a destroyed banner tells nobody. */
    public void destroy() {
        adListener = null;
    }
}
