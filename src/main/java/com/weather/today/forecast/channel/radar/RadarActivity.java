/*
 * Shows a radar map from a web page inside a WebView, centred on a location passed in the
 * launching intent, with a chosen radar overlay type. onCreate restores the saved type and reads
 * the location extras before creating the presenter and building the page URL, because both use
 * them. Later changes of type or location are not applied by reloading. They run JavaScript in the
 * loaded page that sets the overlay, its metric and the map centre. Until a load finishes, the
 * page is hidden behind a progress view, with a 90 second timeout. A drop-down menu view picks the
 * type and calls back through onRadarTypeSelected. A banner ad is added when ads are enabled and
 * the device is online.
 */
package com.weather.today.forecast.channel.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bisoft.live.weather.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.AppConfig;
import com.weather.today.forecast.channel.activities.BaseActivity;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.utils.radar.RadarTypeUtils;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.AppSettings;
import com.weather.today.forecast.channel.models.radar.RadarType;
import com.weather.today.forecast.channel.radar.dropmenu.RadarDropMenuView;
import com.weather.today.forecast.channel.weather.AdHolder;

public class RadarActivity extends BaseActivity
        implements RadarView {


    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;

    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;

    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;

    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;

    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;

    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;

    @BindView(R.id.web_view_radar)
    WebView webViewRadar;

    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;

    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;

    private RadarPresenter radarPresenter;
    private RadarDropMenuView overlayView;
    private Context context;
    private String addressName;
    /**
     * True while the type menu is shown; toggleDropMenu flips it and onRadarTypeSelected resets
     * it.
     */
    private boolean dropMenuOpen = false;
    /**
     * Reset in onPageStarted and set in onPageFinished, so each page load reveals the WebView at
     * most once.
     */
    private boolean initialPageLoaded = false;

    /**
     * Remain 0.0 when the intent has no ADDRESS_NAME extra, and the page URL is then built with
     * lat=0.0&lng=0.0.
     */
    private double addressLat = 0.0;
    private double addressLng = 0.0;

    /**
     * The radar type key; it drives the overlay name, metric, URL parameters and title through
     * RadarTypeUtils.
     */
    private String radarType = RadarTypeUtils.DEFAULT_TYPE;

    /**
     * Created lazily on the UI thread by startPageTimeout or onPageFinished, so posted tasks run
     * on the main looper.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        radarType = PreferenceHelper.getRadarType(context);
        // An empty stored type falls back to the default so later lookups always get a key.
        if (radarType.isEmpty()) {
            radarType = RadarTypeUtils.DEFAULT_TYPE;
        }
        // Must run before the presenter and setupWebView, which read addressName, addressLat and
        // addressLng.
        readIntentExtras();
        radarPresenter = new RadarPresenter(context, addressName, addressLat, addressLng);
        radarPresenter.attachView(this);
        radarPresenter.refresh();
        loadAds();
        setupWebView();
        tvTypeRadar.setText(RadarTypeUtils.getTitle(context, radarType));
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Latitude and longitude are read only when ADDRESS_NAME is present; a missing coordinate
        // defaults to 0.
        if (extras != null && extras.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            addressLat = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
            addressLng = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
            // Returns the address name to the caller as the result of this activity.
            setResult(RESULT_OK, new Intent().putExtra("ADDRESS_NAME", addressName));
        }
    }

    private void toggleDropMenu() {
        // Only opening needs a network. Offline with the menu closed shows a toast and leaves it
        // closed; offline with the menu open still closes it.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            // A new menu view is created each time the menu opens; hideDropMenu removes all
            // children, so views do not pile up.
            overlayView = new RadarDropMenuView(getContext(), this);
            frDropMenuRadar.addView(overlayView);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }


    @OnClick(R.id.btn_radar_gift)
    void onShowGift() {
    }

    @OnClick(R.id.btn_back_radar)
    void onBack() {
        onBackPressed();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Re-centres the current page on the stored coordinates and reapplies the overlay; the
        // page itself is not reloaded.
        loadLocation(addressLat, addressLng);
    }


    @Override
    public void showSettings(AppSettings appSettings) {

    }


    @OnClick({R.id.btn_drop_menu_radar, R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }


    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // The menu is closed directly rather than through toggleDropMenu, so no network check
        // applies.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        // The parameter shadows the field; storing the type here makes later reloads and location
        // changes reuse it.
        this.radarType = radarType.type;
        applyOverlayLayer(radarType.type);
    }

    void applyOverlayLayer(String type) {
        // Builds a script of the form W.store.set('overlay', '<overlay name>') and runs it in the
        // current page through a javascript: URL.
        final StringBuilder builder = new StringBuilder();
        builder.append("W.store.set('overlay', '")
                .append(RadarTypeUtils.getOverlayName(type))
                .append("')");
        webViewRadar.loadUrl("javascript:" + builder.toString());
        DebugLog.loge("changeLayer\n" + builder.toString());
        // The metric is applied after the overlay switch, for the overlay just selected.
        applyOverlayMetric(type);
    }

    void applyOverlayMetric(String type) {
        final String metricType = RadarTypeUtils.getMetric(getContext(), type);
        // Types with no metric stop here; otherwise the script is W.overlays.<overlay
        // name>.setMetric('<metric>').
        if (metricType.isEmpty()) {
            return;
        }
        final StringBuilder builder = new StringBuilder();
        builder.append("W.overlays." + RadarTypeUtils.getOverlayName(type) + ".setMetric('")
                .append(metricType)
                .append("')");
        webViewRadar.loadUrl("javascript:" + builder.toString());
        DebugLog.loge("changeMetric:\n" + builder.toString());
    }

    @Override
    public void showRadarUrl(String url) {
        tvAddressRadar.setText(url);
        // The title comes from the stored preference, not from the radarType field of this
        // activity.
        tvTypeRadar.setText(RadarTypeUtils.getTitle(context, PreferenceHelper.getRadarType(context)));
    }

    public void loadLocation(double lat, double lng) {
        try {
            // The coordinates are stored first, so a later reload re-centres on the new location.
            this.addressLat = lat;
            this.addressLng = lng;
            // For lat 10.5 and lng -20.25 this runs W.maps.setView([10.5,-20.25]) in the page.
            webViewRadar.loadUrl("javascript:" + "W.maps.setView([" + lat + "," + lng + "])");
            applyOverlayLayer(radarType);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {
        // The initial URL carries the coordinates, the overlay name and any type-specific
        // parameters, so the first load already shows the chosen type.
        String url = "https://radar.app-host.example/en/radar-mobile?lat=" + addressLat + "&lng=" + addressLng
                + "&overlay=" + RadarTypeUtils.getOverlayName(radarType) + RadarTypeUtils.getUrlParams(getContext(), radarType);
        // JavaScript is enabled before loadUrl, because the page and the later javascript: calls
        // need it.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        try {
            webViewRadar.onResume();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows the load progress as a percentage, so 45 becomes "45%".
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception ignored) {
                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The page stays hidden behind the progress view until this load finishes, and
                // the timeout starts.
                initialPageLoaded = false;
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                startPageTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    if (handler == null) {
                        handler = new Handler();
                    }
                    // The load finished, so the pending timeout is cancelled before it can stop
                    // the page.
                    handler.removeCallbacks(hideProgressTask);
                } catch (Exception ignore) {
                }
                // The flag is reset when a page starts, so each load is revealed once.
                if (!initialPageLoaded) {
                    initialPageLoaded = true;
                    // Posting with no delay runs showPage after this callback returns.
                    handler.postDelayed(() -> showPage(), 0);
                }
            }

            private void showPage() {
                // The null check skips the reveal when the bound views are not available.
                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Load errors are only logged; visibility is still left to onPageFinished and the
                // timeout.
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }
        });
    }

    // Stops a page load that takes too long and hides the progress view
    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            // This task hides only the progress view; it does not make the WebView visible.
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    private void startPageTimeout() {
        if (handler == null) {
            handler = new Handler();
        }
        // Removing before posting means a new page start restarts the 90 000 ms (90 second)
        // countdown instead of stacking a second one.
        handler.removeCallbacks(hideProgressTask);
        handler.postDelayed(hideProgressTask, 90000L);
    }

    public void loadAds() {
        // The gift button is hidden whether or not an ad is loaded.
        btnRadarGift.setVisibility(View.GONE);
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(context)) {
            return;
        }
        // The banner is stored in the shared static AdHolder.bannerView. It becomes visible only
        // after an ad loads and is hidden when loading fails.
        AdHolder.bannerView = AdBannerLoader.createBanner(getContext(), new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                if (AdHolder.bannerView != null) {
                    AdHolder.bannerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (AdHolder.bannerView != null) {
                    AdHolder.bannerView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Hands the banner and the llAdsRadar container to AdBannerLoader.show.
        AdBannerLoader.show(llAdsRadar, AdHolder.bannerView);
    }

    @Override
    protected void onDestroy() {
        try {
            // Stops the page and cancels the timeout, so the task does not touch views after the
            // activity is gone, then detaches the presenter.
            webViewRadar.stopLoading();
            if (handler != null) {
                handler.removeCallbacks(hideProgressTask);
            }
            radarPresenter.detachView();
        } catch (Exception exp) {
            // ignore
        }
        // Exceptions above are swallowed, so super.onDestroy always runs.
        super.onDestroy();
    }
}
