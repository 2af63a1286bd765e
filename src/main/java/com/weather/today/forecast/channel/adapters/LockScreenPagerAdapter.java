/*
 * Builds the two pages of a lock-screen ViewPager from one WeatherEntity and keeps the clock on
 * one of them current. instantiateItem inflates a layout for each page and hands it to a bind
 * method. The bind methods fill a fresh ViewHolder, wire hourly and daily RecyclerViews, and hook
 * up the buttons and unlock bar. A minute-tick receiver, registered in the constructor, calls
 * updateTime to redraw the clock views that bindHomePage stored in fields. The settings button
 * opens a dialog whose Done action saves the notification and lock-screen preferences and can stop
 * the lock service. The owner must call unregisterReceiver when finished, and destroyItem takes
 * the adapter out of the three AdHolder registries.
 */
package com.weather.today.forecast.channel.adapters;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bisoft.live.weather.R;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.weather.today.forecast.channel.AppConfig;
import com.weather.today.forecast.channel.utils.NotificationAccess;
import com.weather.today.forecast.channel.utils.NotificationHelper;
import com.weather.today.forecast.channel.utils.TimeFormatter;
import com.weather.today.forecast.channel.utils.WeatherUtils;
import com.weather.today.forecast.channel.database.PreferenceHelper;
import com.weather.today.forecast.channel.models.Precipitation;
import com.weather.today.forecast.channel.models.weather.Currently;
import com.weather.today.forecast.channel.models.weather.DataDay;
import com.weather.today.forecast.channel.models.weather.DataHour;
import com.weather.today.forecast.channel.models.weather.WeatherEntity;
import com.weather.today.forecast.channel.service.ServiceLockScreen;
import com.weather.today.forecast.channel.weather.AdHolder;
import com.weather.today.forecast.channel.weather.listeners.HourClickListener;
import com.weather.today.forecast.channel.weather.listeners.ViewClickListener;
import com.weather.today.forecast.channel.weather.listeners.refresh.WeatherRefreshListener;
import com.weather.today.forecast.channel.weather.listeners.unit.WeatherUnitListener;
import com.weather.today.forecast.channel.weather.listeners.scroll.WeatherScrollListener;
import com.weather.today.forecast.channel.weather.customview.UnlockBar;
import com.weather.today.forecast.channel.weather.indicator.PageIndicator;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Fixed two-page adapter. Apart from onHourTouch, the listener methods it implements have empty
 * bodies.
 */
