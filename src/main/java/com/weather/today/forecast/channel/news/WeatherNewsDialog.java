/*
 * Builds and shows a full-width card window with the current weather for the first saved address,
 * read back from the weather cache, plus an optional banner and a link to app settings. show
 * inflates the layout, binds the views, opens the window and fills it through bindWeatherData. A
 * failure while binding data dismisses the window, which reaches the caller's dismiss listener.
 * loadAds places a banner and grows the background image, and releaseBindings clears the views
 * once the card is gone. The click handlers close the card and may bring up MainActivity, first
 * stopping the LockScreen service if it is running.
 */
package com.weather.today.forecast.channel.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.google.android.gms.ads.AdView;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.BaseApplication;
import com.weather.today.forecast.channel.MainActivity;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.weather.Currently;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.service.LockScreen;
import com.weather.today.forecast.channel.utils.AdBannerLoader;
import com.weather.today.forecast.channel.utils.BackgroundUtils;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.weather.customview.TextViewIos;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tvTemperature)
    TextViewIos tvTemperature;
    @BindView(R.id.tvTypeTemperature)
    TextView tvTypeTemperature;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;

    /**
     * Milliseconds added to the clock when formatting date and time; bindWeatherData sets it from
     * the location's time zone.
     */
    private int timeZoneOffset = 0;
    private Dialog dialog;
    private Context context;
    private Address address;
    private WeatherEntity weatherEntity;
    private Currently currently;
    /**
     * Set by show; releaseBindings passes through it to clear the bound views, and it stays null
     * if show never bound them.
     */
    private Unbinder unbinder;

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show(final Context context, final DialogInterface.OnDismissListener listener) {
        try {
            this.context = context;
            // Inflated with no parent, because the dialog supplies the container through
            // setContentView.
            final View view = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);
            unbinder = ButterKnife.bind(this, view);
            // The link text is a white description, a space, then the settings label in bold blue;
            // it is built as HTML and parsed into styled text.
            final com.d.a.a.HtmlBuilder htmlBuilder = new com.d.a.a.HtmlBuilder();
            htmlBuilder
                    .font()
                    .color(Color.WHITE)
                    .text(context.getString(R.string.lbl_turn_off_feature_description))
                    .close()
                    .text(" ");
            htmlBuilder
                    .bold()
                    .font()
                    .color(Color.parseColor("#42A8D0"))
                    .text(context.getString(R.string.lbl_app_settings))
                    .close();
            // The Html.fromHtml overload with a mode flag exists only from API 24; older releases
            // use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                tvLinkToAppSettings.setText(Html.fromHtml(htmlBuilder.toString()));
            }
            dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back presses and outside touches do not close the card; it closes only through
            // dismissDialog.
            dialog.setCancelable(false);
            dialog.setContentView(view);
            // An overlay window type lets a Service context, which has no activity window, show
            // the dialog; from API 26 only TYPE_APPLICATION_OVERLAY is allowed for it.
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.setOnDismissListener(listener);
            // Copying the current attributes and changing only size and gravity keeps the window
            // type set above.
            final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);
            // Data is bound right after show, so a failed binding can dismiss the dialog and tell
            // the listener.
            dialog.show();
            bindWeatherData();
            // This is decided before incrementTurnOffCount counts the current showing, so it sees
            // earlier showings only.
            if (WeatherNewsManager.shouldShowTurnOffDescription(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }
            WeatherNewsManager.incrementTurnOffCount(this.context);
            // Recording the date is what stops ScreenStateReceiver from starting GetDataService
            // again on the same day.
            WeatherNewsManager.saveWeatherNewsShownDate(this.context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void releaseBindings() {
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    public void loadAds(AdView adView) {
        // A null banner, as when ads are off or the device is offline, leaves the layout
        // untouched; otherwise the background grows by 103 dp to make room for the ad.
        if (adView != null) {
            AdBannerLoader.show(llAdsWeatherNews, adView);
            updateBackgroundHeight(103);
        }
    }

    public void updateBackgroundHeight(int dp) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        // The height is the content height (285 dp with the turn-off note, 255 without) plus dp,
        // so with a banner and no note it is 255 + 103 = 358 dp, converted to pixels for this
        // screen.
        params.height = UtilsLib.convertDPtoPixel(context, (WeatherNewsManager.shouldShowTurnOffDescription(context) ? 285 : 255) + dp);
        ivBackgroundWeatherNews.setLayoutParams(params);
    }

    /**
     * Sizes the content block to the background's base height and fixes the card at 326 dp wide.
     */
    private void updateLayoutSizes() {
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
            params.height = UtilsLib.convertDPtoPixel(context, WeatherNewsManager.shouldShowTurnOffDescription(context) ? 285 : 255);
            llContentNews.setLayoutParams(params);
        }
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
            params.width = UtilsLib.convertDPtoPixel(context, 326);
            containerWeatherNews.setLayoutParams(params);
        }
    }

    public void bindWeatherData() {
        // The card stays hidden until the data is read; a failure below dismisses the window
        // instead of revealing the card.
        containerWeatherNews.setVisibility(View.GONE);
        updateLayoutSizes();
        final List<Address> addressList = ApplicationModules.getAddressList(context);
        // No saved address means there is nothing to show, so the window closes at once.
        if (addressList == null || addressList.isEmpty()) {
            dismissDialog();
            return;
        }
        try {
            address = addressList.get(0);
            // Get current string location
            final String strKey = WeatherUtils.getLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
            // Get weather data from cache
            weatherEntity = ApplicationModules.getInstance().getWeatherData(context, strKey);
            // A missing cache entry, or one with an empty daily list, throws here and ends in
            // dismissDialog below.
            currently = weatherEntity.getCurrently();
            final DataDay dataDay = weatherEntity.getDaily().getData().get(0);
            containerWeatherNews.setVisibility(View.VISIBLE);
            // get time zone offset with current location
            try {
                // The offset string is in hours, so "7" gives 7 × 3,600,000 = 25,200,000 ms; an
                // unparsable value keeps the previous offset.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (final NumberFormatException ignored) {

            }
            // Either branch then replaces the parsed value with the live offset, plus any daylight
            // saving now in effect. The current-location address uses the device zone; any other
            // address uses the zone the entity names, and Java falls back to GMT for an unknown
            // id.
            if (address.isCurrentAddress) {
                int offsetDefault = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    offsetDefault += TimeZone.getDefault().getDSTSavings();
                }
                if (timeZoneOffset != offsetDefault) {
                    timeZoneOffset = offsetDefault;
                }
            } else {
                final TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int offsetDefault = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    offsetDefault += timeZone.getDSTSavings();
                }
                if (timeZoneOffset != offsetDefault) {
                    timeZoneOffset = offsetDefault;
                }
            }
            int resIcon = WeatherUtils.getIconResource(currently.getIcon());
            // A summary containing "Humid" switches the small icon to the humidity drawable, while
            // the background still follows the icon code.
            if (currently.getSummary().contains("Humid")) {
                resIcon = R.drawable.humidity;
            }
            ivBackgroundWeatherNews.setImageResource(BackgroundUtils.getBackgroundResource(currently.getIcon()));
            ivSummary.setImageResource(resIcon);
            // Show date
            tvDate.setText(TimeFormatter.formatDate(context, timeZoneOffset));
            // Show time
            // check user settings: 12 hour / 24 hour
            tvHour.setText(TimeFormatter.formatTime(timeZoneOffset, "HH:mm"));
            // Cleared first so the 24-hour display shows no AM/PM suffix; the 12-hour branch
            // overwrites both the hour and the suffix.
            tvHourType.setText("");
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(TimeFormatter.formatTime(timeZoneOffset, "hh:mm"));
                tvHourType.setText(TimeFormatter.formatTime(timeZoneOffset, "a"));
            }
            // Show summary
            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));

            tvAddressName.setText(address.getFormatted_address());
            // Show temperature
            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                tvMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
                tvMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
                tvTypeTemperature.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.toCelsius(currently.getTemperature()))));
                tvMinTemperature.setText(Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMin())) + "");
                tvMaxTemperature.setText(Math.round(WeatherUtils.toCelsius(dataDay.getTemperatureMax())) + "");
                tvTypeTemperature.setText("C");
            }

            final String windSpeed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            final String windDirection = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            tvWind.setText(windSpeed + ", " + windDirection);

            // Builds "(type) NN%": a probability of "0.5" with a precipitation type gives "(type)
            // 50%", and with no type the leading space is trimmed to "50%". A null probability
            // counts as 0, and the int cast truncates the fraction.
            StringBuilder buffer = new StringBuilder();
            // Check show precipitation
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently.getPrecipType())) {
                buffer.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
            }
            try {
                buffer.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (final NumberFormatException ignored) {
                buffer.append(" ").append(0);
            }
            buffer.append("%");
            tvRainProbability.setText(buffer.toString().trim());
        } catch (final Exception e) {
            // Any failure while reading or formatting closes the window, which reaches the dismiss
            // listener passed to show.
            dismissDialog();
            e.printStackTrace();
        }
    }

    private void stopLockScreen() {
        // The LockScreen service is stopped only while it runs, and a failure to stop it is only
        // logged.
        if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
            try {
                context.stopService(new Intent(context, LockScreen.class));
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void dismissDialog() {
        // Only a showing dialog is dismissed, and the field is nulled so that later calls do
        // nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openMainScreen() {
        stopLockScreen();
        // MainActivity starts in a new task only when BaseApplication reports no visible activity;
        // otherwise only the card closes.
        if (!BaseApplication.isActivityVisible()) {
            final Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    private int clickCount = 0;

    // Opens the main screen on the second tap
    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        // The count is never reset, so any two taps on the background while this card lives open
        // the main screen.
        clickCount++;
        if (clickCount >= 2) {
            openMainScreen();
            dismissDialog();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        // Unlike openMainScreen, the card is dismissed before the activity starts, and the intent
        // carries the OPEN_APP_SETTINGS extra.
        stopLockScreen();
        dismissDialog();
        if (!BaseApplication.isActivityVisible()) {
            final Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        // Closing here triggers the dismiss listener, which in GetDataService releases the
        // bindings and stops the service.
        dismissDialog();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        // The main screen opens before the window closes.
        openMainScreen();
        dismissDialog();
    }

    /**
     * 326, 285, 255 and 103 are the same dp values written as literals in updateLayoutSizes,
     * updateBackgroundHeight and loadAds.
     */
    final int containerWidthDp = 326;
    final int expandedHeightDp = 285;
    final int collapsedHeightDp = 255;
    final int detailsHeightDp = 160;
    final int detailsPaddingDp = 180;
    final int adHeightDp = 103;
}
