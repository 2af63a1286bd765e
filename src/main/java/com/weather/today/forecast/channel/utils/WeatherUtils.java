/*
 * Converts forecast values from US units to the units the settings choose, and maps forecast codes
 * and numbers to string and drawable resources. It also wraps platform calls that the screens,
 * widgets and lock screen use. Every member is static, and the only mutable state is
 * progressDialog: showMessage sets it and hideProgress clears it, so it holds at most one dialog.
 * The proxy helpers work as a pair: encodeParam and decodeResponse share BASE64_FLAGS, and
 * parseWeather turns the decoded text into a WeatherEntity, or null when parsing fails. Settings
 * are read on each call, so a changed unit shows at the next format.
 */
package com.weather.today.forecast.channel.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bisoft.live.weather.R;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.weather.today.forecast.channel.database.ApplicationModules;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Location.Address;
import com.weather.today.forecast.channel.models.WindSpeed;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The forecast arrives in US units (°F, mph, inches per hour, mbar, epoch seconds); the helpers
 * here convert and label it for the units the settings choose.
 */
public class WeatherUtils {

    /**
     * URL-safe alphabet ('-' and '_' instead of '+' and '/'), no line breaks and no '=' padding;
     * encodeParam and decodeResponse both use it, and the regex in decodeResponse accepts exactly
     * this alphabet.
     */
    private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * Forecast icon codes to drawables, filled once in the static block; getIconResource looks
     * codes up exactly, so case matters.
     */
    private static final Map<String, Integer> ICONS = new HashMap<>();
    /**
     * Keys stay lower-case because translateSummary trims and lower-cases the summary before the
     * lookup.
     */
    private static final Map<String, Integer> SUMMARIES = new HashMap<>();
    /**
     * Indexed by bearing / 45, so the order must run clockwise from north in 45° steps.
     */
    private static final int[] WIND_DIRECTIONS = {R.string.wind_n, R.string.wind_ne, R.string.wind_e,
            R.string.wind_se, R.string.wind_s, R.string.wind_sw, R.string.wind_w, R.string.wind_nw};
    /**
     * Indexed by moonPhaseIndex in eighths of the cycle from new moon; MOON_ICONS uses the same
     * index, so both arrays keep the same order and length 8.
     */
    private static final int[] MOON_NAMES = {R.string.moon_new, R.string.moon_waxing_crescent,
            R.string.moon_first_quarter, R.string.moon_waxing_gibbous, R.string.moon_full,
            R.string.moon_waning_gibbous, R.string.moon_last_quarter, R.string.moon_waning_crescent};
    private static final int[] MOON_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};

    static {
        ICONS.put("clear-day", R.drawable.ic_clear_day);
        ICONS.put("clear-night", R.drawable.ic_clear_night);
        ICONS.put("rain", R.drawable.ic_rain);
        ICONS.put("snow", R.drawable.ic_snow);
        ICONS.put("sleet", R.drawable.ic_sleet);
        ICONS.put("wind", R.drawable.ic_wind);
        ICONS.put("fog", R.drawable.ic_fog);
        ICONS.put("cloudy", R.drawable.ic_cloudy);
        ICONS.put("partly-cloudy-day", R.drawable.ic_partly_cloudy_day);
        ICONS.put("partly-cloudy-night", R.drawable.ic_partly_cloudy_night);
        ICONS.put("hail", R.drawable.ic_hail);
        ICONS.put("thunderstorm", R.drawable.ic_thunderstorm);

        SUMMARIES.put("clear", R.string.summary_clear);
        SUMMARIES.put("partly cloudy", R.string.summary_partly_cloudy);
        SUMMARIES.put("mostly cloudy", R.string.summary_mostly_cloudy);
        SUMMARIES.put("overcast", R.string.summary_overcast);
        SUMMARIES.put("foggy", R.string.summary_foggy);
        SUMMARIES.put("drizzle", R.string.summary_drizzle);
        SUMMARIES.put("light rain", R.string.summary_light_rain);
        SUMMARIES.put("rain", R.string.summary_rain);
        SUMMARIES.put("heavy rain", R.string.summary_heavy_rain);
        SUMMARIES.put("flurries", R.string.summary_flurries);
        SUMMARIES.put("light snow", R.string.summary_light_snow);
        SUMMARIES.put("snow", R.string.summary_snow);
        SUMMARIES.put("heavy snow", R.string.summary_heavy_snow);
        SUMMARIES.put("sleet", R.string.summary_sleet);
        SUMMARIES.put("breezy", R.string.summary_breezy);
        SUMMARIES.put("windy", R.string.summary_windy);
        SUMMARIES.put("humid", R.string.summary_humid);
        SUMMARIES.put("dry", R.string.summary_dry);
        SUMMARIES.put("thunderstorm", R.string.summary_thunderstorm);
    }

    /**
     * Holds the dialog opened by showMessage so hideProgress can dismiss it later; it refers to
     * that activity's window until cleared.
     */
    private static MaterialDialog progressDialog;

    // ---- units -----------------------------------------------------------------------------

    public static double toCelsius(double fahrenheit) {
        // 50°F gives (50 - 32) * 5 / 9 = 10°C; the double argument keeps the division from
        // truncating.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static String formatTemperature(long temperature) {
        // Written as a bare number with no degree sign or unit.
        return String.valueOf(temperature);
    }

    public static double toKmh(double mph) {
        // Factors per mph: 1 mph is 1.609344 km/h, 0.44704 m/s, about 0.869 knots and about 1.467
        // ft/s.
        return mph * 1.609344;
    }

    public static double toMs(double mph) {
        return mph * 0.44704;
    }

    public static double toKnots(double mph) {
        return mph * 0.868976;
    }

    public static double toFts(double mph) {
        return mph * 1.466667;
    }

    public static double toMmHg(double mbar) {
        // 1013.25 mbar gives about 760 mmHg here and about 29.92 inHg in toInHg.
        return mbar * 0.750062;
    }

    public static double toInHg(double mbar) {
        return mbar * 0.0295300;
    }

    public static double toMm(double inches) {
        // 0.1 in gives 2.54 mm.
        return inches * 25.4;
    }

    /**
     * The speed rounded in the WIND_SPEED_UNIT setting (km/h when unset) with its label; Mph or an
     * unknown setting shows the forecast's own mph.
     */
    public static String formatWindSpeed(Context context, double mph) {
        // An unset key falls back to km/h, not mph.
        String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        WindSpeed windSpeed;
        try {
            // valueOf needs the exact constant name; any other stored text lands in the catch.
            windSpeed = WindSpeed.valueOf(unit);
        } catch (IllegalArgumentException e) {
            windSpeed = WindSpeed.Mph;
        }
        double value = mph;
        // Mph has no case and keeps value = mph; 10 mph as Kmh becomes 16.09.
        switch (windSpeed) {
            case Kmh:
                value = toKmh(mph);
                break;
            case Ms:
                value = toMs(mph);
                break;
            case Knot:
                value = toKnots(mph);
                break;
            case Fts:
                value = toFts(mph);
                break;
        }
        // Math.round returns a long, so no decimals are shown: 16.09 prints as 16 and 0.4 as 0.
        return Math.round(value) + " " + AppUtils.getUnitLabel(context, windSpeed);
    }

    /**
     * Bearing in degrees, 0 = north, clockwise, as one of eight compass points.
     */
    public static String getWindDirection(double bearing, Context context) {
        // The double modulo folds negative and over-360 bearings into 0..360, and the last % 8
        // wraps a value that rounds to 8 back to north. Example: -30 becomes 330, 330 / 45 = 7.33
        // rounds to 7 (NW); 350 / 45 = 7.78 rounds to 8, which % 8 makes 0 (N).
        int index = (int) Math.round((((bearing % 360) + 360) % 360) / 45) % 8;
        return context.getString(WIND_DIRECTIONS[index]);
    }

    public static boolean is12HourFormat(Context context) {
        // The flag is stored as text; parseBoolean is true only for "true" in any case, so any
        // other value, null included, gives the 24-hour form.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    public static boolean isFahrenheit(Context context) {
        // Same text flag: anything but "true" means not Fahrenheit.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    // ---- precipitation -------------------------------------------------------------------------

    public static boolean isPrecipTypeEmpty(Context context, String precipType) {
        // Null, empty, blank and "none" in any case all count as no precipitation.
        return TextUtils.isEmpty(precipType) || precipType.trim().isEmpty()
                || precipType.equalsIgnoreCase("none");
    }

    public static String getPrecipTypeName(Context context, String precipType) {
        if (isPrecipTypeEmpty(context, precipType)) {
            return "";
        }
        // Locale.US keeps lower-casing independent of the device language; the three known types
        // are translated, and any other is returned as the forecast wrote it.
        switch (precipType.toLowerCase(Locale.US)) {
            case "rain":
                return context.getString(R.string.precip_rain);
            case "snow":
                return context.getString(R.string.precip_snow);
            case "sleet":
                return context.getString(R.string.precip_sleet);
            default:
                return precipType;
        }
    }

    public static boolean isRain(Context context, String precipType) {
        // Everything but "snow" counts as rain, including null, empty and "sleet".
        return !"snow".equalsIgnoreCase(precipType);
    }

    public static int getPrecipIcon(String precipType) {
        // Same split as isRain: only snow gets the snow icon.
        return "snow".equalsIgnoreCase(precipType) ? R.drawable.ic_snow_probability : R.drawable.ic_rain_probability;
    }

    // ---- condition codes ----------------------------------------------------------------------

    /**
     * Icon for the forecast's icon code; an unknown or empty code gets the no-data icon.
     */
    public static int getIconResource(String icon) {
        Integer res = icon == null ? null : ICONS.get(icon);
        return res == null ? R.drawable.ic_cloudy_max : res;
    }

    /**
     * A summary containing "Humid" overrides the icon of the code.
     */
    public static int getWeatherIcon(String summary, String icon) {
        // contains is case-sensitive, so only a capitalised "Humid" anywhere in the summary, e.g.
        // "Humid and Partly Cloudy", picks the humidity icon.
        if (summary != null && summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        return getIconResource(icon);
    }

    /**
     * The summary in the app's language; a summary without a translation comes back unchanged.
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null) {
            return "";
        }
        // " Partly Cloudy " becomes "partly cloudy" and finds its string; an unmatched summary is
        // returned with its original case and spaces.
        Integer res = SUMMARIES.get(summary.trim().toLowerCase(Locale.US));
        return res == null ? summary : context.getString(res);
    }

    /**
     * Phase 0..1: 0 new moon, .25 first quarter, .5 full moon, .75 last quarter.
     */
    private static int moonPhaseIndex(double phase) {
        // Rounds to the nearest eighth, and % 8 folds a phase near 1 back to new moon: 0.97 * 8 =
        // 7.76 rounds to 8, giving 0; 0.5 gives 4 (full); 0.25 gives 2 (first quarter).
        return (int) Math.round(phase * 8) % 8;
    }

    public static String getMoonPhaseName(double phase, Context context) {
        return context.getString(MOON_NAMES[moonPhaseIndex(phase)]);
    }

    public static int getMoonPhaseIcon(double phase) {
        return MOON_ICONS[moonPhaseIndex(phase)];
    }

    public static String getUvLabel(Context context, double uvIndex) {
        // Upper bounds are exclusive: exactly 3 is moderate, 6 high, 8 very high, and 11 or more
        // extreme.
        if (uvIndex < 3) {
            return context.getString(R.string.uv_low);
        } else if (uvIndex < 6) {
            return context.getString(R.string.uv_moderate);
        } else if (uvIndex < 8) {
            return context.getString(R.string.uv_high);
        } else if (uvIndex < 11) {
            return context.getString(R.string.uv_very_high);
        }
        return context.getString(R.string.uv_extreme);
    }

    /**
     * The whole index with its level, e.g. "7 (High)", as the detail screens write it.
     */
    public static String formatUvIndex(Context context, double uvIndex) {
        // The cast truncates while the label uses the full value, so 7.9 prints 7 with the high
        // label and 10.9 prints 10 with the very-high label.
        return (int) uvIndex + " (" + getUvLabel(context, uvIndex) + ")";
    }

    // ---- dates -----------------------------------------------------------------------------------

    public static String formatTime(long millis, String timeZoneId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // TimeZone.getTimeZone falls back to GMT for an ID it does not know, so a bad ID shows GMT
        // time rather than failing.
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        return format.format(new Date(millis));
    }

    /**
     * Weekday name of a daily item; the time is in seconds.
     */
    public static String formatDayLabel(long timeSeconds, String timeZoneId, Context context) {
        // Seconds become milliseconds, and the place's zone makes the weekday follow the location,
        // not the device.
        return formatTime(timeSeconds * 1000L, timeZoneId, "EEEE");
    }

    // ---- places --------------------------------------------------------------------------------

    /**
     * The key the weather cache and the widgets store a place under.
     */
    public static String getLocationKey(double lat, double lng) {
        // Uses Double's text form, so lat 40.0 and lng -3.5 give "40.0,-3.5"; keys match only when
        // both sides build them here from the same doubles.
        return lat + "," + lng;
    }

    /**
     * Searches differing only in case or surrounding spaces share one cached result.
     */
    public static String buildSearchKey(String query) {
        // Locale.ROOT keeps lower-casing the same whatever the device language.
        return query.trim().toLowerCase(Locale.ROOT);
    }

    public static Address getAddressById(Context context, String addressId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        // Linear scan in list order, so the first match wins; places without geometry are skipped,
        // and null means no saved place has this key.
        for (Address address : addresses) {
            if (address.getGeometry() != null && getLocationKey(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()).equals(addressId)) {
                return address;
            }
        }
        return null;
    }

    // ---- system checks -------------------------------------------------------------------------

    public static boolean isLocationAvailable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either GPS or network location is on; a missing manager counts as unavailable.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isServiceRunning(Context context, Class<?> service) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list; a match is by fully qualified class name.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (service.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * No setting turns background refresh off.
     */
    public static boolean isAutoUpdate(Context context) {
        return true;
    }

    /**
     * No setting asks for the full address; the short form is shown.
     */
    public static boolean isFullAddressEnabled(Context context) {
        return false;
    }

    // ---- weather proxy -------------------------------------------------------------------------

    public static String encodeParam(String text) {
        // Takes UTF-8 bytes, so non-ASCII queries survive; the output holds only URL-safe
        // characters.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), BASE64_FLAGS);
    }

    /**
     * The proxy answers in URL-safe Base64; any other text (plain JSON) is returned as it is.
     */
    public static String decodeResponse(String body) {
        // The regex allows only the BASE64_FLAGS alphabet, so JSON, which starts with '{', passes
        // through; a plain body made only of letters, digits, '-' and '_' is also tried as Base64.
        if (body == null || !body.trim().matches("[A-Za-z0-9_-]+")) {
            return body;
        }
        try {
            return new String(Base64.decode(body.trim(), BASE64_FLAGS), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Text that matches the alphabet but does not decode comes back unchanged instead of
            // throwing.
            return body;
        }
    }

    public static String urlEncode(String text) {
        try {
            // A null text also ends in the catch and comes back as null; other text on failure is
            // returned unencoded.
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public static WeatherEntity parseWeather(String json) {
        try {
            // Malformed JSON is logged and gives null, so callers must check the result.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static String readAssetFile(Context context, String name) {
        try {
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies in 4 KB chunks until read returns -1, then decodes all bytes at once as
            // UTF-8, so a multi-byte character split across chunks stays intact.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            // A missing or unreadable asset is logged and gives null.
            DebugLog.loge(e);
            return null;
        }
    }

    // ---- lock screen ----------------------------------------------------------------------------

    /**
     * The lock screen is drawn over other apps, which needs the overlay permission from Android M.
     */
    public static boolean hasLockScreenPermission(Context context) {
        // Below M the overlay right comes with the install, so the check is true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the overlay permission screen; the answer comes back to onActivityResult as 1102.
     */
    public static void requestLockScreenPermission(Activity activity) {
        // Below M nothing opens and no result comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 1102);
        }
    }

    /**
     * Stops the lock-screen service (service.LockScreen, named here so this class builds without it).
     */
    public static void releaseLockScreen(Context context) {
        // Stopping a service that is not running has no effect.
        context.stopService(new Intent().setClassName(context, "com.weather.today.forecast.channel.service.LockScreen"));
    }

    // ---- widgets -------------------------------------------------------------------------------

    /**
     * Sends ACTION_APPWIDGET_UPDATE to every widget provider of the app that has widgets placed.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // Providers of other apps are skipped; only this package's providers are updated.
            if (!info.provider.getPackageName().equals(context.getPackageName())) {
                continue;
            }
            int[] ids = manager.getAppWidgetIds(info.provider);
            // Providers with no placed widget get no broadcast; the ids extra tells the provider
            // which widgets to redraw.
            if (ids != null && ids.length > 0) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.setComponent(info.provider);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Makes the widget's hourly and daily lists reload from their factories.
     */
    public static void notifyWidgetDataChanged(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each list is notified separately; the ids must match the collection views in the widget
        // layout.
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    /**
     * The saved places changed: widgets show the new list.
     */
    public static void refreshWeatherData(Context context) {
        updateWidgets(context);
    }

    /**
     * First launch: the widgets placed before the settings were made draw with them.
     */
    public static void prepareFirstRun(Context context) {
        updateWidgets(context);
    }

    // ---- screens -------------------------------------------------------------------------------

    public static void rateApp(Context context) {
        // Opens the store app by package name; NEW_TASK lets a non-activity context start it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app handles the market scheme, so the same intent is retried with the store's web
            // page.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
            context.startActivity(intent);
        }
    }

    public static MaterialDialog createLoadingDialog(Activity activity) {
        // An indeterminate spinner the user cannot cancel; the caller shows and dismisses it, and
        // it is not kept in progressDialog.
        return new MaterialDialog.Builder(activity)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    public static void showMessage(Context context, String message) {
        // An earlier dialog is dismissed first, so a new message never leaves the old one open and
        // unreachable.
        hideProgress();
        // A non-activity context or a finishing activity gets no dialog, and progressDialog then
        // stays null.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            progressDialog = new MaterialDialog.Builder(context)
                    .content(message)
                    .progress(true, 0)
                    .show();
        }
    }

    public static void hideProgress() {
        if (progressDialog != null) {
            try {
                // dismiss can throw once the activity's window is gone; the error is logged and
                // the field is cleared either way.
                progressDialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            progressDialog = null;
        }
    }

    public static boolean hasText(TextView textView) {
        return !TextUtils.isEmpty(textView.getText());
    }

    /**
     * The hourly list starts from its end in a right-to-left layout.
     */
    public static boolean shouldScrollToEnd(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static void resizeDialogView(Context context, View view, int widthPercent, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params gets new ones, whose width and height are overwritten just
        // below.
        if (params == null) {
            params = new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, height);
        }
        // Width is a share of the screen width in pixels: 1080 px at 90 gives 972; height is used
        // as given, in pixels.
        params.width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Shows or hides the soft keyboard of the activity's window; it is hidden when a pushed
     * screen is left.
     */
    public static void setWindowState(Activity activity, boolean on) {
        if (on) {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        } else {
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // The mode alone applies when the window next takes focus, so an open keyboard is also
            // closed now through the focused view's token; with no focused view only the mode
            // changes.
            View focus = activity.getCurrentFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (focus != null && imm != null) {
                imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
            }
        }
    }

    public static void loadBackground(Context context, int drawableRes, ImageView target) {
        // The drawable is set right away on the calling thread and replaces any current image.
        target.setImageResource(drawableRes);
    }
}
