/*
 * Shows the stored weather for the first saved address as a card drawn in a system overlay window,
 * above a full-screen tinted activity that closes on any touch. onCreate returns at once when
 * BaseApplication reports a visible activity; otherwise it inflates the card, binds its views,
 * attaches it to the window manager if overlay drawing is allowed, fills it through loadWeather,
 * records the showing with WeatherNewsManager and starts a banner load. loadAd falls back through
 * two more ad ids on failure. finish detaches the overlay before closing, and the card's buttons
 * either close it or open MainActivity after stopping the LockScreen service.
 */
package com.weather.today.forecast.channel.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.bisoft.live.weather.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.AppConfig;
import com.weather.today.forecast.channel.BaseApplication;
import com.weather.today.forecast.channel.MainActivity;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.utils.BackgroundUtils;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.Currently;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.service.LockScreen;
import com.weather.today.forecast.channel.weather.customview.TextViewIos;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {

    private static ArrayList<Activity> activityStack = new ArrayList<>();

    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;

    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;

    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;

    @BindView(R.id.tvDate)
    TextView tvDate;

    @BindView(R.id.tvHour)
    TextView tvHour;

    @BindView(R.id.tvHourType)
    TextView tvHourType;

    @BindView(R.id.tvSummary)
    TextView tvSummary;

    @BindView(R.id.tv_address_name)
    TextView tvAddressName;

    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;

    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;

    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;

    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;

    @BindView(R.id.tvWind)
    TextView tvWind;

    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;

    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;

    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;

    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;

    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;

    private Context context;
    private Unbinder unbinder;
    private WeatherEntity weatherEntity;
    private Currently currently;
    private Address address;

    /**
     * Offset of the displayed location's zone in milliseconds, daylight saving included, passed to
     * every date and time label.
     */
    private int timeOffsetMillis = 0;

    /**
     * Card and content sizes in dp, turned into pixels by adjustContentLayout; the larger content
     * height is chosen while the turn-off description is shown.
     */
    final int cardWidthDp = 326;
    final int contentHeightWithAdDp = 285;
    final int contentHeightNoAdDp = 255;
    final int iconSizeDp = 160;
    final int minHeightDp = 180;
    final int bannerHeightDp = 103;

    /**
     * Assigned in onCreate after the visibility check, so it is still null when that check
     * finishes the activity.
     */
    WindowManager windowManager;
    View overlayView;

    /**
     * True when the card was attached; without it only the tinted backdrop appears.
     */
    boolean canDrawOverlays;

    View backgroundView;
    /**
     * Counts taps on the card's background image; see onClickContainer.
     */
    int clickCount = 0;

    private AdView adView;
    /**
     * Index of the fallback ad id in use, from 0 to 2; set back to 0 after a successful load or
     * after the last id fails.
     */
    private int adRetryCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("CheckAct", "onCreate " + BaseApplication.isActivityVisible());
        // Checked before any view or window work, so an early exit leaves every field null; finish
        // copes with that.
        if (BaseApplication.isActivityVisible()) {
            finish();
            return;
        }

        // Full-screen tinted backdrop that serves as the activity's only content; the card itself
        // lives in a separate window.
        backgroundView = new View(this);
        backgroundView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundView.setBackgroundColor(getResources().getColor(R.color.news_dialog));
        // Touches outside the card reach this backdrop because of FLAG_NOT_TOUCH_MODAL below, so
        // tapping around the card closes the dialog; returning false leaves the event unconsumed.
        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                finish();
                return false;
            }
        });

        setContentView(backgroundView);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        context = this;

        // Inflated with no parent because it is attached to the window manager, not to this
        // activity's layout.
        overlayView = layoutInflater.inflate(R.layout.view_weather_news, null);
        unbinder = ButterKnife.bind(this, overlayView);

        int LAYOUT_FLAG;
        // From Android O, overlay windows must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // WRAP_CONTENT sizes the window to the card; NOT_TOUCH_MODAL passes outside touches to
        // windows behind, NOT_FOCUSABLE keeps key input away from the card, and SHOW_WHEN_LOCKED
        // lets it appear over the lock screen.
        WindowManager.LayoutParams windowLP = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED), PixelFormat.TRANSLUCENT);

        // The runtime overlay check exists only from Android M; earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canDrawOverlays = Settings.canDrawOverlays(this);
        } else {
            canDrawOverlays = true;
        }

        // If skipped, later removeView calls throw because the view was never added; every such
        // call sits inside a catch.
        if (canDrawOverlays) {
            //Add view to windowManager with params
            windowManager.addView(overlayView, windowLP);
        }

        // May call finish when no address or weather data is usable; onCreate still runs the steps
        // below afterwards.
        loadWeather();

        //Html data turn off description
        com.d.a.a.HtmlBuilder description = new com.d.a.a.HtmlBuilder();
        // Builds white description text, a space, then a bold colored app-settings label as HTML
        // for the link view.
        description.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().text(" ");
        description.bold().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();

        // The two-argument Html.fromHtml exists from Android N; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvLinkToAppSettings.setText(Html.fromHtml(description.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            tvLinkToAppSettings.setText(Html.fromHtml(description.toString()));
        }

        // Both this check and the one in adjustContentLayout run before the two WeatherNewsManager
        // updates below.
        if (WeatherNewsManager.shouldShowTurnOffDescription(context)) {
            llTurnOffFeature.setVisibility(View.VISIBLE);
        } else {
            llTurnOffFeature.setVisibility(View.GONE);
        }

        // Recorded on every showing that gets past the visibility check, even one that loadWeather
        // has already finished.
        WeatherNewsManager.incrementTurnOffCount(context);
        WeatherNewsManager.saveWeatherNewsShownDate(context);

        // Starts with the first of three ad ids; loadAd moves to the retry ids on failure.
        loadAd(getString(R.string.banner_medium_ad_weather_news_retry_0));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unbinder and adView stay null when onCreate exited early or ads were not loaded.
        if (unbinder != null) {
            unbinder.unbind();
        }
        if (adView != null) {
            adView.destroy();
        }

        // finish normally detaches the overlay and nulls it first, so this removal usually throws;
        // the exception is only printed.
        try {
            windowManager.removeView(overlayView);
            windowManager.removeViewImmediate(overlayView);
            overlayView = null;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception exception) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void loadAd(String adsId) {
        // No banner is requested when ads are disabled or there is no network, and the ad
        // container stays empty.
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(context)) {
            // Each call replaces the adView field with a new banner; the listener reads the field,
            // so after a retry it acts on the newest banner.
            adView = AdBannerLoader.loadBanner(context, adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (adView != null) {
                        adView.setVisibility(View.GONE);
                    }

                    DebugLog.loge("\n---\nadsId: " + adsId + "\nretryadsnews: " + adRetryCount + "\n---");
                    // Trace: retry_0 fails with count 0, count becomes 1 and retry_1 loads; that
                    // fails, count becomes 2 and retry_2 loads; if that fails too, count 2 fails
                    // this test and is reset, so at most three ids are tried.
                    if (adRetryCount < 2) {
                        //hide current adview
                        if (adView != null) {
                            if (adView.getParent() != null) {
                                ((ViewGroup) adView.getParent()).removeView(adView);
                            }
                        }

                        // Incremented before choosing the id, so 1 selects retry_1 and 2 selects
                        // retry_2.
                        adRetryCount++;

                        if (adRetryCount == 1) {
                            loadAd(getString(R.string.banner_medium_ad_weather_news_retry_1));
                        } else if (adRetryCount == 2) {
                            loadAd(getString(R.string.banner_medium_ad_weather_news_retry_2));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // A success resets the fallback sequence so a later failure starts again at
                    // retry_1.
                    adRetryCount = 0;
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Places the banner into the ad container on the card; visibility is then switched by
            // the listener above.
            AdBannerLoader.show(llAdsWeatherNews, adView);

        }
    }

    /**
     * Sets the content block's height and the card's width in pixels from the dp constants.
     */
    private void adjustContentLayout() {
        int contentHeight = 0;

        if (!WeatherNewsManager.shouldShowTurnOffDescription(context)) {
            contentHeight = contentHeightNoAdDp;
        } else {
            contentHeight = contentHeightWithAdDp;
        }

        // Both casts require the views to sit in a RelativeLayout in view_weather_news; any other
        // parent type throws ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        layoutParams.height = UtilsLib.convertDPtoPixel(context, contentHeight);
        llContentNews.setLayoutParams(layoutParams);

        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        layoutParams1.width = UtilsLib.convertDPtoPixel(context, cardWidthDp);
        containerWeatherNews.setLayoutParams(layoutParams1);
    }

    public void loadWeather() {
        // Kept hidden until the weather data has been read, so a failed load never shows an empty
        // card.
        containerWeatherNews.setVisibility(View.GONE);

        adjustContentLayout();

        List<Address> addressList = ApplicationModules.getAddressList(context);

        // No saved address means nothing to show, so the dialog closes.
        if (addressList == null || addressList.isEmpty()) {
            finish();
            return;
        }

        // Any exception from here on, such as a null geometry, no stored weather or an empty daily
        // list, lands in the catch below and closes the dialog.
        try {
            address = addressList.get(0);
            String location = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, location);

            currently = weatherEntity.getCurrently();
            // The first daily entry supplies the min and max temperatures shown next to the
            // current one.
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);

            containerWeatherNews.setVisibility(View.VISIBLE);

            try {
                // The offset string is in hours: "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms; an
                // unparsable value keeps 0.
                timeOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {

            }

            // Both branches end with the zone's current offset, daylight saving included,
            // replacing the parsed value: the device zone for the current address, the forecast's
            // named zone otherwise. Example: raw offset 3,600,000 plus DST savings 3,600,000 gives
            // 7,200,000 during summer time.
            if (address.isCurrentAddress) {
                int defaultOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    defaultOffset += TimeZone.getDefault().getDSTSavings();
                }
                if (timeOffsetMillis != defaultOffset) {
                    timeOffsetMillis = defaultOffset;
                }
            } else {
                // An unrecognized zone id makes TimeZone.getTimeZone return GMT, so the offset
                // becomes 0.
                TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int defaultOffset = tz.getRawOffset();
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    defaultOffset += tz.getDSTSavings();
                }
                if (timeOffsetMillis != defaultOffset) {
                    timeOffsetMillis = defaultOffset;
                }
            }

            int icon = WeatherUtils.getIconResource(currently.getIcon());
            // A summary containing "Humid" replaces the condition icon with the humidity drawable;
            // the background still follows the icon code.
            if (currently.getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }

            ivBackgroundWeatherNews.setImageResource(BackgroundUtils.getBackgroundResource(currently.getIcon()));
            ivSummary.setImageResource(icon);

            // The hour is first set in 24-hour form with an empty suffix, then overwritten below
            // when the 12-hour setting is on.
            tvDate.setText(TimeFormatter.formatDate(context, timeOffsetMillis));
            tvHour.setText(TimeFormatter.formatTime(timeOffsetMillis, "HH:mm"));
            tvHourType.setText("");

            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(TimeFormatter.formatTime(timeOffsetMillis, "hh:mm"));
                tvHourType.setText(TimeFormatter.formatTime(timeOffsetMillis, "a"));
            }

            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());

            // Stored temperatures are shown unchanged for Fahrenheit and passed through toCelsius
            // otherwise, so they are treated as Fahrenheit; only the current value goes through
            // formatTemperature. Example: 71.6 rounds to "72".
            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText("" + Math.round(currently.getTemperature()));
                tvMinTemperature.setText("" + Math.round(dataDay.getTemperatureMin()));
                tvMaxTemperature.setText("" + Math.round(dataDay.getTemperatureMax()));
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.toCelsius(currently.getTemperature()))));
                tvMinTemperature.setText("" + Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMin())));
                tvMaxTemperature.setText("" + Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMax())));
                tvTypeTemperature.setText("C");
            }

            String wCurrently = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String wBearing = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            // Wind label reads as the formatted speed, a comma, then the direction name.
            tvWind.setText(wCurrently + ", " + wBearing);

            // Rain label: optional "(type)", a space, the probability as a whole percent, then
            // "%".
            StringBuilder stringBuilder = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                stringBuilder.append("(");
                stringBuilder.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
                stringBuilder.append(")");
            }

            float rainProb = 0;
            try {
                stringBuilder.append(" ");

                // A null probability counts as "0"; "0.5" becomes (int)(100 × 0.5) = 50, giving
                // "(type) 50%" or " 50%" before trimming.
                rainProb = Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability());
                stringBuilder.append((int) (100 * rainProb));
            } catch (NumberFormatException e) {
                // On a parse failure " 0" follows the space already appended, so the label still
                // ends in "0%".
                stringBuilder.append(" 0");
            }

            stringBuilder.append("%");

            // Trimming drops the leading space left when there is no precipitation type.
            tvRainProbability.setText(stringBuilder.toString().trim());

        } catch (Exception e) {
            // Closes the dialog before printing the cause, so any failure while filling the card
            // hides it.
            finish();
            e.printStackTrace();
            return;
        }

    }

    @Override
    public void finish() {

        // Also runs from the early exit in onCreate, where windowManager and backgroundView are
        // still null; each step is wrapped so those exceptions are only printed.
        try {
            windowManager.removeView(overlayView);
            windowManager.removeViewImmediate(overlayView);
            overlayView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Clears the tint before super.finish so the backdrop shows no color while the
            // activity closes.
            backgroundView.setBackgroundColor(getResources().getColor(R.color.transparent));
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.finish();

        Log.d("CheckAct", "finish");
    }

    /**
     * Failures to stop the LockScreen service are printed and do not block opening the app.
     */
    private void stopLockScreenService() {
        try {
            context.stopService(new Intent(context, LockScreen.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openMainActivity() {
        stopLockScreenService();
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK starts MainActivity in its own task, and CLEAR_TOP drops any activities above
        // an existing MainActivity instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        // Closes the dialog and detaches the overlay after MainActivity has been started.
        finish();
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        finish();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        openMainActivity();
    }

    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        // the second tap on the card opens the app
        clickCount++;
        // clickCount is never reset, but openMainActivity finishes the activity, so the open
        // happens once.
        if (clickCount >= 2) {
            openMainActivity();
        }
    }

}