public class LockScreenPagerAdapter extends PagerAdapter
        implements HourClickListener, WeatherRefreshListener,
        WeatherUnitListener, WeatherScrollListener {
    private Context context;
    private WeatherEntity weatherEntity;
    private ViewClickListener actionListener;
    /**
     * Location UTC offset in milliseconds, passed to TimeFormatter and HourlyAdapter. It stays 0
     * when the entity is null or its offset string does not parse.
     */
    private int timeOffset = 0;
    private String locationName;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private PageListener pageListener;
    private PageIndicator pageIndicator;
    private ViewPager viewPager;
    /**
     * Clock views of the page bound by bindHomePage. They stay null until that page is built, and
     * updateTime returns early until then.
     */
    private TextView timeText;
    private TextView amPmText;
    private NotificationAccess notificationAccess;

    /**
     * Order matters here: the adapter is registered with the three AdHolder registries and the
     * time-tick receiver before any page exists. destroyItem undoes the registry part and
     * unregisterReceiver undoes the receiver part. Because the receiver is registered on the
     * Service, it lives as long as the caller keeps it.
     */
    public LockScreenPagerAdapter(Service context, WeatherEntity weatherEntity,
                                  String locationName, ViewClickListener actionListener, PageListener pageListener,
                                  PageIndicator pageIndicator, NotificationAccess notificationAccess, ViewPager viewPager) {
        this.context = context;
        this.weatherEntity = weatherEntity;
        this.actionListener = actionListener;
        this.pageListener = pageListener;
        this.pageIndicator = pageIndicator;
        this.locationName = locationName;
        AdHolder.refreshRegistry.register(this);
        AdHolder.unitRegistry.register(this);
        AdHolder.scrollRegistry.register(this);
        this.notificationAccess = notificationAccess;
        this.viewPager = viewPager;
        // ACTION_TIME_TICK arrives once a minute and is delivered only to receivers registered in
        // code, so this is what keeps the clock text moving.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        if (AppConfig.FEATURE_FLAG) {
        }
        if (weatherEntity != null) {
            try {
                // The offset is in hours and may be fractional. For example, "5.5" becomes 5.5 *
                // 60 * 60 * 1000 = 19,800,000 ms, and "-3" becomes -10,800,000 ms.
                float offset = Float.parseFloat(weatherEntity.getOffset());
                // Set offset to milisecond
                timeOffset = (int) (offset * 60 * 60 * 1000);

            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered.
     * Catching it lets this be called more than once.
     */
    public void unregisterReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHourTouch(View view, int position) {
        // Stops the ViewPager from taking over a horizontal drag that began on an hour item, so
        // the drag scrolls the hour list and does not swipe pages.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Only positions 0 and 1 replace this placeholder, and getCount keeps positions in that
        // range.
        View layoutView = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                // Position 0 inflates fragment_lock_screen_banner and fills it with bindHomePage:
                // clock, unlock bar, settings menu, short weather and hour list.
                layoutView = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert layoutView != null;
                // The view is added to the container here, before binding, and the same view is
                // returned as the page key for isViewFromObject.
                container.addView(layoutView, position);
                bindHomePage(layoutView, new ViewHolder());
                break;
            case 1:
                // Position 1 inflates fragment_lock_screen_home and fills it with bindBannerPage:
                // detailed current conditions and the hour and day lists.
                layoutView = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert layoutView != null;
                container.addView(layoutView, position);
                bindBannerPage(layoutView, new ViewHolder());
                break;

        }
        return layoutView;
    }

    /**
     * Nothing here catches exceptions, unlike bindHomePage. An empty daily list (get(0)) or a moon
     * phase string that does not parse throws out through instantiateItem. With a null entity the
     * layout is left unbound.
     */
    private void bindBannerPage(View view, ViewHolder vh) {
        if (weatherEntity != null) {
            Currently currently_banner = weatherEntity.getCurrently();
            ArrayList<DataDay> daily_banner = weatherEntity.getDaily().getData();
            ArrayList<DataHour> hourly_banner = weatherEntity.getHourly().getData();
            DataDay today_banner = weatherEntity.getDaily().getData().get(0);
            String time_zone_banner = weatherEntity.getTimezone();

            int icon = WeatherUtils.getIconResource(weatherEntity.getCurrently().getIcon());
            // Any summary containing "Humid" overrides the mapped icon with the humidity drawable.
            if (weatherEntity.getCurrently().getSummary().contains("Humid")) {
                icon = R.drawable.humidity;
            }


            // Settings are stored as strings. Boolean.parseBoolean gives false for null or any
            // value other than "true" (case ignored), so Celsius and 24-hour time are the
            // defaults.
            boolean isFahrenheit = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12hTimeFormat = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            vh.bannerTopLayout = view.findViewById(R.id.ll_native_adview_lock_top);
            vh.bannerBottomLayout = view.findViewById(R.id.ll_native_adview_lock_botton);
            vh.temperatureText = view.findViewById(R.id.tv_temperature_lock_details);
            vh.temperatureUnitText = view.findViewById(R.id.tv_type_temperature_details);
            vh.maxTemperatureText = view.findViewById(R.id.tv_temperature_max_lock_details);
            vh.minTemperatureText = view.findViewById(R.id.tv_temperature_min_lock_details);
            vh.windBearingText = view.findViewById(R.id.tv_wind_details);
            vh.windSpeedText = view.findViewById(R.id.tv_wind_speed_details);
            vh.summaryText = view.findViewById(R.id.tv_summary_details);
            vh.precipTypeIcon = view.findViewById(R.id.iv_precip_type_lock_details);
            vh.dayList = view.findViewById(R.id.rv_day_lock_details);
            vh.hourList = view.findViewById(R.id.rv_hour_lock_details);
            vh.nameText = view.findViewById(R.id.tv_name_lock);
            vh.humidityText = view.findViewById(R.id.tvHumidity);
            vh.precipitationText = view.findViewById(R.id.tvPrecipitation);
            vh.apparentTempText = view.findViewById(R.id.tvWillHome);
            vh.sunriseText = view.findViewById(R.id.tvSunrise);
            vh.dewPointText = view.findViewById(R.id.tvDewPoint);
            vh.cloudCoverText = view.findViewById(R.id.tvCloudCover);
            vh.pressureText = view.findViewById(R.id.tvPressure);
            vh.sunsetText = view.findViewById(R.id.tvSunset);
            vh.rainChanceText = view.findViewById(R.id.tv_chance_of_rain);
            vh.uvIndexText = view.findViewById(R.id.tv_uv_index);
            vh.moonPhaseText = view.findViewById(R.id.tv_moon_phases);
            vh.moonPhaseIcon = view.findViewById(R.id.iv_moon_phases);
            vh.weatherIcon = view.findViewById(R.id.ivWeatherHome);
            vh.shareButton = view.findViewById(R.id.iv_share_details_lock);
            vh.rateButton = view.findViewById(R.id.iv_rate_details_lock);

            vh.nameText.setText(this.locationName);
            vh.nameText.setSelected(true);
            vh.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onItemClick(v, true);
                }
            });
            vh.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onItemClick(v, true);
                }
            });

            // Cloud cover and humidity arrive as fractions, so they are scaled to percent and
            // rounded. For example, 0.37 shows as "37 %".
            vh.cloudCoverText.setText(String.valueOf(Math.round(currently_banner.getCloudCover() * 100)) + " %");
            vh.precipTypeIcon.setImageResource(icon);
            vh.weatherIcon.setImageResource(icon);
            vh.humidityText.setText(String.valueOf(Math.round(currently_banner.getHumidity() * 100)) + " %");
            vh.pressureText.setText(String.valueOf(Math.round(currently_banner.getPressure())) + " " + context.getString(R.string.unit_mbar));
            vh.dewPointText.setText(String.valueOf(Math.round(currently_banner.getDewPoint())));
            vh.summaryText.setText(WeatherUtils.translateSummary(currently_banner.getSummary(), context));
            vh.windBearingText.setText(WeatherUtils.getWindDirection(currently_banner.getWindBearing(), context));
            vh.uvIndexText.setText(WeatherUtils.formatUvIndex(context, currently_banner.getUvIndex()));
            // The moon phase for today's entry is a string parsed to double twice: once for the
            // name, once for the icon.
            vh.moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
            vh.moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));


            // Builds the chance-of-rain text as an optional "(type)" followed by the probability.
            // For example, type rain with "0.45" gives "(Rain) 45%", and no type gives " 45%",
            // which trim turns into "45%".
            StringBuilder precipitationSummary = new StringBuilder();
            if (!WeatherUtils.isPrecipTypeEmpty(context, currently_banner.getPrecipType())) {
                precipitationSummary.append("(");
                precipitationSummary.append(WeatherUtils.getPrecipTypeName(context, currently_banner.getPrecipType()));
                precipitationSummary.append(")");
            }

            try {
                precipitationSummary.append(" ");
                // A null probability counts as "0". A non-numeric one lands in the catch, which
                // appends " 0" after the space already added.
                String precipProbabilityStr = "0";
                if (currently_banner.getPrecipProbability() != null) {
                    precipProbabilityStr = currently_banner.getPrecipProbability();
                }
                float precipProbability = Float.parseFloat(precipProbabilityStr);
                precipProbability *= 100;
                // The int cast truncates and does not round. For example, "0.456" becomes 45.6 and
                // then 45.
                precipitationSummary.append((int) precipProbability);
            } catch (NumberFormatException ignored) {
                precipitationSummary.append(" ").append(0);
            }
            precipitationSummary.append("%");
            vh.rainChanceText.setText(precipitationSummary.toString().trim());

            if (!is12hTimeFormat) {
                // Sunrise and sunset times are in seconds. Multiplying by 1000L turns them into
                // long milliseconds before timeOffset is applied, with the pattern chosen by the
                // 12/24-hour setting.
                vh.sunriseText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                vh.sunsetText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                vh.sunriseText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                vh.sunsetText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            // This pattern keeps at least one integer digit and up to six decimals, and drops
            // trailing zeros. For example, 0.25 gives "0.25" and 3.0 gives "3".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");

            vh.windSpeedText.setText(WeatherUtils.formatWindSpeed(context, currently_banner.getWindSpeed()));
            // The unit preference defaults to mm. Only the mm branch converts with
            // WeatherUtils.toMm. The other branch prints the raw intensity with the inch unit.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT",
                    Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                vh.precipitationText.setText(String.valueOf(decimalFormat.format(WeatherUtils.toMm(currently_banner.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                vh.precipitationText.setText(decimalFormat.format(currently_banner.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // Entity temperatures are used as-is for Fahrenheit and passed through toCelsius
            // otherwise, then rounded. For example, 71.6 shows as 72.
            if (isFahrenheit) {
                vh.apparentTempText.setText(Math.round(currently_banner.getApparentTemperature()) + "");
                vh.temperatureUnitText.setText("f");
                vh.temperatureText.setText(Math.round(currently_banner.getTemperature()) + "");
                vh.minTemperatureText.setText(Math.round(today_banner.getTemperatureMin()) + "");
                vh.maxTemperatureText.setText(Math.round(today_banner.getTemperatureMax()) + "");

            } else {
                vh.apparentTempText.setText(Math.round(WeatherUtils.toCelsius(currently_banner.getApparentTemperature())) + "");
                vh.temperatureUnitText.setText("c");
                if ((Math.round(WeatherUtils.toCelsius(currently_banner.getTemperature())) < 10) & (Math.round(WeatherUtils.toCelsius(currently_banner.getTemperature())) > 0)) {
                    vh.temperatureText.setText(Math.round(WeatherUtils.toCelsius(currently_banner.getTemperature())) + "");
                } else {
                    vh.temperatureText.setText(Math.round(WeatherUtils.toCelsius(currently_banner.getTemperature())) + "");
                }

                vh.minTemperatureText.setText(Math.round(WeatherUtils.toCelsius(today_banner.getTemperatureMin())) + "");
                vh.maxTemperatureText.setText(Math.round(WeatherUtils.toCelsius(today_banner.getTemperatureMax())) + "");
            }

            // This adapter is passed to HourlyAdapter as a listener argument. The list is
            // horizontal and shares timeOffset and the unit and time-format flags read above.
            HourlyAdapter hourlyAdapter = new HourlyAdapter(context, hourly_banner, timeOffset, isFahrenheit, is12hTimeFormat, null, this);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            vh.hourList.setLayoutManager(layoutManager);
            vh.hourList.setItemAnimator(new DefaultItemAnimator());
            vh.hourList.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();

            DayAdapter dayAdapter = new DayAdapter(context, daily_banner, time_zone_banner, isFahrenheit, null, null);
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            vh.dayList.setLayoutManager(layoutManager);
            vh.dayList.setItemAnimator(new DefaultItemAnimator());
            // With nested scrolling off, the day list moves with the scroll of the page around it.
            // The minimum height is set only on API 23 and above.
            vh.dayList.setNestedScrollingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                vh.dayList.setMinimumHeight(600);
            }
            vh.dayList.setAdapter(dayAdapter);
            dayAdapter.notifyDataSetChanged();
            // Each touch on the detailed hour list first goes through onHourListTouch.
            vh.hourList.setOnTouchListener((v, event) -> onHourListTouch(vh, v, event));

        }
    }

    /**
     * Tells the page indicator before the event reaches the list. The RecyclerView's own
     * onTouchEvent is called directly and its result returned, so the list scrolls as usual even
     * though this listener decides consumption.
     */
    private boolean onHourListTouch(ViewHolder vh, View v, MotionEvent event) {
        if (pageIndicator != null) {
            pageIndicator.onHourListTouched();
        }
        return vh.hourList.onTouchEvent(event);

    }

    /**
     * The whole bind runs inside a catch-all, so a failure part way leaves the remaining views
     * unfilled with no error. The clock, unlock bar and buttons are wired before the null-entity
     * check, so they work even without weather data.
     */
    private void bindHomePage(View view, ViewHolder vh) {
        try {
            boolean isFahrenheit = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12hTimeFormat = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            vh.homeSummaryText = view.findViewById(R.id.tv_summary_lock);
            vh.homeTypeTemperatureText = view.findViewById(R.id.tv_type_temperate_lock);
            vh.homeTimeHourText = view.findViewById(R.id.tv_time_hour_lock);
            vh.homeTimeTypeText = view.findViewById(R.id.tv_type_time_lock_home);
            vh.homeDayTimeText = view.findViewById(R.id.tv_time_day_lock);
            vh.homeTemperatureText = view.findViewById(R.id.tv_temperature_lock);
            vh.homeMaxTemperatureText = view.findViewById(R.id.tv_temperature_max_lock);
            vh.homeMinTemperatureText = view.findViewById(R.id.tv_temperature_min_lock);
            vh.homeWindSpeedText = view.findViewById(R.id.tv_wind_speed);
            vh.homeThumbnailIcon = view.findViewById(R.id.iv_thumbnail_weather);
            vh.homeHourList = view.findViewById(R.id.rv_hour_weather);
            vh.settingButton = view.findViewById(R.id.iv_setting_lock);
            vh.cameraButton = view.findViewById(R.id.iv_camera_lock);
            vh.addressText = view.findViewById(R.id.tv_address_lock);
            vh.unlockBar = view.findViewById(R.id.iv_unlock);


            // Storing these views lets the time-tick receiver update the clock on this page. Each
            // new bind of the page replaces them.
            timeText = vh.homeTimeHourText;
            amPmText = vh.homeTimeTypeText;
            // Returns the unlock bar to its start state each time the page is built.
            vh.unlockBar.reset();
            vh.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (pageIndicator != null) {
                        pageIndicator.unlockScreen();
                    }
                }
            });
            vh.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false means the touch is not consumed, so UnlockBar still gets the
                    // event for its own drag handling after the indicator is told.
                    pageIndicator.onUnlockBarTouched();
                    return false;
                }
            });
            vh.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onItemClick(v, true);
                    // The click is reported to actionListener first, then the lock menu opens.
                    showLockMenu(vh, v);
                }
            });

            vh.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onItemClick(v, true);
                }
            });
            if (weatherEntity != null) {

                Currently currently = weatherEntity.getCurrently();
                DataDay today = weatherEntity.getDaily().getData().get(0);

                int icon = WeatherUtils.getIconResource(currently.getIcon());
                if (currently.getSummary().contains("Humid")) {
                    icon = R.drawable.humidity;
                }

                vh.unlockBar.setContentDescription("Gif");
                vh.addressText.setText(this.locationName);
                vh.homeDayTimeText.setText(TimeFormatter.getDayText(context));
                vh.homeSummaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                vh.homeThumbnailIcon.setImageResource(icon);
                // Called once here so the clock shows at once, before the first minute tick
                // arrives.
                updateTime();

                vh.homeWindSpeedText.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed()));

                if (isFahrenheit) {
                    vh.homeTemperatureText.setText(Math.round(currently.getTemperature()) + "");
                    vh.homeMinTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMin())));
                    vh.homeMaxTemperatureText.setText(String.valueOf(Math.round(today.getTemperatureMax())));
                    vh.homeTypeTemperatureText.setText("f");

                } else {
                    vh.homeTypeTemperatureText.setText("c");
                    if ((Math.round(WeatherUtils.toCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.toCelsius(currently.getTemperature())) > 0)) {
                        vh.homeTemperatureText.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
                    } else {
                        vh.homeTemperatureText.setText(Math.round(WeatherUtils.toCelsius(currently.getTemperature())) + "");
                    }
                    vh.homeMinTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(today.getTemperatureMin()))));
                    vh.homeMaxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.toCelsius(today.getTemperatureMax()))));
                }

                // The home page gets its own HourlyAdapter over the same hourly data, with the
                // same offset and format flags as the detailed page.
                ArrayList<DataHour> hourly = weatherEntity.getHourly().getData();
                HourlyAdapter hourlyAdapter = new HourlyAdapter(context, hourly, timeOffset, isFahrenheit, is12hTimeFormat, null, this);

                LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                vh.homeHourList.setLayoutManager(layoutManager);
                vh.homeHourList.setItemAnimator(new DefaultItemAnimator());
                vh.homeHourList.setAdapter(hourlyAdapter);
                hourlyAdapter.notifyDataSetChanged();
            }
        } catch (Exception ignored) {

        }

    }

    /**
     * Builds the dialog once per ViewHolder and reuses it on later clicks. The toggle states are
     * reloaded from preferences on every show, so unsaved changes from an earlier cancel are
     * dropped. requestFeature must come before setContentView, or Android throws.
     */
    private void showLockMenu(ViewHolder vh, View v) {
        if (vh.dialog == null) {
            vh.dialog = new Dialog(context);
            vh.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_rename, null);
            vh.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // The window type is set because the dialog is created from a Service context, which
            // has no activity window to attach to; from API 26 only TYPE_APPLICATION_OVERLAY is allowed.
            vh.dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            vh.dialog.setContentView(view);
            vh.dialog.setCancelable(true);
            WeatherUtils.resizeDialogView(context, view, 90, WindowManager.LayoutParams.MATCH_PARENT);
        }
        ToggleButton tgButton = vh.dialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton tgNotifi = vh.dialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView done = vh.dialog.findViewById(R.id.tvDoneLock);

        // Notification state is a string preference, and anything other than "true" shows as off.
        // The lock-screen state is read as a boolean preference instead.
        if (Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_NOTIFICATION", context)))
            tgNotifi.setChecked(true);
        else tgNotifi.setChecked(false);
        tgButton.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));

        // Without notification access the toggle can't be changed. Done then shows a toast instead
        // of saving it.
        if (notificationAccess.isEnabled()) {
            tgNotifi.setClickable(true);
        } else {
            tgNotifi.setClickable(false);
        }
        done.setOnClickListener(doneView -> onLockMenuDone(vh, tgNotifi, tgButton, doneView));
        vh.dialog.show();
    }

    /**
     * Steps run in order: report the click, dismiss, send the unlock broadcast, then apply
     * settings. Notification changes are saved only when access is enabled, as the matching
     * "true"/"false" string. Only an unchecked lock-screen toggle acts: it saves false, stops
     * ServiceLockScreen and unlocks. A checked toggle saves nothing.
     */
    private void onLockMenuDone(ViewHolder vh, ToggleButton tgNotifi, ToggleButton tgButton, View v) {
        actionListener.onItemClick(v, false);
        vh.dialog.dismiss();
        sendUnlockBroadcast();
        if (notificationAccess.isEnabled()) {
            if (tgNotifi.isChecked()) {
                NotificationHelper.enableDailyNotification(context);
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", context);
            } else {
                NotificationHelper.disableDailyNotification(context);
                preferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", context);
            }
        } else {
            Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
        if (!tgButton.isChecked()) {
            preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
            stopLockService();
            pageIndicator.unlockScreen();
        }

    }

    /**
     * Stops ServiceLockScreen through the stored context.
     */
    private void stopLockService() {
        Intent unLockScreen = new Intent(context, ServiceLockScreen.class);
        context.stopService(unLockScreen);
    }

    /**
     * Sends an implicit broadcast with this action string. Nothing here sets a target package or
     * permission.
     */
    private void sendUnlockBroadcast() {
        Intent unlockAction = new Intent("com.weather.today.forecast.channel.unlock");
        context.sendBroadcast(unlockAction);
    }

    @Override
    public int getCount() {
        // Always two pages: index 0 with the clock and unlock bar, index 1 with details.
        return 2;
    }

    /**
     * Every destroy removes the adapter from all three registries. Registration happens only in
     * the constructor, so a page re-created later does not put it back.
     */
    @Override
    public void destroyItem(ViewGroup container, int pos, Object object) {
        ((ViewPager) container).removeView(((View) object));
        AdHolder.refreshRegistry.unregister(this);
        AdHolder.unitRegistry.unregister(this);
        AdHolder.scrollRegistry.unregister(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Valid because instantiateItem returns the page view itself as its key.
        return view == object;
    }

    @Override
    public void onScrollStarted() {

    }

    @Override
    public void onDataRefresh() {

    }

    @Override
    public void onScrollStopped() {

    }

    @Override
    public void onUnitChanged() {

    }

    /**
     * Uses the device's current time through UtilsLib, not timeOffset. In 12-hour mode, 15:07
     * gives "03:07" in timeText and the "a" pattern (AM/PM marker) in amPmText. In 24-hour mode
     * amPmText is cleared. Errors are logged and the old text stays.
     */
    public void updateTime() {
        if (timeText == null || amPmText == null) {
            return;
        }
        try {
            String time;
            boolean is12hTimeFormat = Boolean.parseBoolean(preferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
            if (!is12hTimeFormat) {
                time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
                timeText.setText(time);
                amPmText.setText("");
            } else {
                time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                String typeTime = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                timeText.setText(time);
                amPmText.setText(typeTime);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Instance field initializers run before the constructor body, so this receiver already exists
     * when the constructor registers it.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            updateTime();
        }
    };

    /**
     * Has no methods. The adapter only stores the instance it is given.
     */
    public interface PageListener {

    }

    /**
     * Holds the views of one page. instantiateItem makes a new holder per page, so each home page
     * owns its own lazily created lock-menu dialog.
     */
    private class ViewHolder {
        TextView sunriseText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView sunsetText;
        TextView rainChanceText;
        TextView moonPhaseText;
        TextView uvIndexText;
        ImageView moonPhaseIcon;
        ImageView precipTypeIcon;
        ImageView weatherIcon;
        ImageView shareButton;
        ImageView rateButton;
        RecyclerView hourList;
        RecyclerView dayList;
        LinearLayout bannerTopLayout;
        LinearLayout bannerBottomLayout;
        private Dialog dialog;
        TextView nameText;
        TextView temperatureText;
        TextView temperatureUnitText;
        TextView maxTemperatureText;
        TextView minTemperatureText;
        TextView windBearingText;
        TextView windSpeedText;
        TextView summaryText;
        TextView humidityText;
        TextView precipitationText;
        TextView apparentTempText;
        TextView homeTimeHourText;
        TextView homeTimeTypeText;
        TextView homeDayTimeText;
        TextView homeTypeTemperatureText;
        TextView homeTemperatureText;
        TextView homeMaxTemperatureText;
        TextView homeMinTemperatureText;
        TextView homeWindSpeedText;
        TextView addressText;
        TextView homeSummaryText;
        ImageView homeThumbnailIcon;
        UnlockBar unlockBar;
        ImageView settingButton;
        ImageView cameraButton;
        RecyclerView homeHourList;

    }
}
